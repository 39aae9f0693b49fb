package dataSource;

/**
 * The cache FileSource consults before reading a group's data from disk. This one holds nothing: every
 * check reports a miss, so every read goes to the files.
 */
public class ReadGroupData
{
    public ReadGroupData(FileSource fileSource)
    {
    }

    /** True while the timeline's first load should wait for its cache; never, without a cache. */
    public boolean isTimelineCacheInitialLoad(String viewOwner, long startRecNo, long endRecNo)
    {
        return false;
    }

    /** True while the timeline cache is loading a recording of that many records; never, without a cache. */
    public static boolean isTimelineCacheInitialLoad(long totalNumberRecords)
    {
        return false;
    }

    public boolean isTimelineCache(String viewOwner, long startRecNo, long endRecNo)
    {
        return false;
    }

    public boolean isChartCache(String viewOwner, long startRecNo, long endRecNo, int groupId, int requestLength)
    {
        return false;
    }

    /** The cached data of a group; with nothing cached, "no data for range". */
    public SourceDataBufferList readGroupData(String viewOwner, ReadRequestBlock rrb, String requester,
                                              FileSource.ChannelGroupData channelGroupData, int groupId)
    {
        return SourceDataBufferList.newNoDataForRangeBuffer();
    }
}
