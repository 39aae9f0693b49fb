/*
 * Reading the file is done by importValues, which importFile wraps with a reply and task
 * completion. It first turns the min, max and offset texts into nanoseconds and picks the
 * recording start to subtract. It then maps the selected header columns to channel records and
 * logs each in-range row's values through the stream source. The first failure stops the import
 * and leaves its message in errorMsg. columnIndicesChannelGroupUnit is filled while the header is
 * matched, so it only reflects the file once importFile has run.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import command.CmdStruct;

import application.Globals;

import com.quarch.qc.utils.UnitConverter;

import csvUtils.importer.sparse.CSVImportTask;

import dataSource.StreamSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import properties.AppProperties;

/**
 * Logs the values of chosen CSV columns into custom (sparse) channels of the open recording. The header
 * is "Time <units>" then "<channel> <group> <units>" per column; rows whose time (in the file's units)
 * lies in [minTime, maxTime] are logged at that time plus the offset. With elapsed times the time is from
 * the recording start; otherwise it is a UNIX time, and the recording start is subtracted.
 */
public class CSVImporter {
    private final String filePath;
    private final String delimiter;
    private final String minTime;
    private final String maxTime;
    private final String offsetTime;
    private final boolean isElapsedTime;
    private final String[] groupChannels;
    private final CSVImportTask importTask;
    private final Map<Integer, String[]> columnIndicesChannelGroupUnit = new LinkedHashMap<>();
    /**
     * Stays "OK" until a check fails. Each failure path overwrites it with its own message and
     * ends the import, so it holds the first error only.
     */
    private String errorMsg = "OK";

