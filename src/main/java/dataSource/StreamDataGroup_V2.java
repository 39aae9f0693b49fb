/*
 * Pairs a list of channel records with the sample period, in nanoseconds, that they share; each
 * StreamHeader_V2 constructor adds one of these per channel group.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

/**
 * One group of channels sharing a sample period (ns).
 */
public class StreamDataGroup_V2
{
    public ArrayList<ChannelInfoRecord> detailsList = new ArrayList<>();
    public long samplePeriod;

    public StreamDataGroup_V2()
    {
    }

    public StreamDataGroup_V2(ArrayList<ChannelInfoRecord> detailsList, long samplePeriod)
    {
        this.detailsList = detailsList;
        this.samplePeriod = samplePeriod;
    }

    public ArrayList<ChannelInfoRecord> getDetailsList()
    {
        return detailsList;
    }
}
