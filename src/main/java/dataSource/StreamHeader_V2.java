/*
 * Builds a stream header in one of three ways: by unmarshalling the XML text the device sends, by
 * wrapping one index file's metadata as a single group, or by reading a recording folder's
 * numbered index files in turn until one is missing or unreadable. Each path fills the inherited
 * data object's channel group list, adds one StreamDataGroup_V2 per group and sets isValid.
 * Metadata with header version -1 is treated as multi-rate: its period is taken from the average
 * field and kept per group in samplePeriods_nS. Otherwise the period is the microsecond sample
 * period times 1000.
 */
package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stream header: channel groups, their channels and sample periods. Built from the device's XML header
 * (live), from one index file's metadata, or from all index files of a recording folder.
 */
public class StreamHeader_V2 extends StreamHeaderBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamHeader_V2.class);

    /**
     * Live: the device's header, the XML text of a header command's reply (a line starting with '>' ends it).
     */
    public StreamHeader_V2(List<String> headerLines)
    {
        StringBuilder sb = new StringBuilder();
        for (String line : headerLines)
        {
            // Lines after the reply's terminating prompt line never reach the stored header or the
            // XML text.
            if (line.startsWith(">"))
                break;
            origHeader.add(line);
            sb.append(line).append('\n');
        }
        try
        {
            JAXBContext context = JAXBContext.newInstance(StreamHeaderBaseData.class);
            // The text is trimmed so that leading or trailing blank lines do not reach the
            // unmarshaller.
            data = (StreamHeaderBaseData) context.createUnmarshaller().unmarshal(new StringReader(sb.toString().trim()));
            data.postXMLInit();
            for (StreamHeaderBaseData.ChannelGroup cg : data.channelGroupList)
            {
                ArrayList<ChannelInfoRecord> channels = cg.getDetailsDeviceEnabledList();
                // A group's period is taken from its first enabled channel, on the assumption that
                // all its channels share it; a group with no enabled channels gets period 0.
                long period = channels.isEmpty() ? 0 : channels.getFirst().getSampleTime_nS();
                addDataGroup(new StreamDataGroup_V2(channels, period));
            }
            // A header that parsed but has no enabled channel in any group is still marked
            // invalid.
            isValid = !getAllDetailsList().isEmpty();
        }
        catch (JAXBException | RuntimeException e)
        {
            // Runtime errors from postXMLInit or the channel lists are caught as well, so a
            // malformed header produces an invalid object instead of an exception for the caller.
            LOGGER.error("Invalid stream header", e);
            isValid = false;
        }
    }

    /**
     * One index file's header. Its channels stand at list positions 0..groupId (the same group object), so
     * both the group's own position and position 0 (used for the sample period) give them.
     */
    public StreamHeader_V2(RecordingMetaData rmd, int groupId)
    {
        boolean multiRate = rmd.deviceHeaderVersion == -1;
        // Example: single-rate metadata with deviceSamplePeriod_uS 250 gives 250000 ns; multi-rate
        // metadata uses deviceAverage directly as nanoseconds.
        long samplePeriod_nS = multiRate ? rmd.deviceAverage : (long) rmd.deviceSamplePeriod_uS * 1000L;
        // For multi-rate metadata the sorted group id comes from deviceChannelsInfo instead of the
        // caller's groupId.
        int sortedGroupId = multiRate ? rmd.deviceChannelsInfo : groupId;
        this.sortedGroupId = sortedGroupId;
        data.sampleModeString = multiRate ? MULTI_RATE : SINGLE_RATE;
        data.samplePeriodInt = rmd.deviceSamplePeriod_uS;
        if (!multiRate)
        {
            setVersion(rmd.deviceHeaderVersion);
            setAverage(rmd.deviceAverage);
            setLegacyChannels(rmd.deviceChannelsInfo);
        }
        ArrayList<ChannelInfoRecord> channels = channelsFromMetaData(rmd, sortedGroupId, samplePeriod_nS);
        StreamHeaderBaseData.ChannelGroup cg = new StreamHeaderBaseData.ChannelGroup();
        cg.groupId = groupId;
        cg.setSortedGroupId(sortedGroupId);
        cg.setDetailsFullList(channels);
        data.channelGroupList.clear();
        // Filling every position up to groupId with the same group lets lookups by position
        // groupId and by position 0 both find these channels; with groupId 2 the list holds three
        // references to one object.
        for (int i = 0; i <= groupId; i++)
            data.channelGroupList.add(cg);
        if (multiRate)
        {
            // One period slot per list position, all equal, to match the repeated group entries.
            data.samplePeriods_nS = new long[groupId + 1];
            java.util.Arrays.fill(data.samplePeriods_nS, samplePeriod_nS);
        }
        addDataGroup(new StreamDataGroup_V2(channels, samplePeriod_nS));
        isValid = true;
    }

    /**
     * A recording folder's header: one group per index file (data000, data101, data102 ...).
     */
    public StreamHeader_V2(String recDir)
    {
        File dir = new File(recDir);
        List<RecordingMetaData> rmds = new ArrayList<>();
        for (int g = 0; ; g++)
        {
            // Group 0 reads data000.dat; each later group g reads data(100+g).dat, so group 1 is
            // data101 and group 2 is data102.
            String name = g == 0 ? "data000" : String.format("data%03d", 100 + g);
            File idx = new File(dir, name + ".dat");
            if (!idx.exists())
                break;
            RecordingMetaData rmd = new RecordingMetaData(idx);
            // Stopping at the first missing or unreadable file keeps the groups a gap-free run
            // starting at 0.
            if (!rmd.read())
                break;
            indexFileNames.add(name);
            rmds.add(rmd);
        }
        data.channelGroupList.clear();
        boolean multiRate = false;
        long[] periods = new long[rmds.size()];
        for (int g = 0; g < rmds.size(); g++)
        {
            RecordingMetaData rmd = rmds.get(g);
            // A single multi-rate file makes the whole header multi-rate.
            multiRate |= rmd.deviceHeaderVersion == -1;
            periods[g] = rmd.deviceHeaderVersion == -1 ? rmd.deviceAverage : (long) rmd.deviceSamplePeriod_uS * 1000L;
            ArrayList<ChannelInfoRecord> channels = channelsFromMetaData(rmd, g, periods[g]);
            StreamHeaderBaseData.ChannelGroup cg = new StreamHeaderBaseData.ChannelGroup();
            cg.groupId = g;
            cg.setSortedGroupId(g);
            cg.setDetailsFullList(channels);
            data.channelGroupList.add(cg);
            addDataGroup(new StreamDataGroup_V2(channels, periods[g]));
            // Only the first file's metadata sets the header-wide sample period and the legacy
            // version fields.
            if (g == 0)
            {
                data.samplePeriodInt = rmd.deviceSamplePeriod_uS;
                if (rmd.deviceHeaderVersion != -1)
                {
                    setVersion(rmd.deviceHeaderVersion);
                    setAverage(rmd.deviceAverage);
                    setLegacyChannels(rmd.deviceChannelsInfo);
                }
            }
        }
        data.sampleModeString = multiRate ? MULTI_RATE : SINGLE_RATE;
        if (multiRate)
            data.samplePeriods_nS = periods;
        // A folder without data000.dat yields an empty, invalid header.
        isValid = !rmds.isEmpty();
    }

    private static ArrayList<ChannelInfoRecord> channelsFromMetaData(RecordingMetaData rmd, int sortedGroupId, long samplePeriod_nS)
    {
        ArrayList<ChannelInfoRecord> channels = new ArrayList<>();
        for (ChannelRecord cr : rmd.channelRecords)
        {
            ChannelInfoRecord cir = new ChannelInfoRecord(cr.name, cr.units, cr.group, cr.index,
                    ChannelSourceType.MAINSTREAM, Boolean.parseBoolean(cr.usePrefix), samplePeriod_nS);
            cir.maxTValue = cr.maxValueAsLong();
            // The data position equals the channel's index in the metadata, which is the same
            // value passed to the constructor above.
            cir.dataPosition = cr.index;
            cir.postXMLInit(rmd.deviceHeaderVersion, samplePeriod_nS);
            cir.setChannelDataType(new ChannelDataType(cr.getDataType()));
            cir.setSortedGroupId(sortedGroupId);
            cir.setDeviceGroupId(rmd.groupId);
            channels.add(cir);
        }
        return channels;
    }
}
