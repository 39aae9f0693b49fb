package utils.stats;

/**
 * Live timeline (min/max per bin) cache of a recording in progress.
 */
public class TimelineCacheLive extends StatsCacheLive {
}
