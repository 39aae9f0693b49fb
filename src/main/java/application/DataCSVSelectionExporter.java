package application;

import Channels.ChannelInfoRecord;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports only channels whose lower-cased "group:name" is in the CSV options selection.
 */
public class DataCSVSelectionExporter extends DataCSVExporter implements Runnable, CSVIOif
{
    private Set<String> channelsToExport;

    public DataCSVSelectionExporter(StreamSourceView dataView,  SaveDataStruct saveDataStruct, CSVOptions csvOptions)
    {
        super(dataView, saveDataStruct, csvOptions);
        // Called here rather than in the base constructor, so channelsToExport is built before the
        // header needs it.
        initialise();
    }

    @Override
    protected void initialise()
    {
        // calculate the set of channels to export
        channelsToExport = new HashSet<>();

        List<String[]> channelsToExportList = csvOptions.channelsToExportList();
        for(int i=0; i<channelsToExportList.size(); i++)
        {
            String[] selectionGroupChannel = channelsToExportList.get(i);
            // Matching ignores case; each selection entry needs a group at [0] and a channel at
            // [1].
            String group = selectionGroupChannel[0].toLowerCase();
            String channel = selectionGroupChannel[1].toLowerCase();
            String group_channel = group + ":" + channel;
            channelsToExport.add(group_channel);
        }

        // Must come last: the base initialise builds the header, which calls isInSelection().
        super.initialise();
    }

    /**
     * return true if this channel is on the selection list
     * @return true if exporting this channel
     */
    private boolean isInSelection(ChannelInfoRecord cir)
    {
        String cirString = cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase();
        return channelsToExport.contains(cirString);
    }

