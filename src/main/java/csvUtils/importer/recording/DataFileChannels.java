/*
 * Splits the CSV file named in CSVConfig into per-channel binary data files for up to two
 * sample-rate groups, stored in data000 and data101 under the output directory. Callers register a
 * DataFileChannel per column in each group, then call openChannels, then writeChannels, then
 * closeChannels. writeChannels_callable runs writeChannels on a one-thread executor and waits for
 * it. Writing reads the CSV once per group, skips the header, buffers each column's values and
 * flushes them to the channels. Progress goes to the importer's progress bar on the FX thread.
 * Open and close failures return false and leave a text in errorMessage.
 */
package csvUtils.importer.recording;

import Channels.ChannelDataType;

import com.quarch.jfxutils.JavaFXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.scene.control.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileChannels {

    private final Logger LOGGER = LoggerFactory.getLogger(CSVRecordingImporter.class);

    /**
     * Null when the one-argument constructor is used; progressBar then stays null and no progress
     * is shown.
     */
    protected CSVRecordingImporter csvImporter;

    protected CSVConfig csvConfig;

    protected List<DataFileChannel> deviceGroup0FileChannels;
    protected List<DataFileChannel> deviceGroup1FileChannels;

    /**
     * Set by the open and close helpers; a later failure overwrites an earlier message.
     */
    protected String errorMessage;

    private ProgressBar progressBar;

    public DataFileChannels(CSVConfig csvConfig) {
        this(null, csvConfig);
    }

    public DataFileChannels(CSVRecordingImporter csvImporter, CSVConfig csvConfig) {
        this.csvImporter = csvImporter;
        this.csvConfig = csvConfig;
        deviceGroup0FileChannels = new ArrayList<>();
        deviceGroup1FileChannels = new ArrayList<>();
        if (csvImporter != null) {
            progressBar = csvImporter.progressBar;
        }
    }

    public void addDeviceGroup0Channel(DataFileChannel fileChannel) {
        deviceGroup0FileChannels.add(fileChannel);
    }

    public void addDeviceGroup1Channel(DataFileChannel fileChannel) {
        deviceGroup1FileChannels.add(fileChannel);
    }

    private boolean openDeviceGroup0FileChannels() {
        // An empty group creates no directory and opens nothing.
        if (deviceGroup0FileChannels.isEmpty()) {
            return true;
        }

        try {
            // Path is qpsParentDir/qpsFilename/data000. createDirectory fails if the directory
            // already exists or its parent is missing, so a second openChannels on the same output
            // fails here.
            String dataDir = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "data000";
            var dirPath = Paths.get(dataDir);
            Files.createDirectory(dirPath);
        } catch (IOException exception) {
            errorMessage = "Error creating a new directory";
            return false;
        }

        // Stops at the first channel that fails to open; channels opened before it stay open until
        // closeChannels.
        for (int i = 0; i < deviceGroup0FileChannels.size(); i++) {
            DataFileChannel dataFileChannel = deviceGroup0FileChannels.get(i);
            boolean ok = dataFileChannel.open();
            if (! ok) {
                errorMessage = "Error opening a file channel";
                return false;
            }
        }
        return true;
    }

    private boolean openDeviceGroup1FileChannels() {
        if (deviceGroup1FileChannels.isEmpty()) {
            return true;
        }

        try {
            // Group 1 files go in a separate data101 directory beside group 0's.
            String dataDir = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "data101";
            var dirPath = Paths.get(dataDir);
            Files.createDirectory(dirPath);
        } catch (IOException exception) {
            errorMessage = "Error creating a new directory";
            return false;
        }

        for (int i = 0; i < deviceGroup1FileChannels.size(); i++) {
            DataFileChannel dataFileChannel = deviceGroup1FileChannels.get(i);
            boolean ok = dataFileChannel.open();
            if (! ok) {
                errorMessage = "Error opening a file channel";
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps closing after a failure and returns false if any channel failed to close.
     */
    private boolean closeDeviceGroup0FileChannels() {
        boolean allOk = true;
        for (int i = 0; i < deviceGroup0FileChannels.size(); i++) {
            DataFileChannel dataFileChannel = deviceGroup0FileChannels.get(i);
            boolean ok = dataFileChannel.close();
            if (! ok) {
                errorMessage = "Error closing a file channel";
                allOk = false;
            }
        }
        return allOk;
    }

    /**
     * Like group 0, keeps closing after a failure and returns false if any channel failed.
     */
    private boolean closeDeviceGroup1FileChannels() {
        boolean allOk = true;
        for (int i = 0; i < deviceGroup1FileChannels.size(); i++) {
            DataFileChannel dataFileChannel = deviceGroup1FileChannels.get(i);
            boolean ok = dataFileChannel.close();
            if (! ok) {
                errorMessage = "Error closing a file channel";
                allOk = false;
            }
        }
        return allOk;
    }

    /**
     * Group 1 is not opened at all if group 0 fails.
     */
    public boolean openChannels() {
        boolean ok = openDeviceGroup0FileChannels();
        if (! ok) {
            return false;
        }

        ok = openDeviceGroup1FileChannels();
        if (! ok) {
            return false;
        }
        return true;
    }

    public boolean closeChannels() {
        // Both groups are closed before either result is checked, so a group 0 failure still
        // closes group 1.
        boolean ok = closeDeviceGroup0FileChannels();
        boolean ok1 = closeDeviceGroup1FileChannels();
        if (! ok) {
            return false;
        }

        ok = ok1;
        if (! ok) {
            return false;
        }
        return true;
    }

    public boolean writeChannels_callable() {
        boolean retVal = false;
        // invokeAll blocks until the callable finishes, so this method returns only after all
        // writing is done, even though the work runs on the pool thread.
        final ExecutorService service = Executors.newFixedThreadPool(1);
        try {
            CSVImportCallable csvImportCallable = new CSVImportCallable(this);
            List<CSVImportCallable> futureList = new ArrayList<>();
            futureList.add(csvImportCallable);
            List<Future<Boolean>> futures = service.invokeAll(futureList);
            // get the result
            retVal = futures.getFirst().get();
        } catch (Exception exception) {
            LOGGER.error("Exception writing the data files", exception);
        } finally {
            // shutdown in finally lets the pool thread end even when the import throws.
            service.shutdown();
        }
        return retVal;
    }

    public boolean writeChannels() {
        // With no registered channels the CSV is not read at all.
        if (deviceGroup0FileChannels.isEmpty() && deviceGroup1FileChannels.isEmpty()) {
            return true;
        }

        boolean ok;
        // Multi-rate mode writes group 0 and then group 1, reading the whole CSV once for each,
        // and skips an empty group. Single-rate mode writes only group 0, so any group 1 channels
        // are ignored.
        if (csvConfig.isMultiRate) {
            ok = deviceGroup0FileChannels.isEmpty() || writeChannels(deviceGroup0FileChannels, 0, true);
            if (! ok) {
                return false;
            }
            ok = deviceGroup1FileChannels.isEmpty() || writeChannels(deviceGroup1FileChannels, 1, true);
        } else {
            ok = writeChannels(deviceGroup0FileChannels, 0, false);
        }
        return ok;
    }

    private boolean writeChannels(List<DataFileChannel> dataFileChannels, int groupNumber, boolean isMultiRate) {

        // Used only as the denominator of the progress fraction.
        int numRecords = csvConfig.numberRecords[groupNumber];

        int numLinesToSkip;
        if (isMultiRate) {
            long deviceGroup0_dt_nS = csvConfig.deviceGroup0_dt_nS;
            long deviceGroup1_dt_nS = csvConfig.deviceGroup1_dt_nS;
            // Group 1 takes one data row in every numLinesToSkip. For example, intervals of 1000
            // ns and 250 ns give 4. Integer division truncates, so 1000 ns and 300 ns give 3.
            numLinesToSkip = (int)(deviceGroup1_dt_nS / deviceGroup0_dt_nS);
        } else {
            numLinesToSkip = 0;
        }

        // Every channel in the group uses the first channel's buffer size.
        int bufferSizeBytes = dataFileChannels.getFirst().bufferSizeBytes;

        // Both maps are keyed by CSV column, so two channels with the same column collapse to one
        // entry and the last one added wins.
        var channelBufferValues = new HashMap<Integer, double[]>();
        var channels = new HashMap<Integer, DataFileChannel>();
        for (int i = 0; i < dataFileChannels.size(); i++) {
            DataFileChannel dataFileChannel = dataFileChannels.get(i);
            int csvColIndex = dataFileChannel.csvColIndex;
            channelBufferValues.put(csvColIndex, new double[bufferSizeBytes]);
            channels.put(csvColIndex, dataFileChannel);
        }

        final String csvFile = csvConfig.csvFile.getAbsolutePath();

        // A missing CSV file returns false without setting errorMessage.
        FileReader fileReader;
        try {
            fileReader = new FileReader(csvFile);
        } catch (FileNotFoundException exception) {
            return false;
        }

        // Closing the BufferedReader also closes the wrapped FileReader.
        try (var bufferedReader = new BufferedReader(fileReader)) {
            String line;
            int lineIndex = -1;
            int bufferIndex = 0;
            while ((line = bufferedReader.readLine()) != null) {
                lineIndex++;

                if (lineIndex == 0) {
                    continue;
                }
                int dataRowLineIndex = lineIndex - 1;

                boolean readLine;
                if (isMultiRate) {
                    if (groupNumber == 0) {
                        readLine = true;
                    } else {
                        // With numLinesToSkip 4, data rows 0, 4, 8 and so on are kept and the
                        // others are skipped.
                        if ((dataRowLineIndex % numLinesToSkip) == 0) {
                            readLine = true;
                        } else {
                            readLine = false;
                        }
                    }
                } else {
                    readLine = true;
                }

                if (! readLine) {
                    continue;
                }

                double[] lineValues = lineValues(line);
                for (var entry : channelBufferValues.entrySet()) {
                    int csvColIndex = entry.getKey();
                    double[] bufferValues = entry.getValue();
                    double lineValue;
                    // Short rows pad missing columns with the no-value marker. For example, row
                    // "1.5,2" gives the marker for a channel on column 3.
                    if (csvColIndex >= lineValues.length) {
                        lineValue = ChannelDataType.doubleNoValueAvailable();
                    } else {
                        lineValue = lineValues[csvColIndex];
                    }
                    // One bufferIndex serves every channel, because every channel in a group takes
                    // the same rows.
                    bufferValues[bufferIndex] = lineValue;
                }

                bufferIndex++;
                // When the buffer is full, each channel's buffer is written and then reused from
                // index 0; its old contents are overwritten by later rows.
                if (bufferIndex == bufferSizeBytes) {
                    for (var entry : channels.entrySet()) {
                        int csvColIndex = entry.getKey();
                        DataFileChannel dataFileChannel = entry.getValue();
                        double[] chBufferValues = channelBufferValues.get(csvColIndex);
                        dataFileChannel.write(chBufferValues);
                    }
                    bufferIndex = 0;
                }

                double percentageComplete = (double) lineIndex / numRecords;
                if ((lineIndex % 10000) == 0) {
                    // The progress bar is a JavaFX control, and this loop can run off the FX
                    // thread (as in writeChannels_callable), so the update is posted to the FX
                    // thread.
                    JavaFXUtilities.runOnFxThread(() -> {
                        if (progressBar != null) {
                            progressBar.setProgress(percentageComplete);
                        }
                    });
                }

            }
            // Writes only the first bufferIndex entries of the final partial batch; values left
            // from earlier batches are not written.
            if (bufferIndex != 0) {
                for (var entry : channels.entrySet()) {
                    int csvColIndex = entry.getKey();
                    DataFileChannel dataFileChannel = entry.getValue();
                    double[] chBufferValues = channelBufferValues.get(csvColIndex);
                    dataFileChannel.write(chBufferValues, 0, bufferIndex);
                }
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Splits on every comma, with no quote handling. Non-numeric or empty tokens become the
     * no-value marker; for example, "1,,3" yields the marker in column 1. String.split drops
     * trailing empty strings, so "1,2," has only two columns.
     */
    private double[] lineValues(String line) {
        String[] tokens = line.split(",");
        int numTokens = tokens.length;
        double[] lineValues = new double[numTokens];
        for (int i = 0; i < numTokens; i++) {
            String token = tokens[i];
            double value;
            try {
                value = Double.parseDouble(token);
            } catch (NumberFormatException exception) {
                value = ChannelDataType.doubleNoValueAvailable();
            }
            lineValues[i] = value;
        }
        return lineValues;
    }

    /**
     * Wraps writeChannels so it can be submitted to an ExecutorService.
     */
    static class CSVImportCallable implements Callable<Boolean> {

        private final DataFileChannels dataFileChannels;

        public CSVImportCallable(DataFileChannels dataFileChannels) {
            this.dataFileChannels = dataFileChannels;
        }

        @Override
        public Boolean call() throws Exception {
            return dataFileChannels.writeChannels();
        }
    }

}
