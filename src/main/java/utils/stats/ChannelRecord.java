/*
 * Pairs one channel's group and name with its statistics bins; CacheStats creates each record
 * empty and fills the bins in place through getBins.
 */
package utils.stats;

/**
 * The cached statistics bins of one channel.
 */
public class ChannelRecord {
    protected final String group;
    protected final String channel;
    protected final StatsBins bins = new StatsBins();

    public ChannelRecord(String group, String channel) {
        this.group = group;
        this.channel = channel;
    }

    public String getGroup() {
        return group;
    }

    public String getChannel() {
        return channel;
    }

    public StatsBins getBins() {
        return bins;
    }
}
