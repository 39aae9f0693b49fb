/*
 * Writes a recording from a CSV file planned by CSVConfig. generateRecording creates the recording
 * folder, runs the min/max scan of AnalyseCSVFile if the config lacks one, and builds one
 * DataFileChannel per selected channel of each group. It then opens, writes and closes them
 * through DataFileChannels and only afterwards writes each group's index file, because the record
 * counts come from the sizes of the finished data files. The .qps file with the start time is
 * written last. Any step that fails returns false, and getErrorMessage gives the reason.
 */
package csvUtils.importer.recording;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.StorageType;
import com.quarch.qc.utils.pairs.DoubleMinMax;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a CSV file into a recording directory <parent>/<name>/: one dense data file per selected
 * channel in data000/ (and data101/ for the slower group of a multi-rate file), their index files
 * data000.dat/data101.dat and the <name>.qps ID file.
 */
public class CSVToRecording {
    private static final Logger LOGGER = LoggerFactory.getLogger(CSVToRecording.class);

    /**
     * The storage version written: every channel is stored dense.
     */
    private static final String DS_VERSION = "2.0";

    protected final CSVRecordingImporter csvImporter;
    public final CSVConfig csvConfig;
    /**
     * False while the min/max scan runs and true once it ends, so another thread can tell which
     * phase generateRecording is in.
     */
    public final AtomicBoolean analyseComplete = new AtomicBoolean(false);
    private String errorMessage = "OK";

