/*
 * Maps the stream header XML to objects and turns its group timing into per-channel sample
 * periods. After unmarshalling, postXMLInit computes each XML group's period from rate base,
 * exponent and averaging, then sorts the groups by period. It reorders both the XML group list and
 * channelGroupList so each position equals its sorted group id, stamps those ids onto the channels
 * and gives every channel its period. Headers without group entries use samplePeriodInt as
 * microseconds instead. initialise and initFromDataGroups fill channelGroupList directly.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@XmlRootElement(name="header")
public class StreamHeaderBaseData
{
    static class Group
    {
        @XmlElement(name="groupId") public int deviceGroupId;
        /**
         * Not read from XML; postXMLInit assigns it as the group's rank by sample period, 0 being
         * the shortest.
         */
        @XmlTransient public int sortedGroupId;
        public int channelCount;
        public int sampleRateBase;
        public int sampleRateExponent;
        public int averagingRate;
    }

    static class XMLGroupList
    {
        @XmlElement(name="group")
        public ArrayList<Group> groupList = new ArrayList<>();
    }



    //==========================================================================
    public static class ChannelGroup
    {
        public int groupId = 0;
        /**
         * Stays -1 until postXMLInit or a caller sets it.
         */
        @XmlTransient private int sortedGroupId = -1;
        @XmlElement(name="channel") private ArrayList<ChannelInfoRecord> detailsFullList = new ArrayList<>();
        private ArrayList<ChannelInfoRecord> detailsDeviceEnabledList = null;

        public void setGroupToChannels()
        {
            // Each channel in the full list, enabled or not, gets this group's groupId as its
            // device group id.
            for(ChannelInfoRecord cir: getDetailsFullList())
                cir.setDeviceGroupId(groupId);
        }

        //==========================================================================
        ArrayList<ChannelInfoRecord> getDetailsFullList()
        {
            return detailsFullList;
        }

        //==========================================================================
        public void setDetailsFullList( ArrayList<ChannelInfoRecord> detailsFullList )
        {
            this.detailsFullList = detailsFullList;
        }

        //==========================================================================
        public ArrayList<ChannelInfoRecord> getDetailsDeviceEnabledList()
        {
            // Filtered on the first call and then cached, so the result reflects the full list and
            // enabled flags at that moment. Replacing the full list afterwards does not refresh
            // it.
            if(detailsDeviceEnabledList==null)
            {
                detailsDeviceEnabledList = new ArrayList<>();
                for(ChannelInfoRecord cir: detailsFullList)
                    if(cir.isDeviceEnabled())
                        detailsDeviceEnabledList.add(cir);
            }
            return detailsDeviceEnabledList;
        }

        //==========================================================================
        public boolean isEmpty()
        {
            // Looks at the full list, so a group whose channels are all disabled does not count as
            // empty here.
            return detailsFullList.isEmpty();
        }

        //==========================================================================
        public int getSortedGroupId()
        {
            return sortedGroupId;
        }

        //==========================================================================
        public void setSortedGroupId( int sortedGroupId )
        {
            this.sortedGroupId = sortedGroupId;
        }
    }



    //==========================================================================
    @XmlElement(name="legacyVersion") public int version;
    @XmlElement(name="legacyAverage") public int average;
    @XmlElement(name="legacyFormat") public int channels;
    /**
     * Only the exact text "Multi Rate" makes isMultiRate true.
     */
    @XmlElement(name="mode") public String sampleModeString = "Single Rate";
    private String devicePeriod = "";
    private String mainPeriod = "";

    @XmlTransient public int devicePeriodInt;
    @XmlTransient public long samplePeriodInt;
    @XmlElement(name="groups") public XMLGroupList xmlGroupList;
    @XmlElement(name="channels") public ArrayList<ChannelGroup> channelGroupList = new ArrayList<>();

    //======================================================================================================
    public String getDevicePeriod()
    {
        return devicePeriod;
    }

    //======================================================================================================
    public void setDevicePeriod( String devicePeriod )
    {
        this.devicePeriod = devicePeriod;
        // Drops the last two characters and parses the rest as an int, e.g. "125" followed by a
        // two-character suffix gives 125. Strings shorter than two characters, or a non-numeric
        // remainder, throw.
        String s = devicePeriod.substring(0,devicePeriod.length()-2);
        setDevicePeriod( Integer.parseInt(s) );
    }

    //======================================================================================================
    public String getMainPeriod()
    {
        return mainPeriod;
    }

    //======================================================================================================
    public void setMainPeriod( String mainPeriod )
    {
        this.mainPeriod = mainPeriod;
        // Parsed the same way, but the number goes to samplePeriodInt, which getSamplePeriod_uS
        // and the no-group branch of postXMLInit read as microseconds.
        String s = mainPeriod.substring(0,mainPeriod.length()-2);
        samplePeriodInt = Integer.parseInt(s);
    }

    @XmlTransient
    public long[] samplePeriods_nS = null;
    @XmlTransient
    protected long samplePeriod_nS = 0;

    //======================================================================================================
    public void postXMLInit()
    {
        // pairs an XML group with its channel group and sample period for sorting
        class GroupSamplePeriodEntry
        {
            final Group group;
            final ChannelGroup channelGroup;
            final long samplePeriod;
            final int deviceGroupId;

            GroupSamplePeriodEntry( Group group, ChannelGroup channelGroup, long samplePeriod, int deviceGroupId )
            {
                this.group = group;
                this.channelGroup = channelGroup;
                this.samplePeriod = samplePeriod;
                this.deviceGroupId = deviceGroupId;
            }
        }

        List<GroupSamplePeriodEntry> groupSamplePeriodList = null;
        double freq;
        long period_nS;
        long samplePeriod_uS = 0;
        long average;

        // The group branch runs only when the XML listed at least one group.
        if( !((xmlGroupList==null) || xmlGroupList.groupList.isEmpty()) )
        {
            for( Group xmlGroup: xmlGroupList.groupList )
            {
                int gId = xmlGroup.deviceGroupId;
                // A missing channel group is inserted at index gId. List.add throws if gId exceeds
                // the current size, so group ids must not jump ahead of the list.
                if( (gId>=channelGroupList.size()) || (channelGroupList.get( gId )==null) )
                {
                    ChannelGroup cg = new ChannelGroup();
                    cg.groupId = gId;
                    channelGroupList.add( gId, cg );
                }
            }

            groupSamplePeriodList = new ArrayList<>();

            // and setup group sample period from av rate
            int arraySize = 0;
            // The array length is the largest device group id plus one, e.g. ids 0, 1, 3 give 4
            // slots.
            for( Group group: xmlGroupList.groupList )
            {
                if( group.deviceGroupId>arraySize )
                    arraySize = group.deviceGroupId;
            }
            arraySize++;
            samplePeriods_nS = new long[arraySize];

            int channelGroupIndex = 0;
            for( Group group: xmlGroupList.groupList )
            {
                // Worked example: base 4 and exponent 3 give 4000 Hz and 250,000 nS, and
                // averagingRate 2 multiplies by 2^2, giving 1,000,000 nS.
                freq = group.sampleRateBase*Math.pow( 10, group.sampleRateExponent );
                period_nS = (long) (1_000_000_000/freq);
                average = (long) Math.pow( 2, group.averagingRate );
                long samplePeriodsnS = period_nS*average;

                // Without the digital case below, XML group n is paired with channel group n by
                // position.
                ChannelGroup channelGroup = channelGroupList.get( channelGroupIndex );

                // when the first channel group is digital, its index may not match the XML group:
                // the first entry takes channel group 1 with the longest period, the second takes group 0,
                // the others keep their position
                if( !channelGroupList.getFirst().getDetailsDeviceEnabledList().isEmpty()
                        && channelGroupList.getFirst().getDetailsDeviceEnabledList().getFirst().getGroup().equalsIgnoreCase( "digital" ) )
                {
                    // The check above is skipped when group 0 has no device-enabled channels.
                    if( channelGroupIndex==0 )
                    {
                        // Long.MAX_VALUE makes this entry sort after every timed group.
                        samplePeriodsnS = Long.MAX_VALUE;
                        int index = 1;
                        if( channelGroupList.size()==1 )
                        {
                            samplePeriodsnS = period_nS*average;
                            index = 0;
                        }
                        channelGroup = channelGroupList.get( index );
                    } else
                    {
                        channelGroup = channelGroupIndex==1 ? channelGroupList.getFirst() : channelGroupList.get( channelGroupIndex );
                    }
                }

                // check for empty groups
                if( channelGroup.isEmpty() )
                    samplePeriodsnS = Long.MAX_VALUE;

                groupSamplePeriodList.add( new GroupSamplePeriodEntry( group, channelGroup, samplePeriodsnS, group.deviceGroupId ) );
                // This slot, indexed by device id, is provisional; the loop after the sort
                // rewrites slots by sorted id.
                samplePeriods_nS[group.deviceGroupId] = samplePeriodsnS;
                channelGroupIndex++;
            }

            // List.sort is stable, so equal periods, including several Long.MAX_VALUE entries,
            // keep their XML order. Periods 1,000,000 and 250,000 become sorted ids 1 and 0.
            groupSamplePeriodList.sort( Comparator.comparingLong( o -> o.samplePeriod ) );

            for( int i=0; i<groupSamplePeriodList.size(); i++ )
            {
                Group group = groupSamplePeriodList.get( i ).group;
                group.sortedGroupId = i;
                // Overwrites slots by sorted index, so afterwards samplePeriods_nS[k] is the
                // period of the k-th fastest group. Slots beyond the number of XML groups keep
                // their device-id values.
                samplePeriods_nS[group.sortedGroupId] = groupSamplePeriodList.get( i ).samplePeriod;
            }

            // update groups lists
            for( int i=0; i<xmlGroupList.groupList.size(); i++ )
            {
                // Both lists are rewritten position by position from the sorted entries.
                // channelGroupList needs at least as many groups as the XML list, and any extra
                // groups keep their place.
                xmlGroupList.groupList.set( i, groupSamplePeriodList.get( i ).group );
                channelGroupList.set( i, groupSamplePeriodList.get( i ).channelGroup );
            }

            for( int i=0; i<channelGroupList.size(); i++ )
            {
                ChannelGroup cg = channelGroupList.get( i );
                // Each group and all its channels, enabled or not, take the group's new position
                // as sorted id, which the per-channel period lookup below relies on.
                cg.setSortedGroupId(i);
                ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
                for( ChannelInfoRecord cir: detailsList )
                    cir.setSortedGroupId(i);
            }

            // The header's single period becomes the shortest group period.
            samplePeriod_nS = samplePeriods_nS[0];
        }
        else
        {
            // Without XML groups, samplePeriodInt is taken as microseconds, e.g. 500 becomes
            // 500,000 nS, and each group's sorted id simply equals its groupId.
            samplePeriod_uS = samplePeriodInt;
            samplePeriod_nS = samplePeriod_uS*1_000;

            for( ChannelGroup cg: channelGroupList )
            {
                ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
                cg.setSortedGroupId(cg.groupId);
                for( ChannelInfoRecord cir: detailsList )
                {
                    cir.setDeviceGroupId(cg.groupId);
                    cir.setSortedGroupId(cg.groupId);
                }
            }
        }

        // Runs for both branches: stamps device group ids, then gives each channel its group's
        // period, or the single header period when no per-group array exists.
        for( ChannelGroup cg: channelGroupList )
        {
            cg.setGroupToChannels();
            ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
            for( ChannelInfoRecord cir: detailsList )
                if( samplePeriods_nS != null )
                    cir.postXMLInit( version, samplePeriods_nS[cir.getSortedGroupId()] );
                else
                    cir.postXMLInit( version, samplePeriod_nS );
        }
    }








    //==========================================================================
    //==========================================================================
    public void initialise()
    {
        // Leaves exactly one empty channel group, with groupId 0.
        channelGroupList.clear();
        channelGroupList.add( new ChannelGroup() );
    }

    public ArrayList<ChannelInfoRecord> getDetailsList( int idx )
    {
        // Returns the full list including disabled channels, unlike
        // StreamHeaderBase.getDetailsList.
        return channelGroupList.get(idx).getDetailsFullList();
    }

    public void setDevicePeriod( int samplePeriod )
    {
        devicePeriodInt = samplePeriod;
    }

    public void initFromDataGroups( ArrayList<StreamDataGroup_V2> dataGroups )
    {
        // Ids count up from 0 for the new groups only. Groups already in channelGroupList, such as
        // the one initialise adds, stay in front, and the new ids still start at 0.
        int groupId = 0;
        ChannelGroup channelGroup;

        for( StreamDataGroup_V2 dg: dataGroups)
        {
            channelGroup = new ChannelGroup();
            channelGroupList.add(channelGroup);

            channelGroup.groupId = groupId++;

            // Records are added by reference, so the data group and the channel group share the
            // same ChannelInfoRecord objects.
            for( ChannelInfoRecord cir: dg.detailsList)
                channelGroup.getDetailsFullList().add(cir);

            channelGroup.setGroupToChannels();
        }
    }

    public boolean isMultiRate()
    {
        return sampleModeString.equals("Multi Rate");
    }



}
