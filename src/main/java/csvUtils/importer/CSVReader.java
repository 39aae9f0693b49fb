/*
 * Reads a CSV file for preview and range checks. readFile parses the header and up to a fixed
 * number of top data rows into a CSVHeader and a CSVDataRows, which the getters then expose.
 * readTimeRange scans every row for the smallest and largest first-column value. Both methods set
 * errorMsg to "OK" on entry and overwrite it with a message when something fails.
 */
package csvUtils.importer;

import com.quarch.qc.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVReader {
    private final Logger LOGGER = LoggerFactory.getLogger(CSVReader.class);
    private final int numTopDataLinesToRead;
    private CSVHeader header;
    private CSVDataRows dataRows;
    private String errorMsg;

    public CSVReader() {
        // By default, ten data rows are previewed.
        this(10);
    }

    public CSVReader(int numTopDataLinesToRead) {
        this.numTopDataLinesToRead = numTopDataLinesToRead;

        header = null;
        dataRows = null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean readFile(String csvFile) {
        // Each call gets a fresh row list. The header is replaced only when a line is read, so an
        // empty file returns true and keeps the previous header, which is null on a new reader.
        dataRows = new CSVDataRows();
        errorMsg = "OK";

        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new FileReader(csvFile));
            int lineCounter = -1;
            while ((line = br.readLine()) != null) {
                ++lineCounter;
                if (lineCounter == 0) {
                    header = new CSVHeader(line);
                    boolean ok = header.process();
                    if (!ok) {
                        errorMsg = "Error reading the CSV header";
                        return false;
                    }
                } else {
                    CSVDataRow dataRow = new CSVDataRow(line);
                    boolean ok = dataRow.process();
                    if (!ok) {
                        errorMsg = "Error reading CSV line: " + lineCounter;
                        return false;
                    }

                    dataRows.add(dataRow);
                }

                if (lineCounter >= numTopDataLinesToRead)
                    break;
            }
        } catch (IOException exception) {
            // Any read error, not only a missing file, gets this message.
            errorMsg = "CSV file not found: " + exception.getMessage();
            LOGGER.error("CSV file not found", exception);
            return false;

        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException exception) {
                // A close failure overwrites errorMsg but not the value already being returned, so
                // true can come back with a non-OK message.
                errorMsg = "Error closing the CSV file: " + exception.getMessage();
                LOGGER.error("Exception closing CSV file", exception);
            }
        }

        return true;
    }

    public Object[] readTimeRange(String csvFile) {
        // returns min, max, units
        long minTime = Long.MAX_VALUE;
        // With no data rows, min stays Long.MAX_VALUE and max stays Long.MIN_VALUE+1, so a min
        // greater than max marks an empty range.
        long maxTime = Long.MIN_VALUE+1;
        String timeUnits = null;
        errorMsg = "OK";

        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new FileReader(csvFile));
            int lineCounter = -1;
            while ((line = br.readLine()) != null) {
                ++lineCounter;
                if (lineCounter == 0) {
                    CSVHeader header = new CSVHeader(line);
                    boolean ok = header.process();
                    if (! ok) {
                        errorMsg = "Error reading the CSV header";
                        return null;
                    }

                    // This is null when the time header is not exactly two space-separated words.
                    timeUnits = header.timeUnits();
                } else {
                    CSVDataRow dataRow = new CSVDataRow(line);
                    boolean ok = dataRow.process();
                    if (! ok) {
                        errorMsg = "Error reading CSV line: " + lineCounter;
                        return null;
                    }

                    // get the time from this row
                    List<Double> rowValues = dataRow.getValues();
                    if (rowValues == null || rowValues.isEmpty())
                        continue;

                    // The value stays in the header's units, not nS, and longValue truncates it
                    // toward zero, e.g. 12.9 becomes 12.
                    long timeValue = rowValues.getFirst().longValue();
                    if (timeValue < minTime)
                        minTime = timeValue;
                    if (timeValue > maxTime)
                        maxTime = timeValue;
                }
            }
        } catch (IOException exception) {
            // A read error does not return null: the range gathered so far is returned along with
            // this message.
            errorMsg = "Error reading the CSV file time range: " + exception.getMessage();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException exception) {
                errorMsg = "Error reading the CSV file time range: " + exception.getMessage();
            }
        }

        // The values are boxed as Long, Long and String, in that order.
        return new Object[] {minTime, maxTime, timeUnits};
    }

    public CSVHeader getHeader() {
        return header;
    }

    public CSVDataRows getDataRows() {
        return dataRows;
    }

    public int numberLinesInCSVFile(File csvFile) {
        return Utilities.numberLinesInFile(csvFile);
    }
}
