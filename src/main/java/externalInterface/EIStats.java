/*
 * Both methods build their text from StreamSource data. getStatsGrid checks the source and its
 * channels, then hands the whole grid to QPSCommandHandlerStats. getCustomStatsRange builds its
 * own three CRLF-ended rows (headers, units, values) from already computed buffer statistics. Each
 * channel adds the same number of columns to every row, so the rows stay aligned.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import annotations.Annotations;

import com.quarch.qc.utils.ScalableUnits;

import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;

import externalInterface.cmdparser.QPSCommandHandlerStats;

import properties.AppProperties;

/**
 * Statistics text for the automation commands "$get stats" (the stats grid, per annotation) and
 * "$get custom stats range" (one record range), in the CSV form QPSCommandHandlerStats writes: a header
 * row, a units row and a values row.
 */
public class EIStats {
    private static final String DELIM = ",";
    private static final String LINE_TERMINATOR = "\r\n";

    /**
     * A null source or annotations is checked before an empty channel list. Either failure returns
     * a two-line "Fail" text instead of a grid.
     */
    public String getStatsGrid(StreamSource streamSource, Annotations annotations, long startRecNo, long endRecNo) {
        if (streamSource == null || annotations == null)
            return "Fail: Command did not process correctly" + LINE_TERMINATOR + "No attached data source";
        if (streamSource.getDeviceChannels().size() == 0)
            return "Fail: Command did not process correctly" + LINE_TERMINATOR + "No channel information available";
        QPSCommandHandlerStats commandHandlerStats = new QPSCommandHandlerStats(streamSource);
        return commandHandlerStats.getStatsGrid(annotations, startRecNo, endRecNo);
    }

    /**
     * Start and end (uS) of the range read, then Min, Max, Mean (and RMS when standard RMS is shown) of
     * every channel except the status channel.
     */
    public String getCustomStatsRange(GroupedSourceDataBufferLists groupedSourceDataBufferLists) {
        // Read once so every channel gets the same column set. Without that, rows could disagree
        // if the setting changed mid-loop.
        boolean showRMS = AppProperties.getInstance().getShowStandardRMS();
        StringBuilder headers = new StringBuilder("Start" + DELIM + "End");
        StringBuilder units = new StringBuilder("uS" + DELIM + "uS");
        StringBuilder values = new StringBuilder();
        // Start and End come from the first buffer of the first non-empty list only. They are
        // written once, ahead of every channel's values.
        boolean first = true;
        for (SourceDataBufferList dataBufferList : groupedSourceDataBufferLists.getGroupedList()) {
            if (dataBufferList == null || dataBufferList.bufferList == null || dataBufferList.bufferList.isEmpty())
                continue;
            if (first) {
                SourceDataBuffer_double sdb = dataBufferList.bufferList.get(0);
                // Record number times nanoseconds per count, divided by 1000, gives microseconds.
                // For example, record 2000 at 10,000 nS per count gives 20,000 uS.
                values.append(sdb.getStartRecNumber() * sdb.getTimePerCount_nS() / 1000).append(DELIM)
                        .append(sdb.getEndRecNumber() * sdb.getTimePerCount_nS() / 1000);
                first = false;
            }
            for (SourceDataBuffer_double sdb : dataBufferList.bufferList) {
                ChannelInfoRecord cir = sdb.getChanelDefinition();
                // Only a channel whose name and group are both "status" is left out. A "status"
                // channel in another group is kept.
                if (cir.name.equalsIgnoreCase("status") && cir.getGroup().equalsIgnoreCase("status"))
                    continue;
                ScalableUnits scalableUnits = cir.getScalableUnits();
                String unit = scalableUnits.getInitialUnitsModifier() + scalableUnits.getUnitsBase();
                String title = cir.getGroup() + " " + cir.name;
                BufferDataStatsFull stats = (BufferDataStatsFull) sdb.bufferDataStats;
                double min = stats.min;
                double max = stats.getMeasuredDataMax();
                // Infinite or Double.MAX_VALUE extremes are written as NaN rather than as those
                // numbers.
                if (Double.isInfinite(min) || min == Double.MAX_VALUE)
                    min = Double.NaN;
                if (Double.isInfinite(max))
                    max = Double.NaN;
                headers.append(DELIM).append(title).append(" Min").append(DELIM).append(title).append(" Max")
                        .append(DELIM).append(title).append(" Mean");
                units.append(DELIM).append(unit).append(DELIM).append(unit).append(DELIM).append(unit);
                values.append(DELIM).append(min).append(DELIM).append(max).append(DELIM).append(stats.getMean());
                if (showRMS) {
                    headers.append(DELIM).append(title).append(" RMS");
                    units.append(DELIM).append(unit);
                    values.append(DELIM).append(stats.getRMS());
                }
            }
        }
        // Each row, including the last, ends in CRLF.
        return headers + LINE_TERMINATOR + units + LINE_TERMINATOR + values + LINE_TERMINATOR;
    }
}
