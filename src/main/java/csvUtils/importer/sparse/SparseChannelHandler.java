package csvUtils.importer.sparse;

import application.Globals;

import dataSource.StreamSource;

/**
 * Creates an empty custom (sparse) channel in the open recording, as the automation command
 * "$create channel" does. An existing channel of the same name and group is used as it is.
 */
public class SparseChannelHandler {
    private final String group;
    private final String channel;
    private final String units;
    private final boolean usePrefix;
    private String errorMsg = "OK";

    public SparseChannelHandler(String group, String channel, String units, boolean usePrefix) {
        this.group = group;
        this.channel = channel;
        this.units = units;
        this.usePrefix = usePrefix;
    }

    public boolean createChannel() {
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        if (streamSource == null) {
            errorMsg = "No recording is open";
            return false;
        }
        if (streamSource.channelInfoRecord(group, channel) != null)
            return true;
        if (!streamSource.createSparseChannel(channel, group, units, usePrefix ? "yes" : "no")) {
            errorMsg = "Error creating the custom channel " + channel + " " + group;
            return false;
        }
        return true;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
