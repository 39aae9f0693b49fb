package utils.stats;

/**
 * Timeline bins of a device (stream) channel.
 */
public class TimelineDevChannelsStats extends ChannelRecord {
    public TimelineDevChannelsStats(String group, String channel) {
        super(group, channel);
    }
}
