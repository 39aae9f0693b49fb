package utils.stats;

/**
 * Timeline bins (SparseStatsBin) of a custom sparse channel.
 */
public class TimelineSparseChannelsStats extends ChannelRecord {
    public TimelineSparseChannelsStats(String group, String channel) {
        super(group, channel);
    }
}
