package location;

/**
 * How a window location follows the data: the whole extent, a fixed start/end, or a window of a set
 * length rolling with the latest data.
 */
public enum TimeLocationMode {
    MAXIMIZED,
    FIXED_LOCATION,
    ROLLING_LATEST
}
