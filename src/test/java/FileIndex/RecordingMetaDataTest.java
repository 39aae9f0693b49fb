/*
 * Writes a dataGGG.dat index through RecordingMetaData and reads it back into a new instance built
 * from the file alone. It then checks how the same metadata resolves data file names against the
 * data folder. sample() builds the metadata both tests start from: two channels, records 100 to
 * 129, and one data file name per channel, all inside the JUnit temp folder. The second test
 * writes data files by hand, so the byte size of each split file sets how many records it holds.
 */
package FileIndex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.StorageType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dataGGG.dat index layout: what RecordingMetaData writes, it reads back, and the data folder beside it
 * gives the record ranges of split data files.
 */
class RecordingMetaDataTest
{
    /**
     * JUnit gives each test a fresh empty folder, so index and data files written by one test
     * never reach the other.
     */
    @TempDir
    Path dir;

    /**
     * Builds metadata for a 30-record recording. lastRecordNumber 129 is firstRecordNumber 100
     * plus numberRecords 30 minus one, the inclusive end that the range checks rely on. Channel 0
     * is a sparse byte channel and channel 1 a dense int channel. fileNames lists one file per
     * channel, in channel order.
     */
    private RecordingMetaData sample()
    {
        RecordingMetaData rmd = new RecordingMetaData();
        // The index path ends in data101.dat, and the read-back expects fileName "data101". That
        // name also matches the data folder and data file names used later.
        rmd.setIdxFile(dir.resolve("data101.dat").toString());
        rmd.groupId = 1;
        rmd.deviceHeaderVersion = -1;
        rmd.deviceAverage = 1_024_000;
        rmd.deviceSamplePeriod_uS = 1024;
        rmd.deviceChannelsInfo = 1;
        rmd.numChannelDescriptors = 2;
        rmd.channelRecords = List.of(
                new ChannelRecord(0, "Digital", "PERST, #1=on", "Logic", "false", "1", "byte", StorageType.SPARSE.getType()),
                new ChannelRecord(1, "Current", "3.3V", "µA", "true", "3000000", "int", StorageType.DENSE.getType()));
        rmd.timeStamp_mS = 1_700_000_000_123L;
        // The Timestamp comes from the same millisecond value, so the read-back check of
        // timeStamp.getTime() compares against 1_700_000_000_123.
        rmd.timeStamp = new Timestamp(rmd.timeStamp_mS);
        rmd.recordType = StreamFileIndexType.BUFFER.code();
        rmd.numberRecords = 30;
        rmd.firstRecordNumber = 100;
        rmd.lastRecordNumber = 129;
        rmd.fileNames = List.of("data101_000_000000000", "data101_001_000000000");
        return rmd;
    }

    @Test
    void indexWrittenIsReadBackFieldForField() throws Exception
    {
        // write() must report success first; otherwise the read-back below would check a file that
        // was never written.
        assertTrue(sample().write());

        // A new instance reads the file, so every value asserted below comes from the bytes
        // written and not from the sample object.
        RecordingMetaData read = new RecordingMetaData(dir.resolve("data101.dat").toFile());
        assertTrue(read.read());
        assertEquals("data101", read.fileName);
        assertEquals(1, read.groupId);
        assertEquals(-1, read.deviceHeaderVersion);
        assertEquals(1_024_000, read.deviceAverage);
        assertEquals(1024, read.deviceSamplePeriod_uS);
        assertEquals(1, read.deviceChannelsInfo);
        assertEquals(2, read.numChannelDescriptors);
        assertEquals(1_700_000_000_123L, read.timeStamp.getTime());
        assertEquals(StreamFileIndexType.BUFFER, StreamFileIndexType.fromCode(read.recordType));
        assertEquals(30, read.numberRecords);
        assertEquals(100, read.firstRecordNumber);
        assertEquals(129, read.lastRecordNumber);
        assertEquals(List.of("data101_000_000000000", "data101_001_000000000"), read.fileNames);

        ChannelRecord perst = read.channelRecords.get(0);
        assertEquals("PERST, #1=on", perst.name);
        assertEquals("Digital", perst.group);
        assertTrue(perst.isDigital());
        // The "byte" and "int" strings written in the channel records come back as DataType
        // values, and the storage type comes back from its stored code.
        assertEquals(DataType.BYTE, perst.dataType());
        assertEquals(StorageType.SPARSE, perst.storageType());
        ChannelRecord current = read.channelRecords.get(1);
        assertEquals("µA", current.units);
        // The maximum was written as the text "3000000"; maxValueAsLong parses it back to a
        // number.
        assertEquals(3_000_000L, current.maxValueAsLong());
        assertEquals(DataType.INT, current.dataType());

        // the index record built from it: inclusive first..last, one file per channel
        IndexFileRecord_V1 record = new IndexFileRecord_V1(read, 2);
        // The record keeps the inclusive range, so 129 - 100 + 1 = 30 records.
        assertEquals(100, record.getFirstRecNo());
        assertEquals(129, record.getLastRecNo());
        assertEquals(30, record.getNRecords());
        // File names keep their order, so index 1 is the file of channel 1.
        assertEquals("data101_001_000000000", record.getFileNameStrs()[1]);
    }

    @Test
    void dataFilesMapToTheirChannelsAndSplitFilesToConsecutiveRanges() throws Exception
    {
        RecordingMetaData rmd = sample();
        File data = dir.resolve("data101").toFile();
        // The data folder sits beside the index and takes its name, data101.
        assertTrue(data.mkdirs());
        // channel 0 holds one byte per record: 10 records in file 0, then 20 in file 1
        Files.write(new File(data, "data101_000_000000000").toPath(), new byte[10]);
        // With only the 000000000 file for channel 0, the recording counts as a single data file.
        assertTrue(rmd.isSingleDataFile(dir.toFile()));
        Files.write(new File(data, "data101_000_000000001").toPath(), new byte[20]);
        // A second channel 0 file with the next suffix makes the recording split.
        assertFalse(rmd.isSingleDataFile(dir.toFile()));

        // Ranges come from the byte sizes of the channel 0 files at one byte per record. The 10
        // bytes give 100..109, and the next 20 bytes give 110..129, ending on lastRecordNumber.
        List<Range> ranges = rmd.splitFileStartEndRecordNumbers(dir.toFile());
        assertEquals(2, ranges.size());
        assertEquals(100, ranges.get(0).getStart());
        assertEquals(109, ranges.get(0).getEnd());
        assertEquals(110, ranges.get(1).getStart());
        assertEquals(129, ranges.get(1).getEnd());

        // The middle part of the name, 001, selects channel 1 (3.3V), whatever the split suffix.
        assertEquals("3.3V", rmd.dataFileNameToChannelRecord("data101_001_000000001").name);
        // The channel part 001 exists, but the data000 prefix does not match this recording, so no
        // channel is found and the result is null.
        assertNull(rmd.dataFileNameToChannelRecord("data000_001_000000000"));
    }
}