    public CSVImporter(String filePath, String delimiter, String minTime, String maxTime, String offsetTime,
                       boolean isElapsedTime, String[] groupChannels, CSVImportTask importTask) {
        this.filePath = filePath;
        this.delimiter = delimiter;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.offsetTime = offsetTime;
        this.isElapsedTime = isElapsedTime;
        this.groupChannels = groupChannels;
        this.importTask = importTask;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Column index to {channel, group, units} of each imported column.
     */
    public Map<Integer, String[]> getColumnIndicesChannelGroupUnit() {
        return columnIndicesChannelGroupUnit;
    }

    /**
     * The reply is "OK" or "Fail: <message>", then the ">" prompt. The finally block marks the
     * task complete even when importValues throws. In that case the exception propagates, and no
     * prompt line or reply is returned.
     */
    public CmdStruct importFile() {
        CmdStruct cmd = new CmdStruct("import csv " + filePath);
        try {
            boolean ok = importValues();
            cmd.response.add(ok ? "OK" : "Fail: " + errorMsg);
        } finally {
            if (importTask != null)
                importTask.setComplete();
        }
        cmd.response.add(">");
        return cmd;
    }

    private boolean importValues() {
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        if (streamSource == null) {
            errorMsg = "No recording is open";
            return false;
        }

        // The min, max and offset texts are converted to nanoseconds, and the cast to long drops
        // any fractional nanosecond.
        UnitConverter nsConverter = new UnitConverter("nS");
        long min_nS;
        long max_nS;
        long offset_nS;
        try {
            min_nS = (long) nsConverter.convertToBaseUnits_ValueOnly(minTime);
            max_nS = (long) nsConverter.convertToBaseUnits_ValueOnly(maxTime);
            offset_nS = (long) nsConverter.convertToBaseUnits_ValueOnly(offsetTime);
        } catch (IllegalArgumentException exception) {
            errorMsg = "Invalid time value: " + exception.getMessage();
            return false;
        }
        // Elapsed times are already relative to the recording, so nothing is subtracted from them.
        // UNIX times have the recording start (nS) removed instead.
        long recordingStart_nS = isElapsedTime ? 0 : AppProperties.getInstance().getRecordingStartDateTime_nS();

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String headerLine = reader.readLine();
            if (headerLine == null) {
                errorMsg = "The CSV file is empty";
                return false;
            }
            // Quotes are removed from the header only; data cells keep theirs. Pattern.quote makes
            // a delimiter such as "|" or "." match literally. The -1 limit keeps trailing empty
            // fields, so column indices stay aligned with the data rows.
            String[] headers = headerLine.replace("\"", "").split(Pattern.quote(delimiter), -1);
            // The first header must split into exactly two tokens on single spaces. "Time mS"
            // passes, while "Time" alone, or a header with an extra space, fails the import.
            String[] timeHeader = headers[0].trim().split(" ");
            if (timeHeader.length != 2) {
                errorMsg = "The first column header must be \"Time <units>\"";
                return false;
            }
            String timeUnits = timeHeader[1];

            Map<Integer, ChannelInfoRecord> columnChannels = new LinkedHashMap<>();
            // Columns whose header does not split into exactly three tokens are skipped silently.
            // The tokens are channel, group, units, so the header "Voltage Custom V" matches the
            // selection "Custom:Voltage".
            for (int col = 1; col < headers.length; col++) {
                String[] tokens = headers[col].trim().split(" ");
                if (tokens.length != 3)
                    continue;
                for (String groupChannel : groupChannels) {
                    if (!groupChannel.equals(tokens[1] + ":" + tokens[0]))
                        continue;
                    ChannelInfoRecord cir = streamSource.channelInfoRecord(tokens[1], tokens[0]);
                    // A selected column whose channel is not in the open recording fails the whole
                    // import, before any row is logged.
                    if (cir == null) {
                        errorMsg = "Channel [" + tokens[0] + "," + tokens[1] + "] not found";
                        return false;
                    }
                    columnChannels.put(col, cir);
                    columnIndicesChannelGroupUnit.put(col, new String[]{tokens[0], tokens[1], tokens[2]});
                }
            }
            if (columnChannels.isEmpty()) {
                errorMsg = "None of the selected channels are in the CSV header";
                return false;
            }

            String line;
            int lineNumber = 1;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (importTask != null)
                    importTask.incrementLinesProcessed();
                if (line.trim().isEmpty())
                    continue;
                String[] cells = line.split(Pattern.quote(delimiter), -1);
                long time_nS;
                try {
                    // The catch also covers Double.parseDouble, because NumberFormatException
                    // extends IllegalArgumentException.
                    time_nS = (long) nsConverter.convertToBaseUnits_ValueOnly(Double.parseDouble(cells[0].trim()), timeUnits);
                } catch (IllegalArgumentException exception) {
                    errorMsg = "Invalid time at line " + lineNumber;
                    return false;
                }
                // Both bounds are inclusive; rows outside them are skipped, not rejected.
                if (time_nS < min_nS || time_nS > max_nS)
                    continue;
                // Worked example: a row at 2,000,000,000 nS, an offset of 500,000,000 nS and
                // elapsed times (start 0) is logged at 2,500,000,000 nS.
                long logTime_nS = time_nS + offset_nS - recordingStart_nS;

                for (Map.Entry<Integer, ChannelInfoRecord> entry : columnChannels.entrySet()) {
                    int col = entry.getKey();
                    // A missing or blank cell skips only that channel for that row, which suits
                    // sparse channels. The other columns of the row are still logged.
                    if (col >= cells.length || cells[col].trim().isEmpty())
                        continue;
                    double value;
                    try {
                        value = Double.parseDouble(cells[col].trim());
                    } catch (NumberFormatException exception) {
                        errorMsg = "Invalid value at line " + lineNumber + " column " + (col + 1);
                        return false;
                    }
                    // A failed log stops the import, but values from earlier rows and columns stay
                    // logged.
                    if (!streamSource.logValueAt_nS(entry.getValue(), logTime_nS, value)) {
                        errorMsg = "Error logging the value at line " + lineNumber;
                        return false;
                    }
                }
            }
        } catch (IOException exception) {
            errorMsg = "Error reading the CSV file: " + exception.getMessage();
            return false;
        }
        return true;
    }
}
