/*
 * Turns cached per-channel bin statistics for timeline ("tl") channels into min/max pairs sized to
 * a screen width, and writes them into double buffers as four-value records per column. The
 * screenTimelineValues methods keep the last generated map together with the width and record
 * range it was built for, and rebuild it only when either differs. Generation walks every channel
 * record held by the CacheStats singleton, keeps the "tl" keys, and builds pairs from dense or
 * sparse bins. readData attaches channel definitions to the buffers, fills each one through
 * readData_ppr, then feeds the (average, min, max) triplets into each channel's BufferDataStats.
 */
package utils.stats;

import Channels.ChannelInfoRecord;

import com.quarch.qc.utils.Interval;
import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.pairs.DoubleDoublePair;

import dataSource.BufferDataStats;
import dataSource.FileSource;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class CacheTimelineValues extends CacheValues {

    /**
     * Starts at Integer.MAX_VALUE with a null recNoRange, so the first call always generates.
     */
    private int screenWidth = Integer.MAX_VALUE;
    private Range recNoRange = null;

    /**
     * Returned to callers as is, so every caller shares the same map and pair arrays until the
     * next regeneration.
     */
    private Map<String, DoubleDoublePair[]> screenTimelineValues;

    public Map<String, DoubleDoublePair[]> screenTimelineValues(int screenWidth) {
        // Uses the record range CacheStats derives from its index files when the caller gives
        // none.
        Range startEndRecNos = CacheStats.getInstance().startEndRecNumbersFromIdxFiles("");
        return screenTimelineValues(screenWidth, startEndRecNos);
    }

    // values are regenerated only when the requested screen width changes
    public Map<String, DoubleDoublePair[]> screenTimelineValues(int screenWidth, Range recNoRange) {
        // Ranges are compared by start and end values, so a new Range with the same bounds reuses
        // the cached map.
        if (screenWidth != this.screenWidth || this.recNoRange == null
                || recNoRange.getStart() != this.recNoRange.getStart() || recNoRange.getEnd() != this.recNoRange.getEnd()) {
            screenTimelineValues = generateScreenTimelineValues(screenWidth, recNoRange);
            this.screenWidth = screenWidth;
            this.recNoRange = recNoRange;
        }
        return screenTimelineValues;
    }

    /**
     * Gives null when the channel's key has no entry, for example when the channel is not a dense
     * or sparse timeline record.
     */
    public DoubleDoublePair[] screenTimelineValues(int screenWidth, ChannelInfoRecord cir, Range recNoRange) {
        Map<String, DoubleDoublePair[]> tlValues = screenTimelineValues(screenWidth, recNoRange);
        String cirKey = CacheStats.getInstance().timelineCIRKey(cir);
        return tlValues.get(cirKey);
    }

    private Map<String, DoubleDoublePair[]> generateScreenTimelineValues(int screenWidth, Range recNoRange) {
        Map<String, DoubleDoublePair[]> screenValues = new HashMap<>();
        Map<String, ChannelRecord> channelRecords = CacheStats.getInstance().getChannelStats();
        Iterator<Map.Entry<String, ChannelRecord>> it = channelRecords.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ChannelRecord> entry = it.next();
            String cirKey = entry.getKey();
            String type = CacheStats.typeFromKey(cirKey);
            // Records of other types are skipped, and a "tl" record that is neither dense nor
            // sparse also gets no entry in the map.
            if (!type.equals("tl"))
                continue;
            ChannelRecord chRecord = entry.getValue();
            if (chRecord instanceof TimelineDevChannelsStats) {
                TimelineDevChannelsStats chTimeline = (TimelineDevChannelsStats) chRecord;
                generateScreenTimelineValues_dev(screenWidth, recNoRange, cirKey, chTimeline, screenValues);
            } else if (chRecord instanceof TimelineSparseChannelsStats) {
                TimelineSparseChannelsStats chTimeline = (TimelineSparseChannelsStats) chRecord;
                generateScreenTimelineValues_sparse(screenWidth, recNoRange, cirKey, chTimeline, screenValues);
            }
        }
        return screenValues;
    }

    private void generateScreenTimelineValues_dev(int screenWidth, Range recNoRange, String cirKey,
                                                      TimelineDevChannelsStats chTimeline,
                                                      Map<String, DoubleDoublePair[]> screenValues) {
        // Every bin inside the range adds one pair in iterator order, so the list length is the
        // number of bins in range, not the screen width.
        List<DoubleDoublePair> chStatsBinsValues = new ArrayList<>();
        StatsBins chStatsBins = chTimeline.getBins();
        Iterator<StatsBin> it = chStatsBins.iterator();
        while (it.hasNext()) {
            StatsBin chStatsBin = it.next();
            if (chStatsBin.isInRange(recNoRange)) {
                double min = chStatsBin.min();
                double max = chStatsBin.max();
                DoubleDoublePair minmax = new DoubleDoublePair(min, max);
                chStatsBinsValues.add(minmax);
            }
        }
        // reduce_dev_pairs takes that variable-length list and the screen width and produces the
        // array stored for this channel.
        DoubleDoublePair[] compressedValues = reduce_dev_pairs(chStatsBinsValues, screenWidth);
        screenValues.put(cirKey, compressedValues);
    }

    private void generateScreenTimelineValues_sparse(int screenWidth, Range recNoRange, String cirKey,
                                                     TimelineSparseChannelsStats chTimeline,
                                                     Map<String, DoubleDoublePair[]> screenValues) {
        int numberTimelineBins = CacheStats.getInstance().getTimelineNumberBins();
        // One slot per cached timeline bin; a slot stays null when no interval falls on it.
        DoubleDoublePair[] chStatsBinsValues = new DoubleDoublePair[numberTimelineBins];

        long datasetStartRecNo = recNoRange.getStart();
        long datasetEndRecNo = recNoRange.getEnd();
        Interval datasetRecNoInterval = new Interval(datasetStartRecNo, datasetEndRecNo);
        // Bin indexes run from 0 to numberTimelineBins - 1, the target of the record-number
        // mapping below.
        Interval timelineBinsInterval = new Interval(0.0, numberTimelineBins - 1);

        StatsBins chStatsBins = chTimeline.getBins();
        Set<StatsBin> chStatsBinsInRange = chStatsBins.getBins(recNoRange.getStart(), recNoRange.getEnd());

        Iterator<StatsBin> it = chStatsBinsInRange.iterator();
        while (it.hasNext()) {
            SparseStatsBin chStatsBin = (SparseStatsBin) it.next();
            SortedSet<SparseBinInterval> intervals = chStatsBin.getIntervals();
            Iterator<SparseBinInterval> jt = intervals.iterator();
            while (jt.hasNext()) {
                SparseBinInterval sparseBinInterval = jt.next();
                long intervalMinRecNo = sparseBinInterval.getMinRecNo();
                long intervalMaxRecNo = sparseBinInterval.getMaxRecNo();

                double intervalMin = sparseBinInterval.getMinValue();
                double intervalMax = sparseBinInterval.getMaxValue();

                // Both interval ends are mapped from the dataset record interval onto the bin
                // index interval, and the cast truncates toward zero.
                int timelineBinsIntervalMin = (int) datasetRecNoInterval.mappedPoint(intervalMinRecNo, timelineBinsInterval);
                int timelineBinsIntervalMax = (int) datasetRecNoInterval.mappedPoint(intervalMaxRecNo, timelineBinsInterval);

                // An interval covers every slot between its two mapped ends, inclusive.
                for (int i = timelineBinsIntervalMin; i <= timelineBinsIntervalMax; i++) {
                    DoubleDoublePair chStatsBinsPair = chStatsBinsValues[i];
                    if (chStatsBinsPair == null) {
                        chStatsBinsValues[i] = new DoubleDoublePair(intervalMin, intervalMax);
                    } else {
                        // Overlapping intervals widen the slot in place: a slot holding (2, 5)
                        // that meets an interval (1, 4) becomes (1, 5).
                        chStatsBinsPair.setP(Math.min(intervalMin, chStatsBinsPair.getP()));
                        chStatsBinsPair.setQ(Math.max(intervalMax, chStatsBinsPair.getQ()));
                    }
                }
            }

        }
        // The array, null slots included, goes to reduce_sparse_pairs with the screen width.
        DoubleDoublePair[] compressedValues = reduce_sparse_pairs(chStatsBinsValues, screenWidth);
        screenValues.put(cirKey, compressedValues);
    }

    public void readData(FileSource.ChannelGroupData channelGroupData, long start, long end, int len, SourceDataBufferList sourceDataBufferList) {
        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;

        // setup sourceDataBuffers with channel info
        for (int i = 0; i < sourceDataBufferList.bufferList.size(); i++) {
            SourceDataBuffer sdb = sourceDataBufferList.bufferList.get(i);
            ChannelInfoRecord cir = requestedChannels.get(i);
            sdb.setChanelDefinition(cir);
        }

        Range recNoRange = new Range(start, end);

        // Has to follow the loop above, because readData_ppr finds each buffer's cache key from
        // the channel definition set there.
        readDataList_double(sourceDataBufferList, recNoRange);

        // read and process the per-channel stats
        ArrayList<BufferDataStats> channelStats = channelGroupData.stats;
        for (int i = 0; i < channelStats.size(); i++) {
            // get the stats record for this channel
            BufferDataStats chBDS = channelStats.get(i);
            // get data back from sourceDataBufferList
            SourceDataBuffer_double sdb = (SourceDataBuffer_double) sourceDataBufferList.getSourceDataBuffer(i);
            double data[] = sdb.getData();
            // the stats take the (average, min, max) of each stripe, not its -1 filler
            double statsData[] = new double[data.length / 4 * 3];
            for (int j = 0; j < data.length / 4; j++) {
                // Copies the first three values of record j to position 3 * j.
                System.arraycopy(data, 4 * j, statsData, 3 * j, 3);
            }
            // process the data to update the stats
            long dt_nS = requestedChannels.get(i).getSampleTime_nS();
            // Each channel's sample time in nanoseconds is passed along with its triplets.
            chBDS.calcStats(true, statsData, dt_nS);
        }

    }


    private void readDataList_double(SourceDataBufferList dataList, Range recNoRange) {

        // Null buffers are skipped and left unfilled.
        for (int i = 0; i < dataList.size(); i++) {
            SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
            if (sdb != null) {
                readData_ppr(sdb, recNoRange);
            }
        }
    }

    // fills the buffer with (average, min, max, -1) records, one per screen column
    private void readData_ppr(SourceDataBuffer_double dataBuffer, Range recNoRange) {

        ChannelInfoRecord cir = dataBuffer.getChanelDefinition();
        String cirKey = CacheStats.getInstance().timelineCIRKey(cir);

        int numRecords = dataBuffer.getValidDataElementLen();
        // Four doubles per column, so 1600 valid elements give a width of 400; buffers of the same
        // length reuse one cached generation.
        int screenWidth = numRecords / 4;

        double values[] = new double[numRecords];
        Map<String, DoubleDoublePair[]> tlValues = screenTimelineValues(screenWidth, recNoRange);
        DoubleDoublePair[] cirtlValues = tlValues.get(cirKey);

        if( cirtlValues == null ) {
            // With no entry for this channel, the buffer keeps whatever data it already held.
            return;
        }

        for (int i = 0; i < cirtlValues.length; i++) {
            DoubleDoublePair pair = cirtlValues[i];
            double minValue = pair.getP();
            double maxValue = pair.getQ();
            // The midpoint stands in for the average: min 2 and max 6 give 4.
            double average = (minValue + maxValue) / 2;
            // If either bound is missing, the average is marked missing too, so no half-valid
            // midpoint is produced.
            if (minValue == ChannelInfoRecord.NoValueAvailable
                    || maxValue == ChannelInfoRecord.NoValueAvailable) {
                average = ChannelInfoRecord.NoValueAvailable;
            }
            values[4 * i + 0] = average;
            values[4 * i + 1] = minValue;
            values[4 * i + 2] = maxValue;
            values[4 * i + 3] = -1;
        }
        // Replaces the buffer's data with the full numRecords-length array, so slots past the last
        // column stay 0.
        dataBuffer.setData(values);
    }
}
