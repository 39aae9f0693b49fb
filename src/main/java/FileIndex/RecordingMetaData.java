/*
 * Loads and saves a group's .dat index and answers questions about the group's data files on disk.
 * The path comes first, through a constructor or setIdxFile, which also derives the index name
 * used to find the data folder and to match data file names. read() then fills every field, using
 * a default for each missing key, and write() stores the same fields back. The copy constructor
 * gives an independent copy of the channel records, timestamp and file name list, which
 * IdxFileReader changes when converting. channel0Files() feeds isSingleDataFile() and
 * splitFileStartEndRecordNumbers(), and both look only at channel 0's files.
 */
package FileIndex;

import Channels.ChannelDataType;

import com.quarch.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The content of a dataGGG.dat index file: the group's header (version, group, sample period, channel
 * records) and the latest index record (record type, counts, first/last record numbers - both inclusive - and
 * the stream data file names, in channel order).
 * <p>
 * Layout: java.util.Properties text (ISO-8859-1 with escapes), one key per field. Channel i is stored under
 * "channel.i.&lt;field&gt;", file name i under "fileName.i". The file is written to a temporary file and moved
 * over the old one, so a reader never sees a half-written index.
 */
public class RecordingMetaData
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordingMetaData.class);
    private static final String COMMENT = "Recording index";

    /**
     * read() uses the same 2 when the key is missing, so an index without a version is treated as
     * version 2.
     */
    public int indexVersion = 2;
    public int groupId = 0;
    public int deviceHeaderVersion = 0;
    public int deviceAverage = 0;
    public int deviceSamplePeriod_uS = 0;
    public int deviceChannelsInfo = 0;
    public int numChannelDescriptors = 0;
    public List<ChannelRecord> channelRecords = new ArrayList<>();
    public long timeStamp_mS = 0;
    public Timestamp timeStamp = new Timestamp(0);
    public boolean complete = true;
    public byte recordType = 1;
    public long numberRecords = 0;
    public long firstRecordNumber = 0;
    /**
     * With firstRecordNumber 0 and both ends inclusive, -1 makes an empty range of 0 records.
     */
    public long lastRecordNumber = -1;
    /**
     * One stream data file name per channel position, stored under "fileName.i".
     */
    public List<String> fileNames = new ArrayList<>();

    /** Full path of the .dat file (in memory only). */
    public String idxFile;
    /** Index name, e.g. "data000" (in memory only). */
    public String fileName;

    public RecordingMetaData()
    {
    }

    public RecordingMetaData(RecordingMetaData other)
    {
        indexVersion = other.indexVersion;
        groupId = other.groupId;
        deviceHeaderVersion = other.deviceHeaderVersion;
        deviceAverage = other.deviceAverage;
        deviceSamplePeriod_uS = other.deviceSamplePeriod_uS;
        deviceChannelsInfo = other.deviceChannelsInfo;
        numChannelDescriptors = other.numChannelDescriptors;
        channelRecords = new ArrayList<>();
        for (ChannelRecord cr : other.channelRecords)
            channelRecords.add(new ChannelRecord(cr));
        timeStamp_mS = other.timeStamp_mS;
        // Timestamp is mutable, so a fresh one keeps the copy from sharing it with the source.
        timeStamp = other.timeStamp == null ? null : new Timestamp(other.timeStamp.getTime());
        complete = other.complete;
        recordType = other.recordType;
        numberRecords = other.numberRecords;
        firstRecordNumber = other.firstRecordNumber;
        lastRecordNumber = other.lastRecordNumber;
        // A new list, so adding or replacing names in the copy leaves the source's list unchanged.
        fileNames = new ArrayList<>(other.fileNames);
        idxFile = other.idxFile;
        fileName = other.fileName;
    }

    public RecordingMetaData(File idxFile)
    {
        setIdxFile(idxFile.getPath());
    }

    public RecordingMetaData(String idxFile)
    {
        setIdxFile(idxFile);
    }

    public void setIdxFile(String idxFile)
    {
        this.idxFile = idxFile;
        // Strips only the last extension: "/rec/data000.dat" gives "data000". A name whose only
        // dot is the first character, such as ".dat", or with no dot at all is kept whole, because
        // the dot must be past position 0.
        String name = new File(idxFile).getName();
        int dot = name.lastIndexOf('.');
        fileName = dot > 0 ? name.substring(0, dot) : name;
    }

    //==========================================================================================
    public boolean read()
    {
        // Without a path there is nothing to open; returns false without logging.
        if (idxFile == null)
            return false;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(idxFile)))
        {
            p.load(in);
            // A missing key falls back to the same default a fresh object has, but a present key
            // with non-numeric text throws NumberFormatException, ending the read with false;
            // fields assigned before that point keep their new values.
            indexVersion = Integer.parseInt(p.getProperty("indexVersion", "2").trim());
            groupId = Integer.parseInt(p.getProperty("groupId", "0").trim());
            deviceHeaderVersion = Integer.parseInt(p.getProperty("deviceHeaderVersion", "0").trim());
            deviceAverage = Integer.parseInt(p.getProperty("deviceAverage", "0").trim());
            deviceSamplePeriod_uS = Integer.parseInt(p.getProperty("deviceSamplePeriod_uS", "0").trim());
            deviceChannelsInfo = Integer.parseInt(p.getProperty("deviceChannelsInfo", "0").trim());
            numChannelDescriptors = Integer.parseInt(p.getProperty("numChannelDescriptors", "0").trim());
            channelRecords = new ArrayList<>();
            // Channels are read from 0 upward and stop at the first number with no name key, so
            // with channel.0 and channel.2 but no channel.1 only channel 0 is loaded.
            for (int i = 0; p.getProperty("channel." + i + ".name") != null; i++)
            {
                String k = "channel." + i + ".";
                // A missing dataType defaults to the double type string, the type IdxFileReader
                // gives every version 1 channel; a missing storageType stays empty text.
                channelRecords.add(new ChannelRecord(
                        Integer.parseInt(p.getProperty(k + "index", String.valueOf(i)).trim()),
                        p.getProperty(k + "group", ""),
                        p.getProperty(k + "name", ""),
                        p.getProperty(k + "units", ""),
                        p.getProperty(k + "usePrefix", "true"),
                        p.getProperty(k + "maxValue", "0"),
                        p.getProperty(k + "dataType", ChannelDataType.makeDouble().dataTypeString()),
                        p.getProperty(k + "storageType", "")));
            }
            timeStamp_mS = Long.parseLong(p.getProperty("timeStamp_mS", "0").trim());
            // Rebuilt from timeStamp_mS, so both fields agree after a read.
            timeStamp = new Timestamp(timeStamp_mS);
            complete = Boolean.parseBoolean(p.getProperty("complete", "true").trim());
            recordType = Byte.parseByte(p.getProperty("recordType", "1").trim());
            numberRecords = Long.parseLong(p.getProperty("numberRecords", "0").trim());
            firstRecordNumber = Long.parseLong(p.getProperty("firstRecordNumber", "0").trim());
            lastRecordNumber = Long.parseLong(p.getProperty("lastRecordNumber", "-1").trim());
            fileNames = new ArrayList<>();
            // Same rule as the channels: names stop at the first missing number.
            for (int i = 0; p.getProperty("fileName." + i) != null; i++)
                fileNames.add(p.getProperty("fileName." + i));
            return true;
        }
        catch (IOException | NumberFormatException e)
        {
            LOGGER.error("Failed to read index file {}", idxFile, e);
            return false;
        }
    }

    //==========================================================================================
    public synchronized boolean write()
    {
        // Without a path there is nowhere to write; returns false without logging.
        if (idxFile == null)
            return false;
        // a sorted map keeps the written file in a stable, readable order
        TreeMap<String, String> values = new TreeMap<>();
        values.put("indexVersion", String.valueOf(indexVersion));
        values.put("groupId", String.valueOf(groupId));
        values.put("deviceHeaderVersion", String.valueOf(deviceHeaderVersion));
        values.put("deviceAverage", String.valueOf(deviceAverage));
        values.put("deviceSamplePeriod_uS", String.valueOf(deviceSamplePeriod_uS));
        values.put("deviceChannelsInfo", String.valueOf(deviceChannelsInfo));
        values.put("numChannelDescriptors", String.valueOf(numChannelDescriptors));
        // Keys use the list position i, while the index field is written separately, so read()
        // restores the list in the same order.
        for (int i = 0; i < channelRecords.size(); i++)
        {
            ChannelRecord cr = channelRecords.get(i);
            String k = "channel." + i + ".";
            values.put(k + "index", String.valueOf(cr.index));
            // Properties, like any Hashtable, rejects null values, so null fields are written as
            // empty text to keep putAll from throwing.
            values.put(k + "group", nonNull(cr.group));
            values.put(k + "name", nonNull(cr.name));
            values.put(k + "units", nonNull(cr.units));
            values.put(k + "usePrefix", nonNull(cr.usePrefix));
            values.put(k + "maxValue", nonNull(cr.maxValue));
            values.put(k + "dataType", nonNull(cr.getDataType()));
            values.put(k + "storageType", nonNull(cr.getStorageType()));
        }
        values.put("timeStamp_mS", String.valueOf(timeStamp_mS));
        values.put("complete", String.valueOf(complete));
        values.put("recordType", String.valueOf(recordType));
        values.put("numberRecords", String.valueOf(numberRecords));
        values.put("firstRecordNumber", String.valueOf(firstRecordNumber));
        values.put("lastRecordNumber", String.valueOf(lastRecordNumber));
        // A null file name list is written as no file names at all.
        if (fileNames != null)
            for (int i = 0; i < fileNames.size(); i++)
                values.put("fileName." + i, nonNull(fileNames.get(i)));

        Path target = Path.of(idxFile);
        try
        {
            // toAbsolutePath gives a bare relative name a parent folder; the temporary file sits
            // next to the target so the move stays in one file system.
            Path dir = target.toAbsolutePath().getParent();
            // The temporary name starts with the index file name and ends with ".tmp".
            Path tmp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp))
            {
                // The order is string order, not numeric: "channel.10.index" is written before
                // "channel.2.index". read() looks keys up by name, so the order does not matter
                // when loading.
                Properties p = new Properties()
                {
                    @Override
                    public java.util.Set<java.util.Map.Entry<Object, Object>> entrySet()
                    {
                        // Properties.store writes in entrySet order: keep it sorted
                        java.util.Set<java.util.Map.Entry<Object, Object>> sorted = new java.util.LinkedHashSet<>();
                        values.forEach((k, v) -> sorted.add(java.util.Map.entry(k, v)));
                        return sorted;
                    }
                };
                p.putAll(values);
                p.store(out, COMMENT);
            }
            // If writing the temporary file or the atomic move fails, the IOException is logged,
            // false is returned, and the old index file is left as it was.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to write index file {}", idxFile, e);
            return false;
        }
    }

    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    //==========================================================================================
    private File dataDir(File recDir)
    {
        // For example recDir/data000 for the index data000.
        return new File(recDir, fileName);
    }

    /**
     * File numbers (the last "_NNNNNNNNN" part) of the first channel's data files in the index's data folder,
     * sorted ascending.
     */
    private TreeMap<Long, File> channel0Files(File recDir)
    {
        TreeMap<Long, File> retVal = new TreeMap<>();
        // For index data000 the prefix is "data000_000_", so only channel 0's files are found;
        // "data000_000_000000003" gives file number 3, and a name whose remainder is not a number
        // is skipped.
        String prefix = fileName + "_000_";
        File[] files = dataDir(recDir).listFiles((d, n) -> n.startsWith(prefix));
        // listFiles returns null when the folder is missing or is not a directory; an empty map is
        // returned then.
        if (files == null)
            return retVal;
        for (File f : files)
        {
            try
            {
                retVal.put(Long.parseLong(f.getName().substring(prefix.length())), f);
            }
            catch (NumberFormatException e)
            {
                // not a data file
            }
        }
        return retVal;
    }

    /**
     * True when the index's data folder holds no more than one file per channel (file number 0).
     */
    public boolean isSingleDataFile(File recDir)
    {
        // A folder with no channel 0 files at all also counts as a single data file.
        return channel0Files(recDir).size() <= 1;
    }

    /**
     * The inclusive record range held by each split data file, in file order. The last file ends at
     * lastRecordNumber; each earlier file ends where the next begins.
     */
    public List<Range> splitFileStartEndRecordNumbers(File recDir)
    {
        TreeMap<Long, File> files = channel0Files(recDir);
        // Record size comes from channel 0's data type; 8 bytes is used when there are no channels
        // or the size is not positive.
        int size = channelRecords.isEmpty() ? 8 : new ChannelDataType(channelRecords.getFirst().getDataType()).dataSizeBytes();
        if (size <= 0)
            size = 8;
        List<Long> counts = new ArrayList<>();
        for (File f : files.values())
            counts.add(f.length() / size);
        List<Range> retVal = new ArrayList<>();
        // Walks back from the last file. With lastRecordNumber 999 and files of 600 and 400
        // records, the last file gets 600..999, end becomes 599, and the first file gets 0..599.
        long end = lastRecordNumber;
        for (int i = counts.size() - 1; i >= 0; i--)
        {
            long start = end - counts.get(i) + 1;
            retVal.addFirst(new Range(start, end));
            end = start - 1;
        }
        // With no data files found the whole index range firstRecordNumber..lastRecordNumber is
        // returned as one entry.
        if (retVal.isEmpty())
            retVal.add(new Range(firstRecordNumber, lastRecordNumber));
        return retVal;
    }

    /**
     * The channel record of a data file "dataGGG_CCC_NNNNNNNNN" of this index, by its channel number CCC;
     * null for a file of another index or an unknown channel.
     */
    public ChannelRecord dataFileNameToChannelRecord(String dataFileName)
    {
        // For "data000_002_000000001" the parts are "data000", "002" and "000000001"; the first
        // part must equal this index's name and the second parses to channel 2, leading zeros and
        // all.
        String[] parts = dataFileName.split("_");
        if (parts.length < 3 || !parts[0].equals(fileName))
            return null;
        int channelIndex;
        try
        {
            channelIndex = Integer.parseInt(parts[1]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // Matches on the index field, not the list position; the first matching record wins.
        for (ChannelRecord cr : channelRecords)
            if (cr.index == channelIndex)
                return cr;
        return null;
    }
}