    /**
     * create concatenated header string from CIR and Annotation fields
     */
    @Override
    protected void createHeaderString()
    {
        // calculation of the header string
        // add the channel info records fields
        channelColumnIndices = new HashMap<>();

        // make a group sorted list of channel info records
        int channelColumnIndex = 0;
        // map of device group id to the list of its CIRs
        Map<Integer, ArrayList<ChannelInfoRecord>> groupSortedCIRs = new LinkedHashMap<>();

        // LinkedHashMap keeps groups in first-seen order, and channels keep their
        // deviceChannelsRef order within a group.
        for(int i=0; i<saveDataStruct.deviceChannelsRef.size(); i++)
        {
            ChannelInfoRecord cir = saveDataStruct.deviceChannelsRef.get(i);
            if(isInSelection(cir))
            {
                int deviceGroupId = cir.getDeviceGroupId();
                ArrayList<ChannelInfoRecord> groupList = groupSortedCIRs.get(deviceGroupId);
                if(groupList == null)
                {
                    ArrayList<ChannelInfoRecord> newList = new ArrayList<>();
                    newList.add(cir);
                    groupSortedCIRs.put(deviceGroupId, newList);
                }
                else
                {
                    groupList.add(cir);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        // The header always says "Time <unit>", even when host date strings are written in that
        // column.
        String timeUnit = timeDivisorUnitPair.getQ().toString();
        sb.append("Time ").append(timeUnit);

        for(Map.Entry<Integer, ArrayList<ChannelInfoRecord>> entry : groupSortedCIRs.entrySet())
        {
            ArrayList<ChannelInfoRecord> groupCIRs = entry.getValue();

            for(ChannelInfoRecord cir : groupCIRs)
            {
                sb.append(csvOptions.getDelimiter());
                String name = cir.name;
                String group = cir.getGroup();
                String units = cir.getUnits();

                sb.append(cir.name);
                // Status columns omit the group name, and a unit of "NA" is omitted.
                if (!name.equals("Status"))
                    sb.append(" ").append(group);
                if (!"NA".equals(units))
                    sb.append(" ").append(units);

                // getLineData places each value by this index, so value columns follow the header
                // order whatever the buffer order.
                channelColumnIndices.put(cir, channelColumnIndex++);
            }
        }

        // Added only when annotations exist, matching getLineAnnotations() in the base class.
        if(sortedAnnotations != null)
        {
            // add a CSV delimiter
            sb.append(csvOptions.getDelimiter());

            sb.append("Annotation Type");
            sb.append(csvOptions.getDelimiter());
            sb.append("Annotation Text");
        }

        headerString = sb.toString();
    }

    @Override
    protected void getLineData(GroupedSourceDataBufferLists groupedSourceDataBufferLists, int[] groupedDataIndex, boolean[] groupedDataUsed, int dataFields, StringBuilder sb, long thisRecordNo, long timeStamp_nS, String delimiter, int valuePrecision, boolean showHostTime)
    {
        // now create the line of data
        int numberCIRColumns = channelColumnIndices.size();
        // One slot per selected channel; slots left null become blank columns.
        String[] cirChannels = new String[numberCIRColumns];

        // there is a data set which we can construct a line from
        String timeStamp_Str;

        if(showHostTime)
            timeStamp_Str =  getHostTime(timeStamp_nS);
        else
        {
            // Integer division truncates, e.g. 25_500 nS with a divisor of 1000 prints 25.
            int timeDivisor = timeDivisorUnitPair.getP();
            long timeStamp = timeStamp_nS/timeDivisor;
            timeStamp_Str = String.valueOf(timeStamp);
        }

        sb.append(timeStamp_Str);

        // iterates over the columns
        int groupIdx = 0;
        int channelCount = 0;


        List<SourceDataBuffer_double> bufferList = groupedSourceDataBufferLists.get(0).bufferList;
        // Walks every channel field across the groups; channelCount is the position within the
        // current group's buffer list.
        for(int i=0; i<dataFields; i++)
        {
            if(bufferList == null)
                channelCount++;
            else
            {
                // if the device count has exceeded the device count then reset the counter
                // and move to the next device group
                if(channelCount >= bufferList.size())
                {
                    // The current group is used up, so the walk moves to the next group; past the
                    // last group only counting remains.
                    channelCount = 0;
                    // move to the next device group
                    groupIdx++;

                    if (groupIdx < groupedSourceDataBufferLists.size())
                    {
                        // get the new list at the current index
                        bufferList = groupedSourceDataBufferLists.get(groupIdx).bufferList;
                    } else
                        bufferList = null;
                }

                if(bufferList == null)
                    channelCount++;
                else
                {
                    // if there's no channels left then generate another column of empty data
                    if (channelCount >= bufferList.size())
                    {
                        // no channels - so just bump to the next device
                        channelCount++;
                    } else
                    {
                        SourceDataBuffer_double sdb = bufferList.get(channelCount);

                        // this class contains all of the parsed CIR info
                        ChannelInfoRecord cir = sdb.getChanelDefinition();

                        // An index equal to the data length still enters the branch and gets the
                        // infinity marker below. A larger index nulls bufferList, and the
                        // remaining fields then only count.
                        if(isInSelection(cir))
                        {
                            // if we've stepped off the end of a small data set, just leave the column blank
                            if (groupedDataIndex[groupIdx] <= sdb.getData().length)
                            {
                                // if this channel is used at this time stamp, then add it to the log
                                String cirValue;

                                // check if this is to be recorded
                                // data records are recorded at a time of zero %timePerCount_nS
                                if (timeStamp_nS % sdb.getTimePerCount_nS() == 0)
                                {
                                    // Reached only when the timestamp is a multiple of this
                                    // channel's period. For example, a 1000 nS channel with 250 nS
                                    // lines gets a value on every fourth line. The used flag is
                                    // per group, so all channels of a group share one index.
                                    groupedDataUsed[groupIdx] = true;

                                    // guard against reading past the end of the data
                                    if (sdb.getData().length <= groupedDataIndex[groupIdx])
                                    {
                                        cirValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
                                    } else
                                    {
                                        cirValue = CSVIOif.toCSVStringStatic(sdb.getData()[groupedDataIndex[groupIdx]], valuePrecision);
                                    }
                                } else
                                {
                                    // Off-period lines get the infinity marker rather than a
                                    // repeated value.
                                    cirValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
                                }

                                // The buffer's CIR must be a key put in by createHeaderString(),
                                // otherwise unboxing null throws NullPointerException.
                                int cirColumnIndex = channelColumnIndices.get(cir);
                                cirChannels[cirColumnIndex] = cirValue;
                            } else
                            {
                                // need to jump to the next device group...
                                bufferList = null;

                                // a record which terminated early in the first group ends the line here
                                if(groupIdx==0)
                                    break;
                            }
                        }

                        channelCount++;
                    }

                }
            }
        }

        // One delimiter after the time column, with no trailing delimiter; annotation columns are
        // appended afterwards by getLine().
        sb.append(delimiter);
        for(int i=0; i<cirChannels.length; i++)
        {
            String cirChannel = cirChannels[i];
            // columns without a value are left blank
            if(cirChannel != null)
                sb.append(cirChannel);
            if(i != cirChannels.length-1)
                sb.append(delimiter);
        }
    }
}
