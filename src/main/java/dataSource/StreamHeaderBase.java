/*
 * Holds a parsed stream header: the StreamHeaderBaseData carrying channel groups and timing, plus
 * the StreamDataGroup_V2 list gathered while reading, the raw header lines, a validity flag and
 * index file names. Most accessors delegate straight to data. initFromDataGroups sees only groups
 * already passed to addDataGroup. It appends to whatever channel groups data already holds, such
 * as the single empty group initialiseHeader leaves.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

public class StreamHeaderBase
{
    protected static final String MULTI_RATE = "Multi Rate";
    protected static final String SINGLE_RATE = "Single Rate";

    protected int sortedGroupId = 0;

    public StreamHeaderBaseData data = new StreamHeaderBaseData();
    private ArrayList<StreamDataGroup_V2> dataGroups;
    public List<String> origHeader;
    public boolean isValid;

    public List<String> indexFileNames;

    {
        dataGroups = new ArrayList<>();
        origHeader = new ArrayList<>();
        isValid = false;
        indexFileNames = new ArrayList<>();
    }

    //=============================================================================
    //==========================================================================
    //==========================================================================
    public void addDataGroup( StreamDataGroup_V2 dataGroup )
    {
        getDataGroups().add( dataGroup );
    }

    //==========================================================================
    protected void setSamplePeriod_uS( int samplePeriod )
    {
        data.samplePeriodInt = samplePeriod;
    }

    //==========================================================================
    public int getSamplePeriod_uS()
    {
        // Returns samplePeriodInt, filled by setSamplePeriod_uS or
        // StreamHeaderBaseData.setMainPeriod, cast to int; getSamplePeriod_nS reads a different
        // source.
        return (int) data.samplePeriodInt;
    }

    //==========================================================================
    public long getSamplePeriod_nS()
    {
        // Taken from the first channel of the first group's full list, so it throws if either is
        // empty. After postXMLInit, group 0 is the one with the shortest computed period.
        return data.channelGroupList.get(0).getDetailsFullList().get(0).getSampleTime_nS();
    }

    //==========================================================================
    public int getSamplePeriod_mS()
    {
        // Integer division truncates, e.g. 1,500,000 nS gives 1 mS and anything under 1,000,000 nS
        // gives 0.
        return (int) (getSamplePeriod_nS()/1_000_000L);
    }

    //==========================================================================
    public int getVersion()
    {
        return data.version;
    }

    //==========================================================================
    public void setVersion( int version )
    {
        data.version = version;
    }

    //==========================================================================
    public int getAverage()
    {
        return data.average;
    }

    //==========================================================================
    public void setAverage( int average )
    {
        data.average = average;
    }

    //==========================================================================
    public int getLegacyChannels()
    {
        return data.channels;
    }

    //==========================================================================
    public void setLegacyChannels( int channels )
    {
        data.channels = channels;
    }

    //==========================================================================
    public boolean isMultiRate()
    {
        return data.isMultiRate();
    }

    //==========================================================================
    public ArrayList<StreamDataGroup_V2> getDataGroups()
    {
        return dataGroups;
    }

    //==========================================================================
    private void setDataGroups( ArrayList<StreamDataGroup_V2> dataGroups )
    {
        this.dataGroups = dataGroups;
    }

    //==========================================================================
    public int getChannelGroupCount()
    {
        return data.channelGroupList.size();
    }

    //==========================================================================
    public ArrayList<ChannelInfoRecord> getDetailsList( int groupId )
    {
        // groupId here is a list position, not the ChannelGroup.groupId field, and only
        // device-enabled channels are returned.
        return data.channelGroupList.get(groupId).getDetailsDeviceEnabledList();
    }

    //==========================================================================
    public ArrayList<ChannelInfoRecord> getDetailsList()
    {
        return getDetailsList( 0 );
    }

    //==========================================================================
    public ArrayList<ChannelInfoRecord> getAllDetailsList()
    {
        // Concatenates each group's device-enabled channels, in list order, into a new list that
        // holds the same record objects.
        ArrayList<ChannelInfoRecord> retVal = new ArrayList<>();
        for( int i=0;i<data.channelGroupList.size();i++ )
            retVal.addAll( data.channelGroupList.get( i ).getDetailsDeviceEnabledList() );
        return retVal;
    }



    //==========================================================================
    public ArrayList<StreamHeaderBaseData.ChannelGroup> getGroupList()
    {
        return data.channelGroupList;
    }

    //==========================================================================
    public String getDevicePeriod()
    {
        return data.getDevicePeriod();
    }

    //==========================================================================
    public String getMainPeriod()
    {
        return data.getMainPeriod();
    }

    //==========================================================================
    //==========================================================================
    //==========================================================================
    protected void initialiseHeader()
    {
        data.initialise();
    }

    protected void initFromDataGroups()
    {
        // With no data groups nothing changes, including the device period.
        if(getDataGroups().isEmpty()) return;

        StreamDataGroup_V2 firstDataGroup = getDataGroups().get(0);
        // The device period comes from the first data group only, cast to int.
        data.setDevicePeriod( (int)firstDataGroup.samplePeriod );

        data.initFromDataGroups(getDataGroups());
    }


}
