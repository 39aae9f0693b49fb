/*
 * Examines the first data rows of a CSV file to plan a recording from it. build() reads the header
 * and top rows, takes the fast interval from the time step between the first two rows, and uses
 * CSVDataRows.extractProperties to spot rows where slower columns are empty. It then sorts the
 * allowed channels into the two groups, gets the total data line count from AnalyseCSVFile and
 * derives the record count of each group. The public fields are the result for CSVToRecording;
 * they are valid only after build() returns true, and errorMsg says why when it returns false.
 */
package csvUtils.importer.recording;

import com.quarch.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a CSV file holds for a new recording: the selected channels split into device groups by sample
 * rate (group 0 = every row, group 1 = rows with values in the slower columns), the intervals of both
 * groups, the number of data lines and records. build() works these out from the top of the file.
 */
public class CSVConfig {
    /**
     * "OK" after a successful build(); otherwise the reason build() stopped.
     */
    public String errorMsg = "OK";
    public File csvFile;
    public File qpsParentDir;
    public String qpsFilename;
    public List<String> selectedChannels;
    public boolean isMultiRate = false;
    public Set<String> deviceGroup0Channels = new LinkedHashSet<>();
    public Set<String> deviceGroup1Channels = new LinkedHashSet<>();
    public long deviceGroup0_dt_nS = -1;
    public long deviceGroup1_dt_nS = -1;
    public int numberDataLinesInFile = 0;
    /**
     * Index 0 is the fast group's record count, index 1 the slow group's (0 when the file is not
     * multi-rate).
     */
    public int[] numberRecords = new int[2];
    public Map<String, DoubleMinMax> channelMinMaxValues = null;
    public CSVHeader csvHeader;

    public CSVConfig(File csvFile, List<String> selectedChannels, File qpsParentDir, String qpsFilename) {
        this.csvFile = csvFile;
        this.selectedChannels = selectedChannels;
        this.qpsParentDir = qpsParentDir;
        this.qpsFilename = qpsFilename;
    }

    public boolean build() {
        errorMsg = "OK";
        CSVReader csvReader = new CSVReader(100);
        if (!csvReader.readFile(csvFile.getAbsolutePath())) {
            errorMsg = csvReader.getErrorMsg();
            return false;
        }
        csvHeader = csvReader.getHeader();
        CSVDataRows dataRows = csvReader.getDataRows();
        // Two rows are the minimum needed to measure the fast interval from their time difference.
        if (dataRows.size() < 2) {
            errorMsg = "The CSV file must contain at least two data rows";
            return false;
        }

        // The first value of each row is its time; the header converts it to nanoseconds before
        // the step is taken.
        double dataRow0_nS = csvHeader.timeIn_nS(dataRows.get(0).getValues().getFirst());
        double dataRow1_nS = csvHeader.timeIn_nS(dataRows.get(1).getValues().getFirst());
        // Rounded to whole nanoseconds; for rows at 0 and 1000 nS it is 1000, and a zero or
        // backwards step fails the build.
        deviceGroup0_dt_nS = Math.round(dataRow1_nS - dataRow0_nS);
        if (deviceGroup0_dt_nS <= 0) {
            errorMsg = "The time of the second data row must be after that of the first";
            return false;
        }

        dataRows.extractProperties(csvHeader);
        isMultiRate = dataRows.isMultiRate();
        // The slow interval is the fast one times the run of rows lacking slow values plus one:
        // with three such rows in a row, 1000 nS becomes 4000 nS.
        deviceGroup1_dt_nS = isMultiRate ? deviceGroup0_dt_nS * (dataRows.getNumberMissingValuesRows() + 1) : -1;

        // channels with a value in a row the slow group skips are the fast group
        deviceGroup0Channels.clear();
        deviceGroup1Channels.clear();
        // The first row with a missing cell shows which columns the slow group leaves empty; when
        // nothing is missing every channel goes to group 0.
        CSVDataRow groupRow = isMultiRate ? dataRows.get(dataRows.getMultiRateRowIndex()) : dataRows.getFirst();
        List<Double> groupRowValues = groupRow.getValues();
        for (String channel : csvHeader.getAllowedChannels()) {
            int colIndex = csvHeader.colIndex(channel);
            // A column past the end of a short row counts as empty, as it does in CSVDataRows.
            boolean hasValue = colIndex < groupRowValues.size() && groupRowValues.get(colIndex) != null;
            if (!isMultiRate || hasValue)
                deviceGroup0Channels.add(channel);
            else
                deviceGroup1Channels.add(channel);
        }

        // The total line count comes from AnalyseCSVFile, as build() itself only read the top
        // rows; zero or less fails the build.
        numberDataLinesInFile = new AnalyseCSVFile(null, csvFile).numberDataLinesInFile();
        if (numberDataLinesInFile <= 0) {
            errorMsg = "Unable to determine the number of data lines in the CSV file";
            return false;
        }
        numberRecords[0] = numberDataLinesInFile;
        // The slow group gets one record per rowsPerSlowRecord lines, rounded up: with 10 lines
        // and a ratio of 4 (4000/1000), (10 + 3) / 4 gives 3 records.
        int rowsPerSlowRecord = isMultiRate ? (int) (deviceGroup1_dt_nS / deviceGroup0_dt_nS) : 1;
        numberRecords[1] = isMultiRate ? (numberDataLinesInFile + rowsPerSlowRecord - 1) / rowsPerSlowRecord : 0;
        return true;
    }
}
