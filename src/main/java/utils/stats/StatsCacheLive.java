package utils.stats;

/**
 * Live statistics cache of a recording in progress: bins of binSize records per channel, filled while
 * enabled and emptied by clear().
 */
public class StatsCacheLive {
    protected boolean enabled = false;
    protected int binSize = 1000;
    protected final java.util.Map<String, ChannelRecord> channelRecords = new java.util.LinkedHashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBinSize(int binSize) {
        this.binSize = Math.max(1, binSize);
    }

    public synchronized void clear() {
        channelRecords.clear();
    }
}
