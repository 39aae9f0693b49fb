/*
 * Examines a recorded CSV before import. The constructor reads the header and first data rows
 * through a CSVReader and drops the reader if that fails. numberDataLinesInFile estimates the row
 * count from the first time gap and the first and last time values, reading the tail with a
 * reverse line reader. channelMinMaxValues makes its own full pass to track each column's smallest
 * and largest value, posting progress to the importer's bar on the JavaFX thread.
 * readFirstLinesOfFile needs a non-null reader; numberDataLinesInFile checks for one first through
 * timeDiffBetweenFirstRows_nS.
 */
package csvUtils.importer.recording;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ProgressBar;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyseCSVFile {
    private final Logger LOGGER = LoggerFactory.getLogger(AnalyseCSVFile.class);
    protected CSVRecordingImporter csvImporter;
    protected final File csvFile;
    protected CSVReader csvReader;
    /**
     * Field initialisers run before the constructor body, so this value is what reaches the
     * CSVReader. Changing it afterwards only affects how many tail lines are read.
     */
    protected int numberTopDataRowsToRead = 10;
    private ProgressBar progressBar;


    public AnalyseCSVFile(CSVRecordingImporter csvImporter, File csvFile) {
        this.csvImporter = csvImporter;
        this.csvFile = csvFile;

        csvReader = new CSVReader(numberTopDataRowsToRead);

        boolean readOK = csvReader.readFile(csvFile.getAbsolutePath());
        // A null reader is the failure marker that timeDiffBetweenFirstRows_nS tests.
        if (! readOK)
            csvReader = null;

        if (csvImporter != null)
            progressBar = csvImporter.progressBar;
    }

    public int numberDataLinesInFile() {
        // find out sampling rate, and time value of 1st/last lines
        long dt_nS = timeDiffBetweenFirstRows_nS();
        // -1 reports a failure, and a gap of 0 would make the division below divide by zero.
        if (dt_nS == -1 || dt_nS == 0)
            return -1;

        List<String> firstLines = readFirstLinesOfFile();
        List<String> lastLines = readLastLinesOfFile();

        // The first line is the first stored data row, since the header is not among the data
        // rows. The last line is the file's final line once the tail is put back in order.
        String firstLine = firstLines.getFirst();
        String lastLine = lastLines.getLast();

        String[] lineTokens = firstLine.split(",", -1);
        if (lineTokens.length == 0)
            return -1;
        String firstLine_time = lineTokens[0];
        long firstLineTime_nS;
        try {
            double time = Double.parseDouble(firstLine_time);
            // The time is converted from the header's units to nS, so both ends and dt share one
            // unit.
            firstLineTime_nS = (long) csvReader.getHeader().timeIn_nS(time);
        } catch (NumberFormatException exception) {
            return -1;
        }

        lineTokens = lastLine.split(",", -1);
        if (lineTokens.length == 0)
            return -1;
        String lastLine_time = lineTokens[0];
        long lastLineTime_nS;
        try {
            double time = Double.parseDouble(lastLine_time);
            lastLineTime_nS = (long) csvReader.getHeader().timeIn_nS(time);
        } catch (NumberFormatException exception) {
            return -1;
        }

        // Assumes a constant sample interval equal to the first gap, e.g. times 0 and 999000 nS
        // with dt 1000 nS give 999 + 1 = 1000 lines. A dt of 0 returns -1 before reaching the
        // division.
        long totalTime_nS = lastLineTime_nS - firstLineTime_nS;
        long numberDataLinesInFile = totalTime_nS/dt_nS;
        numberDataLinesInFile += 1;

        return (int) numberDataLinesInFile;
    }


    // checks the time difference between the 1st two rows, returns -1 if there's a problem
    public long timeDiffBetweenFirstRows_nS() {
        if (csvReader == null)
            return -1;

        CSVHeader csvHeader = csvReader.getHeader();
        CSVDataRows dataRows = csvReader.getDataRows();
        CSVDataRow dataRow0;
        CSVDataRow dataRow1;
        try {
            // If either lookup raises IndexOutOfBoundsException, -1 is returned.
            dataRow0 = dataRows.get(0);
            dataRow1 = dataRows.get(1);
        } catch (IndexOutOfBoundsException exception) {
            return -1;
        }

        long dataRow0_nS = (long) csvHeader.timeIn_nS(dataRow0.getValues().getFirst());
        long dataRow1_nS = (long) csvHeader.timeIn_nS(dataRow1.getValues().getFirst());
        // For rows at 0 and 1000 nS this gives 1000; rows whose times fall give a negative gap.
        return dataRow1_nS - dataRow0_nS;
    }



    public List<String> readFirstLinesOfFile() {
        List<String> firstLines = new ArrayList<String>();

        // Uses the rows kept from construction rather than rereading the file, so the header line
        // is not included.
        CSVDataRows dataRows = csvReader.getDataRows();
        for (CSVDataRow dataRow : dataRows.getDataRows()) {
            String line = dataRow.getLine();
            firstLines.add(line);
        }

        return firstLines;
    }


    public List<String> readLastLinesOfFile() {
        ReversedLinesFileReader.Builder builder = ReversedLinesFileReader.builder();
        List<String> lastLines;

        // Reads at most numberTopDataRowsToRead lines back from the end, decoding as UTF-8 through
        // a 4096-byte buffer.
        try (ReversedLinesFileReader reader = builder.setFile(csvFile).setBufferSize(4096).setCharset(StandardCharsets.UTF_8).get()) {
            lastLines = reader.readLines(numberTopDataRowsToRead);
        } catch (IOException exception) {
            // An unreadable file gives an empty list rather than an exception.
            return new ArrayList<>();
        }

        // the reader returns the lines last-first, so put them back in file order
        return lastLines.reversed();
    }


    public Map<String,DoubleMinMax> channelMinMaxValues() {
        Map<String, DoubleMinMax> channelMinMaxValues = new HashMap<>();

        String[] columnHeaders = null;
        String[] rawColumnHeaders;

        // One row object is reused for every data line through setLine.
        CSVDataRow dataRow = new CSVDataRow();

        String line;

        long numberDataLinesInFile = 1;
        // Only the progress fraction uses this count; without a bar it stays 1 and the fraction is
        // never shown.
        if (progressBar != null)
            numberDataLinesInFile = csvImporter.csvConfig.numberDataLinesInFile;

        try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
            try {
                int lineCounter = -1;

                while ((line = br.readLine()) != null) {
                    ++lineCounter;
                    if (lineCounter == 0) {
                        // Unlike CSVHeader, every column is kept here, including the time and
                        // annotation columns, and quotes are stripped from each header after
                        // splitting. Headers with the same name share one min/max entry.
                        rawColumnHeaders = line.split(",");
                        if (rawColumnHeaders.length == 0)
                            return new HashMap<>();

                        columnHeaders = new String[rawColumnHeaders.length];
                        for (int i=0; i<rawColumnHeaders.length; i++) {
                            String columnHeader = rawColumnHeaders[i];
                            String columnHeaderQuotesFree = columnHeader.replace("\"", "");
                            columnHeaders[i] = columnHeaderQuotesFree;
                            channelMinMaxValues.put(columnHeaderQuotesFree, new DoubleMinMax());
                        }
                    } else {
                        dataRow.setLine(line);
                        boolean ok = dataRow.process();
                        if (! ok) {
                            // One unparsable row discards all results and returns an empty map.
                            return new HashMap<>();
                        }

                        List<Double> values = dataRow.getValues();
                        for (int i=0; i<columnHeaders.length; i++) {
                            String columnHeader = columnHeaders[i];
                            // Values are matched to headers by position; a null entry is skipped
                            // and leaves that column's range unchanged.
                            Double value = values.get(i);
                            if (value == null)
                                continue;

                            channelMinMaxValues.get(columnHeader).updateMinMax(value);
                        }
                    }

                    double percentageComplete = (double) lineCounter / (double) numberDataLinesInFile;
                    if (lineCounter % 10000 == 0) {
                        // JavaFX controls must be changed on the JavaFX application thread, so the
                        // update is posted there rather than made from whichever thread runs this
                        // scan.
                        JavaFXUtilities.runOnFxThread(() -> {
                            if (progressBar != null)
                                progressBar.setProgress(percentageComplete);
                        });
                    }
                }
            } catch (FileNotFoundException exception) {
                LOGGER.error("CSV file not found", exception);
            } catch (IOException exception) {
                LOGGER.error("Exception processing CSV file", exception);
            }
        } catch (IOException exception) {
            LOGGER.error("Exception processing CSV file", exception);
        }

        // After a logged I/O error, the ranges gathered so far are returned.
        return channelMinMaxValues;
    }
}