    public CSVToRecording(CSVRecordingImporter csvImporter, CSVConfig csvConfig) {
        this.csvImporter = csvImporter;
        this.csvConfig = csvConfig;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Called on the FX thread when the min/max scan is done.
     */
    public void analyseComplete() {
        if (csvImporter != null)
            csvImporter.progressBarLabel.setText("Writing recording...");
    }

    /**
     * Runs the steps in order and stops at the first failure; files written by earlier steps stay
     * on disk.
     */
    public boolean generateRecording() {
        File recDir = new File(csvConfig.qpsParentDir, csvConfig.qpsFilename);
        if (!recDir.exists() && !recDir.mkdirs()) {
            errorMessage = "Error creating the recording directory " + recDir.getAbsolutePath();
            return false;
        }

        // The scan is skipped when the config already carries min/max values; they are needed
        // later for each channel's maximum in the index.
        if (csvConfig.channelMinMaxValues == null) {
            analyseComplete.set(false);
            csvConfig.channelMinMaxValues = new AnalyseCSVFile(csvImporter, csvConfig.csvFile).channelMinMaxValues();
            analyseComplete.set(true);
            // The progress label is changed on the FX thread through analyseComplete(), as this
            // method may run on a worker thread.
            JavaFXUtilities.runOnFxThread(this::analyseComplete);
        }
        if (csvConfig.channelMinMaxValues.isEmpty()) {
            errorMessage = "Error reading the values of the CSV file";
            return false;
        }

        // Group 1 is built only for multi-rate files; otherwise an empty map makes the data101
        // steps below do nothing.
        Map<String, DataFileChannel> group0 = dataFileChannels(recDir, "data000", csvConfig.deviceGroup0Channels);
        Map<String, DataFileChannel> group1 = csvConfig.isMultiRate
                ? dataFileChannels(recDir, "data101", csvConfig.deviceGroup1Channels) : new LinkedHashMap<>();
        // At least one selected fast-group channel is required; a selection made only of slow
        // channels fails here.
        if (group0.isEmpty()) {
            errorMessage = "No channels of the fastest sample rate are selected";
            return false;
        }

        DataFileChannels dataFileChannels = new DataFileChannels(csvImporter, csvConfig);
        group0.values().forEach(dataFileChannels::addDeviceGroup0Channel);
        group1.values().forEach(dataFileChannels::addDeviceGroup1Channel);
        if (!dataFileChannels.openChannels()) {
            errorMessage = dataFileChannels.errorMessage;
            return false;
        }
        // Close runs even when writing failed; if writing failed the generic message is used, and
        // if only closing failed the channels' own message is kept.
        boolean writeOK = dataFileChannels.writeChannels_callable();
        boolean closeOK = dataFileChannels.closeChannels();
        if (!writeOK || !closeOK) {
            errorMessage = writeOK ? dataFileChannels.errorMessage : "Error writing the recording data files";
            return false;
        }

        // The index files are written only after the data files are closed, since writeIndex reads
        // their lengths to count records.
        if (!writeIndex(recDir, "data000", 0, csvConfig.deviceGroup0_dt_nS, group0))
            return false;
        if (!group1.isEmpty() && !writeIndex(recDir, "data101", 1, csvConfig.deviceGroup1_dt_nS, group1))
            return false;

        writeQPSFile(recDir);
        return true;
    }

    /**
     * One output channel per selected column of a group, keyed by the column header, in column order.
     */
    private Map<String, DataFileChannel> dataFileChannels(File recDir, String dataName, Set<String> groupChannels) {
        Map<String, DataFileChannel> channels = new LinkedHashMap<>();
        int channelIndex = 0;
        for (String channel : csvConfig.csvHeader.getAllowedChannels()) {
            if (!groupChannels.contains(channel) || !csvConfig.selectedChannels.contains(channel))
                continue;
            // Channels are numbered per group in header column order among the selected ones only,
            // so the third selected fast channel is data000_002_000000000 in folder data000.
            String fileName = String.format("%s_%03d_%09d", dataName, channelIndex++, 0);
            String fullPath = recDir.getAbsolutePath() + File.separator + dataName + File.separator + fileName;
            // A header whose second space-separated word is Digital is stored as bytes, every
            // other channel as doubles.
            ChannelDataType dataType = isDigital(channel) ? ChannelDataType.makeByte() : ChannelDataType.makeDouble();
            int colIndex = csvConfig.csvHeader.colIndex(channel);
            channels.put(channel, new DataFileChannel(fullPath, fileName, 0, colIndex, 65536, dataType));
        }
        return channels;
    }

    /**
     * Reads the second space-separated word of a column header, as the index code does when
     * splitting headers.
     */
    private static boolean isDigital(String channelHeader) {
        return channelHeader.split(" ")[1].equalsIgnoreCase("Digital");
    }

    /**
     * Builds and writes the index file <dataName>.dat for one group, with one ChannelRecord per
     * channel in map order and the group's data file names.
     */
    private boolean writeIndex(File recDir, String dataName, int groupId, long dt_nS, Map<String, DataFileChannel> channels) {
        RecordingMetaData rmd = new RecordingMetaData();
        rmd.setIdxFile(recDir.getAbsolutePath() + File.separator + dataName + ".dat");
        rmd.indexVersion = 2;
        rmd.groupId = groupId;
        rmd.deviceHeaderVersion = -1;
        // The interval is stored whole in nanoseconds and again in microseconds by integer
        // division: 4000 nS gives 4 uS, while any step under 1000 nS gives 0.
        rmd.deviceAverage = (int) dt_nS;
        rmd.deviceSamplePeriod_uS = (int) (dt_nS / 1000);
        rmd.deviceChannelsInfo = groupId;
        rmd.numChannelDescriptors = channels.size();

        long numberRecords = -1;
        List<ChannelRecord> channelRecords = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, DataFileChannel> entry : channels.entrySet()) {
            String[] nameGroupUnits = entry.getKey().split(" ");
            DataFileChannel dataFileChannel = entry.getValue();
            DoubleMinMax minMax = csvConfig.channelMinMaxValues.get(entry.getKey());
            // The channel's range is stored as the larger magnitude of its min and max, rounded
            // up: min -3.2 and max 2.5 give "4"; a missing or infinite value gives "0".
            double maxValue = minMax == null ? 0.0 : Math.max(Math.abs(minMax.getMin()), Math.abs(minMax.getMax()));
            if (Double.isInfinite(maxValue))
                maxValue = 0.0;
            channelRecords.add(new ChannelRecord(index++, nameGroupUnits[1], nameGroupUnits[0], nameGroupUnits[2], "true",
                    String.valueOf((long) Math.ceil(maxValue)), dataFileChannel.channelDataType.dataTypeString(),
                    StorageType.DENSE.getType()));
            fileNames.add(dataFileChannel.filename);

            // The records in a file are its length over the size of one value, e.g. 8000 bytes of
            // doubles make 1000; the group takes the smallest count among its channels.
            long channelRecords_ = new File(dataFileChannel.filename_fullPath).length() / dataFileChannel.channelDataType.dataSizeBytes();
            numberRecords = numberRecords == -1 ? channelRecords_ : Math.min(numberRecords, channelRecords_);
        }
        rmd.channelRecords = channelRecords;
        rmd.fileNames = fileNames;
        rmd.timeStamp_mS = System.currentTimeMillis();
        rmd.timeStamp = new Timestamp(rmd.timeStamp_mS);
        rmd.complete = true;
        rmd.recordType = 1;
        // With no channels the count is still -1 and is clamped to 0, which makes lastRecordNumber
        // -1.
        rmd.numberRecords = Math.max(0, numberRecords);
        rmd.firstRecordNumber = 0;
        rmd.lastRecordNumber = rmd.numberRecords - 1;

        if (!rmd.write()) {
            errorMessage = "Error writing the index file " + dataName + ".dat";
            return false;
        }
        return true;
    }

    private void writeQPSFile(File recDir) {
        Date now = new Date();
        String started = new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(now);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Started", started);
        // The start time in nanoseconds is the millisecond clock times one million; Saved gets the
        // same text as Started.
        values.put("Started_nS", String.valueOf(now.getTime() * 1_000_000L));
        values.put("Device", "CSV Import");
        values.put("Fixture", "");
        values.put("State", "PERSIST");
        values.put("Saved", started);
        values.put("dsVersion", DS_VERSION);
        QPSFile.update(new File(recDir, csvConfig.qpsFilename + "." + QPSFile.EXT), values);
    }
}
