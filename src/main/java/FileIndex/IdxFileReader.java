package FileIndex;

import Channels.ChannelDataType;


import utils.pairs.StringPair;

/**
 * Reads a legacy (version 1) dataGGG.idx index. Its layout is that of the .dat index (RecordingMetaData) with
 * indexVersion 1; every version 1 channel holds dense double values.
 */
public class IdxFileReader
{
    private final RecordingMetaData rmd;

    public IdxFileReader(String path)
    {
        rmd = new RecordingMetaData(path);
    }

    public boolean read()
    {
        return rmd.read();
    }

    /** {group, channel name} of each channel, in channel order. */
    public StringPair[] groupChannels()
    {
        StringPair[] retVal = new StringPair[rmd.channelRecords.size()];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = new StringPair(rmd.channelRecords.get(i).group, rmd.channelRecords.get(i).name);
        return retVal;
    }

    /** The index as version 2 metadata (dense double channels), for writing as a .dat index. */
    public RecordingMetaData toRecordingMetaData()
    {
        RecordingMetaData retVal = new RecordingMetaData(rmd);
        retVal.indexVersion = 2;
        for (ChannelRecord cr : retVal.channelRecords)
        {
            cr.setDataType(ChannelDataType.makeDouble().dataTypeString());
            cr.setToDenseStorageType();
        }
        return retVal;
    }
}
