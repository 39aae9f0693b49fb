/*
 * Holds one shared statistics cache for a single recording at a time, keyed "tl,group,channel" in
 * insertion order. setRecordingDir selects the recording;
 * generateStatsFileFromExistingRecording_Con then either loads stats/bins.txt or scans each
 * dataNNN.dat index file, reads every dense channel's data files record by record, folds each
 * value into the bin covering its record number and writes the bins out. stats adds up bins per
 * channel over a record range. Building, querying, clearing and deleting are synchronized on the
 * instance so they do not interleave.
 */
package utils.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.StorageType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statistics cache of the open recording: for every dense channel, bins of binSize records holding
 * count, min, max, sum, sum of squares and integral. They are built from the recording's data files and
 * kept in <recording>/stats/bins.txt; stats(start, end) adds up the bins over a record range, and the
 * timeline draws its min/max from them. Used by the data reads only while enabled (and not live).
 */
public class CacheStats {
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheStats.class);
    /**
     * Matches exactly "data", three digits and ".dat", e.g. data000.dat but not data0000.dat.
     */
    private static final Pattern INDEX_FILE = Pattern.compile("^data[0-9]{3}\\.dat$");
    static final String STATS_DIR = "stats";
    static final String TIMELINE_DIR = "timeline";
    static final String BINS_FILE = "bins.txt";
    static final String RANGE_FILE = "range.txt";

    private static CacheStats instance = null;

    /**
     * Starts false, so no cache is built until setEnabled(true).
     */
    private boolean enabled = false;
    private boolean live = true;
    private boolean initialised = false;
    private final boolean generateTimelineStats = true;
    private String recordingDir = null;
    /**
     * Bins hold this many consecutive records; setBinSize clamps it to at least 1, which keeps the
     * ceiling division and floorMod below from dividing by zero.
     */
    private int binSize = 1000;
    /**
     * Insertion order makes stats results and bins.txt rows follow the order channels were read or
     * loaded.
     */
    private final Map<String, utils.stats.ChannelRecord> channelStats = new LinkedHashMap<>();
    private final StatsCacheLive statsCacheLive = new StatsCacheLive();
    private final TimelineCacheLive timelineCacheLive = new TimelineCacheLive();
    private final StatsTimelineCacheLive statsTimelineCacheLive = new StatsTimelineCacheLive();

    public static synchronized CacheStats getInstance() {
        if (instance == null)
            instance = new CacheStats();
        return instance;
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isLive() { return live; }
    public void setLive(boolean live) { this.live = live; }
    public boolean isInitialised() { return initialised; }
    public boolean isGenerateTimelineStats() { return generateTimelineStats; }
    public StatsCacheLive getStatsCacheLive() { return statsCacheLive; }
    public TimelineCacheLive getTimelineCacheLive() { return timelineCacheLive; }
    public StatsTimelineCacheLive getStatsTimelineCacheLive() { return statsTimelineCacheLive; }
    public String getRecordingDir() { return recordingDir; }
    public void setBinSize(int binSize) { this.binSize = Math.max(1, binSize); }
    public synchronized Map<String, utils.stats.ChannelRecord> getChannelStats() { return channelStats; }

    /**
     * Makes recordingDir the recording whose cache this is; the cache of a previous one is dropped.
     */
    public synchronized void setRecordingDir(String recordingDir) {
        // A null or unchanged directory keeps the bins and the initialised flag; only a different
        // non-null directory drops them.
        if (recordingDir != null && !recordingDir.equals(this.recordingDir)) {
            channelStats.clear();
            initialised = false;
        }
        this.recordingDir = recordingDir;
    }

    /**
     * Records per bin for a sample period: a bin spans 100 mS (at least one record).
     */
    public int binSizeFromSampleRate(long dt_uS) {
        // For example a 250 uS period gives 100000 / 250 = 400 records; a period over 100000 uS or
        // of 0 gives 1 and 100000 records respectively.
        return (int) Math.max(1, 100_000L / Math.max(1, dt_uS));
    }

    /**
     * First and last record of a recording's data000.dat (the cached recording's when recDir is empty);
     * (0, -1) when it can't be read.
     */
    public Range startEndRecNumbersFromIdxFiles(String recDir) {
        // With no directory given and none cached, (0, -1) makes numberRecords return 0.
        String dir = (recDir == null || recDir.isEmpty()) ? recordingDir : recDir;
        if (dir == null)
            return new Range(0, -1);
        RecordingMetaData rmd = new RecordingMetaData(new File(dir, "data000.dat"));
        if (!rmd.read())
            return new Range(0, -1);
        return new Range(rmd.firstRecordNumber, rmd.lastRecordNumber);
    }

    public long numberRecords() {
        Range range = startEndRecNumbersFromIdxFiles("");
        // For example records 100 to 349 give 250; the (0, -1) failure range gives 0.
        return Math.max(0, range.getEnd() - range.getStart() + 1);
    }

    public int getTimelineNumberBins() {
        // Ceiling division: 2500 records with bins of 1000 give (2500 + 999) / 1000 = 3 bins.
        return (int) ((numberRecords() + binSize - 1) / binSize);
    }

    public String timelineCIRKey(ChannelInfoRecord cir) {
        // Same form as the keys built in binIndexFile and loadBins, so it can look up
        // channelStats.
        return "tl," + cir.getGroup() + "," + cir.name;
    }

    public static String typeFromKey(String key) {
        // "tl,g,c" gives "tl"; a key without a comma is returned whole.
        int comma = key.indexOf(',');
        return comma < 0 ? key : key.substring(0, comma);
    }

    /**
     * Group of a stats key "group,channel".
     */
    public String groupFromKey(String key) {
        // Takes the text before the first comma; a key without a comma makes substring throw
        // StringIndexOutOfBoundsException.
        return key.substring(0, key.indexOf(','));
    }

    public String channelFromKey(String key) {
        // Takes the text after the first comma; a key without a comma is returned whole.
        return key.substring(key.indexOf(',') + 1);
    }

    /**
     * Statistics per channel ("group,channel") of the bins overlapping start..end.
     */
    public synchronized Map<String, StatsProperties> stats(long start, long end) {
        Map<String, StatsProperties> stats = new LinkedHashMap<>();
        for (utils.stats.ChannelRecord record : channelStats.values()) {
            StatsProperties properties = new StatsProperties();
            for (StatsBin bin : record.getBins().getBins(start, end))
                properties.add(bin.getProperties());
            // Result keys drop the "tl," prefix; a channel with no bins in range still gets an
            // entry with nothing added.
            stats.put(record.getGroup() + "," + record.getChannel(), properties);
        }
        return stats;
    }

    /**
     * Builds the cache of the current recording: loads stats/bins.txt, or (when absent or regenerate is
     * set) works it out from the data files and writes it. Does nothing while caching is disabled.
     */
    public synchronized void generateStatsFileFromExistingRecording_Con(boolean regenerate) {
        if (!enabled || recordingDir == null)
            return;
        File binsFile = new File(new File(recordingDir, STATS_DIR), BINS_FILE);
        // A load that fails (wrong field count, bad number, no rows) falls through to a rebuild.
        if (!regenerate && binsFile.isFile() && loadBins(binsFile)) {
            initialised = true;
            return;
        }
        // Cleared so channels from a failed load or an earlier build do not linger.
        channelStats.clear();
        File[] indexFiles = new File(recordingDir).listFiles((dir, name) -> INDEX_FILE.matcher(name).matches());
        // Null when the directory is missing or unreadable, leaving the cache empty and
        // initialised unchanged.
        if (indexFiles == null)
            return;
        // Name order puts data000.dat before data001.dat, fixing channel insertion order.
        Arrays.sort(indexFiles);
        for (File indexFile : indexFiles)
            binIndexFile(indexFile);
        // The cache only counts as initialised once its file was written.
        initialised = saveBins(binsFile);
    }

    private void binIndexFile(File indexFile) {
        RecordingMetaData rmd = new RecordingMetaData(indexFile);
        if (!rmd.read())
            return;
        // With deviceHeaderVersion -1 deviceAverage is taken directly; otherwise the microsecond
        // period is scaled to nanoseconds.
        long dt_nS = rmd.deviceHeaderVersion == -1 ? rmd.deviceAverage : rmd.deviceSamplePeriod_uS * 1000L;
        // Strips ".dat": data001.dat reads its channel files from <recording>/data001.
        String dataName = indexFile.getName().substring(0, indexFile.getName().length() - 4);
        File dataDir = new File(recordingDir, dataName);
        for (int i = 0; i < rmd.channelRecords.size(); i++) {
            ChannelRecord chRecord = rmd.channelRecords.get(i);
            if (chRecord.storageType() != StorageType.DENSE)
                continue;
            // For example channel index 7 of data001 gives "data001_007_"; sorted by name, these
            // parts are read in sequence with record numbers running on across them.
            String prefix = String.format("%s_%03d_", dataName, chRecord.index);
            File[] dataFiles = dataDir.listFiles((dir, name) -> name.startsWith(prefix));
            if (dataFiles == null)
                continue;
            Arrays.sort(dataFiles);
            TimelineDevChannelsStats record = new TimelineDevChannelsStats(chRecord.group, chRecord.name);
            try {
                binDataFiles(dataFiles, new ChannelDataType(chRecord.getDataType()), rmd.firstRecordNumber, dt_nS / 1e9, record.getBins());
            } catch (IOException exception) {
                LOGGER.error("Error reading the data files of channel " + chRecord.name, exception);
                // A channel whose files fail to read is left out entirely, including bins already
                // filled.
                continue;
            }
            // A later index file with the same group and name replaces the earlier channel's
            // record.
            channelStats.put("tl," + chRecord.group + "," + chRecord.name, record);
        }
    }

    private void binDataFiles(File[] dataFiles, ChannelDataType dataType, long firstRecNo, double dt_S, StatsBins bins) throws IOException {
        int size = dataType.dataSizeBytes();
        // A type without a size adds no bins; the channel is still stored, empty.
        if (size <= 0)
            return;
        long recNo = firstRecNo;
        StatsBin bin = null;
        // Room for 8192 records per read.
        ByteBuffer buffer = ByteBuffer.allocate(size * 8192);
        for (File dataFile : dataFiles) {
            try (RandomAccessFile raf = new RandomAccessFile(dataFile, "r"); FileChannel channel = raf.getChannel()) {
                buffer.clear();
                // Loops while reads return data or bytes remain; compact moves a partial record to
                // the front to be finished by the next read.
                while (channel.read(buffer) > 0 || buffer.position() > 0) {
                    buffer.flip();
                    while (buffer.remaining() >= size) {
                        // Opens a new bin once the record number passes the current bin's last
                        // record.
                        if (bin == null || recNo > bin.getLastRecNo()) {
                            // Bins align to multiples of binSize: record 2345 with 1000 opens
                            // 2000..2999, and record -5 opens -1000..-1 because floorMod stays
                            // non-negative.
                            long binStart = recNo - Math.floorMod(recNo, (long) binSize);
                            bin = new StatsBin(binStart, binStart + binSize - 1);
                            bins.add(bin);
                        }
                        bin.addValue(value(buffer, dataType), dt_S);
                        recNo++;
                    }
                    buffer.compact();
                    // At end of file fewer than one record's bytes are dropped, since the next
                    // file starts from a cleared buffer.
                    if (channel.position() >= channel.size() && buffer.position() < size)
                        break;
                }
            }
        }
    }

    /**
     * Decodes one value in the buffer's default big-endian order; each integer or float type's
     * no-value marker becomes the double no-value, while doubles are returned as read.
     */
    private static double value(ByteBuffer buffer, ChannelDataType dataType) {
        double noValue = ChannelDataType.doubleNoValueAvailable();
        if (dataType.isByte()) { byte v = buffer.get(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (dataType.isShort()) { short v = buffer.getShort(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (dataType.isInt()) { int v = buffer.getInt(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (dataType.isLong()) { long v = buffer.getLong(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (dataType.isFloat()) { float v = buffer.getFloat(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        return buffer.getDouble();
    }

    private boolean saveBins(File binsFile) {
        // A failure here shows up as an IOException from the writer, which returns false.
        binsFile.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(binsFile))) {
            // Header row, skipped by loadBins.
            writer.write("group\tchannel\tfirst\tlast\tcount\tmin\tmax\tsum\tsumSqs\tintegral");
            writer.newLine();
            for (utils.stats.ChannelRecord record : channelStats.values()) {
                for (StatsBin bin : record.getBins()) {
                    StatsProperties p = bin.getProperties();
                    // One row per bin with the ten tab-separated fields loadBins expects.
                    writer.write(String.join("\t", record.getGroup(), record.getChannel(), String.valueOf(bin.getFirstRecNo()),
                            String.valueOf(bin.getLastRecNo()), String.valueOf(p.count), String.valueOf(p.min), String.valueOf(p.max),
                            String.valueOf(p.sum), String.valueOf(p.sumSqs), String.valueOf(p.integral)));
                    writer.newLine();
                }
            }
            return true;
        } catch (IOException exception) {
            LOGGER.error("Error writing the statistics cache " + binsFile, exception);
            return false;
        }
    }

    private boolean loadBins(File binsFile) {
        channelStats.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(binsFile))) {
            // Consumes the header; an empty file skips the loop and fails below as having no
            // channels.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t");
                // Any row without exactly ten fields rejects the file so the caller rebuilds.
                if (f.length != 10)
                    return false;
                // Rows of the same group and channel collect into one record, bins in file order.
                utils.stats.ChannelRecord record = channelStats.computeIfAbsent("tl," + f[0] + "," + f[1],
                        key -> new TimelineDevChannelsStats(f[0], f[1]));
                StatsBin bin = new StatsBin(Long.parseLong(f[2]), Long.parseLong(f[3]));
                StatsProperties p = bin.getProperties();
                p.count = Long.parseLong(f[4]);
                p.min = Double.parseDouble(f[5]);
                p.max = Double.parseDouble(f[6]);
                p.sum = Double.parseDouble(f[7]);
                p.sumSqs = Double.parseDouble(f[8]);
                p.integral = Double.parseDouble(f[9]);
                record.getBins().add(bin);
            }
            // A file with only the header counts as a failure.
            return !channelStats.isEmpty();
        } catch (IOException | NumberFormatException exception) {
            LOGGER.error("Error reading the statistics cache " + binsFile, exception);
            channelStats.clear();
            return false;
        }
    }

    /**
     * Notes the record range the cache covers (stats/range.txt).
     */
    public synchronized void saveCacheStatsRangeFile() {
        // Written only after a successful load or build.
        if (recordingDir == null || !initialised)
            return;
        Range range = startEndRecNumbersFromIdxFiles("");
        File rangeFile = new File(new File(recordingDir, STATS_DIR), RANGE_FILE);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(rangeFile))) {
            // Written as "start,end,binSize", e.g. "0,249999,1000".
            writer.write(range.getStart() + "," + range.getEnd() + "," + binSize);
            writer.newLine();
        } catch (IOException exception) {
            LOGGER.error("Error writing " + rangeFile, exception);
        }
    }

    /**
     * Forgets the recording; enabled, live and binSize are kept.
     */
    public synchronized void close() {
        channelStats.clear();
        initialised = false;
        recordingDir = null;
    }

    public synchronized void deleteStatsDirAndFiles() {
        channelStats.clear();
        initialised = false;
        // Deleting the stats directory removes bins.txt, so the next build works from the data
        // files again.
        deleteDir(STATS_DIR);
    }

    public synchronized void deleteTimelineDirAndFiles() {
        deleteDir(TIMELINE_DIR);
    }

    private void deleteDir(String name) {
        if (recordingDir == null)
            return;
        try {
            FileUtils.deleteDirectory(new File(recordingDir, name));
        } catch (IOException exception) {
            LOGGER.error("Error deleting " + name + " of " + recordingDir, exception);
        }
    }
}
