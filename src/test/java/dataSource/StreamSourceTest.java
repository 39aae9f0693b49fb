/*
 * Drives StreamSource end to end against a QisStandIn server reached through the program's
 * QISIOServer. One persistent recording, rec1, is made once before all tests, and the group 0
 * channel 0 values it delivers are kept in delivered. Each test then reads, saves or reopens rec1,
 * or makes a short recording of its own under the same temporary root. Reads go through
 * StreamSourceView.readData with a ReadRequestBlock whose reply comes back on a queue, and saves
 * go through saveRangeAs with one SaveDataStruct per file group. Several tests change global state
 * (Globals.chartWindowClass, the data storage version, the loop recording manager) and set it
 * back.
 */
package dataSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import FileIndex.RecordingMetaData;

import IO.QISIOServer;

import application.ChartWindowController;
import application.ChartWindowInterface;
import application.Globals;
import application.QPSFile;
import application.QPSStateChange;
import application.qpsMainController;
import application.qpsMainData;

import deviceUI.ChartMode;
import deviceUI.DeviceConfigurationArchive;

import deviceUIControllerInterface.DeviceInfoBase;
import deviceUIControllerInterface.DeviceUIController;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fx;
import testsupport.QisStandIn;

import archive.Archive;

import FileIO.StreamInFile;

import sparseData.SparseDataInFile;

import device.virtualDevice.VirtualDevice;

/**
 * The recording jobs through StreamSource as the chart window joins them: a live stream from the instrument
 * server stand-in is written to a new recording folder, read back at any zoom, saved as a range, loop
 * recorded, and deleted on close.
 */
class StreamSourceTest
{
    /**
     * Device address used by the VirtualDevice and by every recording the tests make.
     */
    private static final String DEVICE = "USB::QTL1999-02-001";

    /**
     * The root is static so that the recording made in recordOnce stays on disk for every test;
     * each further recording and saved copy is a folder under it.
     */
    @TempDir
    static Path root;

    /**
     * Started once in recordOnce and closed in stop after qisIO.
     */
    private static QisStandIn qis;
    /**
     * The program's shared QISIOServer, connected to qis in recordOnce.
     */
    private static QISIOServer qisIO;
    /** Group 0 channel 0 (12V voltage) values as the stream delivered them, in order. */
    private static final List<Double> delivered = Collections.synchronizedList(new ArrayList<>());
    /**
     * The 400 ms persistent recording rec1 that most tests read from; it is shut down in stop.
     */
    private static StreamSource recording;

    @BeforeAll
    static void recordOnce() throws Exception
    {
        // the server's poll thread calls into JavaFX, as in the program, where the toolkit runs first
        Fx.start();
        // qisIO is connected to the server, and its connection opened, before any recording is
        // started on its connection block.
        qis = QisStandIn.start();
        qisIO = qpsMainData.qisIO;
        qisIO.connect(qis.getConnectionString());
        qisIO.getConnectionBlock().getConnection().connect();
        // The chart window and main controller are built on the FX thread. The chart window's
        // private virtualDevice is set by reflection, and both objects are put in Globals.
        Fx.run(() -> {
            try
            {
                VirtualDevice device = new VirtualDevice(DEVICE, new DeviceUIController(qisIO), root.toString(), null, ChartMode.LiveIdle);
                ChartWindowController chartWindowController = new ChartWindowController();
                Field deviceField = ChartWindowController.class.getDeclaredField("virtualDevice");
                deviceField.setAccessible(true);
                deviceField.set(chartWindowController, device);
                Globals.chartWindowClass = chartWindowController;
                qpsMainController main = new qpsMainController();
                main.createDevice(device);
                main.setArchiveConfig(new DeviceConfigurationArchive(null, null));
                Globals.qpsMainController = main;
            }
            catch (ReflectiveOperationException e)
            {
                // Reflection failures are rethrown unchecked, so that recordOnce fails.
                throw new IllegalStateException(e);
            }
        });
        // Records for 400 ms, collecting the group 0 channel 0 values into delivered.
        recording = record("rec1", StreamRecordModes.PERSISTENTSTREAM, 400, delivered);
    }

    @AfterAll
    static void stop()
    {
        // recording stays null if recordOnce failed before it was assigned.
        if (recording != null)
            recording.shutdown();
        qisIO.close();
        qis.close();
    }

    /**
     * Makes a recording named name under root in the given mode and returns the stopped source,
     * collecting group 0 channel 0 values into values on the way. The steps are: start the stream,
     * wait for RUNNING, let it run for millis, send the stop command, set
     * terminate_StreamStateMachineTask, then wait for STOPPED.
     */
    private static StreamSource record(String name, StreamRecordModes mode, long millis, List<Double> values) throws Exception
    {
        StreamSource source = new StreamSource(new DeviceInfoBase(DEVICE, "PAM"), new DeviceChannels(),
                                               qisIO.getConnectionBlock(), DEVICE, mode);
        // Each delivered buffer adds only its first getValidDataElementLen values, and buffers
        // without data add nothing.
        source.setDataAvailableEvent(groupList -> {
            SourceDataBuffer_double sdb = (SourceDataBuffer_double) groupList.getOuterGroupBufferList()[0].getSourceDataBuffer(0);
            if (sdb.getData() != null)
                for (int i = 0; i < sdb.getValidDataElementLen(); i++)
                    values.add(sdb.getData()[i]);
        });
        assertTrue(source.initiateStream(root.toString(), name, new DeviceChannels(), mode, null));
        awaitState(source, StreamStates.RUNNING);
        Thread.sleep(millis);
        assertTrue(source.cmdStopStream());
        source.terminate_StreamStateMachineTask = true;
        awaitState(source, StreamStates.STOPPED);
        return source;
    }

    /**
     * Polls the state every 20 ms for up to 10 s; if the wait runs out, the closing assert reports
     * the state that was reached.
     */
    private static void awaitState(StreamSource source, StreamStates state) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10_000;
        while (source.getStreamStateProperty().get() != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(state, source.getStreamStateProperty().get());
    }

    /**
     * Decodes a data file as big-endian 32-bit ints, one per record, widened to double; a trailing
     * partial value is ignored.
     */
    private static double[] fileValues(File dataFile) throws Exception
    {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(dataFile.toPath()));
        double[] retVal = new double[bytes.remaining() / 4];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = bytes.getInt();
        return retVal;
    }

    /** Reads records start..end of every channel at a zoom through a view, as the chart does. */
    private static GroupedSourceDataBufferLists read(StreamSource source, int points, double zoom, long start, long end) throws Exception
    {
        StreamSourceView view = source.createView(0);
        LinkedBlockingQueue<GroupedSourceDataBufferLists> reply = new LinkedBlockingQueue<>();
        DeviceChannels channels = source.getDeviceChannels();
        view.readData(new ReadRequestBlock(reply, points, zoom, channels, start, end,
                                           BufferDataStats.makeArrayBufferDataStatsFull(channels.size()), -1, -1, null));
        // Waits up to 10 s for the reply and shuts the view down, without deleting files, before
        // checking the result, so a timeout still leaves no view open.
        GroupedSourceDataBufferLists result = reply.poll(10, TimeUnit.SECONDS);
        view.shutdownNoDelete();
        assertNotNull(result);
        return result;
    }

    /** Saves the analogue group's range and the digital group's range of the view into target. */
    private static SaveDataStructList saveRange(StreamSourceView view, SourceDetails analogue, SourceDetails digital, File target, String name)
    {
        SaveDataStructList list = new SaveDataStructList();
        // Adds one entry per indexed file set of the view: set 0 takes the analogue range, and
        // every later set takes the digital range.
        for (int g = 0; g < view.roFileSource.fileSet.indexedFileSets.size(); g++)
            list.addSaveDataStruct(new SaveDataStruct(g == 0 ? analogue : digital, target, name, null));
        view.saveRangeAs(list);
        return list;
    }

    @Test
    void liveStreamIsRecordedToANewFolderWithConsistentIndexes() throws Exception
    {
        File dir = new File(recording.getLiveFileBasePath());
        assertEquals(new File(root.toFile(), "rec1").getCanonicalFile(), dir.getCanonicalFile());
        assertTrue(new File(dir, "rec1.qps").isFile());
        RecordingMetaData data000 = new RecordingMetaData(new File(dir, "data000.dat"));
        RecordingMetaData data101 = new RecordingMetaData(new File(dir, "data101.dat"));
        assertTrue(data000.read());
        assertTrue(data101.read());
        // rec1 has two groups: data101 is group 1's index, with 2 channels against group 0's 6.
        assertEquals(1, data101.groupId);
        assertEquals(6, data000.channelRecords.size());
        assertEquals(2, data101.channelRecords.size());
        assertTrue(data101.fileNames.getFirst().startsWith("data101_"));

        // The first channel file of group 0 holds exactly the values delivered to the listener, in
        // order and one per record, and the index's record range agrees with its count.
        double[] file = fileValues(new File(dir, "data000/" + data000.fileNames.getFirst()));
        assertEquals(delivered.size(), file.length);
        assertEquals(file.length, data000.numberRecords);
        assertEquals(data000.firstRecordNumber + data000.numberRecords - 1, data000.lastRecordNumber);
        assertArrayEquals(delivered.stream().mapToDouble(Double::doubleValue).toArray(), file);
    }

    @Test
    void recordingOpensAsArchiveAndReadsAnyRangeAtAnyZoom() throws Exception
    {
        StreamSource archive = new StreamSource(null, recording.getLiveFileBasePath());
        try
        {
            assertTrue(archive.isValid());
            // All 8 channels of both groups are present when the recording is opened from disk.
            assertEquals(8, archive.getDeviceChannels().size());
            double[] expected = delivered.stream().mapToDouble(Double::doubleValue).toArray();

            // full rate: records 10..29 of the 12V voltage
            GroupedSourceDataBufferLists raw = read(archive, 20, 1, 10, 29);
            SourceDataBuffer_double v12 = (SourceDataBuffer_double) raw.get(0).getSourceDataBuffer(0);
            // At zoom 1 the buffer starts at the requested record and holds the raw values.
            assertEquals(10, v12.getStartRecNumber());
            for (int i = 0; i < 20; i++)
                assertEquals(expected[10 + i], v12.getData()[i]);
            // the digital group (sparse storage) over the same time, at its quarter rate
            SourceDataBuffer_double perst = (SourceDataBuffer_double) raw.get(1).getSourceDataBuffer(0);
            // Records 10..29 span 20 analogue records, so the quarter-rate digital group gets at
            // least 5 values, each a logic 0 or 1.
            assertTrue(perst.getValidDataElementLen() >= 5);
            for (int i = 0; i < perst.getValidDataElementLen(); i++)
                assertTrue(perst.getData()[i] == 0 || perst.getData()[i] == 1);

            // whole recording in 8 points: each point's stripe holds its records' min and max
            GroupedSourceDataBufferLists zoomed = read(archive, 8, -1, 0, -1);
            SourceDataBuffer_double stripes = (SourceDataBuffer_double) zoomed.get(0).getSourceDataBuffer(0);
            BufferDataStatsFull stats = (BufferDataStatsFull) stripes.bufferDataStats;
            double min = java.util.Arrays.stream(expected).min().orElseThrow();
            double max = java.util.Arrays.stream(expected).max().orElseThrow();
            // The stats match the extremes of all delivered values, not just those of the 8
            // points.
            assertEquals(min, stats.getMeasuredDataMin());
            assertEquals(max, stats.getMeasuredDataMax());
            assertTrue(stripes.getValidDataElementLen() > 0);
            for (int i = 0; i < stripes.getValidDataElementLen(); i++)
                assertTrue(stripes.getData()[i] >= min && stripes.getData()[i] <= max);
        }
        finally
        {
            archive.shutdown();
        }
    }

    @Test
    void rangeIsSavedAsANewRecordingWithoutTouchingTheSource() throws Exception
    {
        File srcDir = new File(recording.getLiveFileBasePath());
        // A copy of the source index, compared after the save to show that the source index was
        // not rewritten.
        byte[] srcIndex = Files.readAllBytes(new File(srcDir, "data000.dat").toPath());
        File target = new File(root.toFile(), "part");
        assertTrue(target.mkdirs());
        StreamSourceView view = recording.createView(0);
        // the digital group runs at a quarter of the analogue rate
        SaveDataStructList list = saveRange(view, new SourceDetails(5, 24, 0, 0), new SourceDetails(1, 6, 0, 0), target, "part.qps");
        // The save must report complete before its files are checked.
        assertTrue(list.getComplete());

        assertArrayEquals(srcIndex, Files.readAllBytes(new File(srcDir, "data000.dat").toPath()));
        RecordingMetaData saved = new RecordingMetaData(new File(target, "data000.dat"));
        assertTrue(saved.read());
        // Records 5..24 keep their numbers in the copy: first 5, last 24, 20 records, holding
        // delivered[5..24].
        assertEquals(5, saved.firstRecordNumber);
        assertEquals(24, saved.lastRecordNumber);
        assertEquals(20, saved.numberRecords);
        double[] copied = fileValues(new File(target, "data000/" + saved.fileNames.getFirst()));
        assertEquals(20, copied.length);
        for (int i = 0; i < 20; i++)
            assertEquals(delivered.get(5 + i), copied[i]);
        // The saved .qps marks the copy with State PERSIST.
        assertEquals("PERSIST", QPSFile.read(new File(target, "part.qps")).get("State"));

        // the saved recording opens and reads its own range back, the sparsely stored digital channel too
        StreamSource source = new StreamSource(null, srcDir.getPath());
        StreamSource part = new StreamSource(null, target.getPath());
        try
        {
            GroupedSourceDataBufferLists partRead = read(part, 20, 1, 5, 24);
            SourceDataBuffer_double v12 = (SourceDataBuffer_double) partRead.get(0).getSourceDataBuffer(0);
            assertEquals(delivered.get(5), v12.getData()[0]);
            assertEquals(delivered.get(24), v12.getData()[19]);
            // Digital buffer 1 of the saved range matches the source's over the same records: 6
            // values, records 1..6 at the quarter rate.
            SourceDataBuffer_double perst = (SourceDataBuffer_double) partRead.get(1).getSourceDataBuffer(1);
            SourceDataBuffer_double sourcePerst = (SourceDataBuffer_double) read(source, 20, 1, 5, 24).get(1).getSourceDataBuffer(1);
            assertEquals(6, perst.getValidDataElementLen());
            for (int i = 0; i < 6; i++)
                assertEquals(sourcePerst.getData()[i], perst.getData()[i]);
        }
        finally
        {
            part.shutdown();
            source.shutdown();
        }
    }

    @Test
    void rangeIsSavedIntoAFolderThatAlreadyHoldsItsDataFolder() throws Exception
    {
        File target = new File(root.toFile(), "again");
        // A data000 folder already exists in the target before the save.
        assertTrue(new File(target, "data000").mkdirs());
        StreamSourceView view = recording.createView(0);
        saveRange(view, new SourceDetails(5, 24, 0, 0), new SourceDetails(1, 6, 0, 0), target, "again.qps");

        RecordingMetaData saved = new RecordingMetaData(new File(target, "data000.dat"));
        assertTrue(saved.read());
        double[] copied = fileValues(new File(target, "data000/" + saved.fileNames.getFirst()));
        // The save still writes all 20 records, starting from record 5.
        assertEquals(20, copied.length);
        assertEquals(delivered.get(5), copied[0]);
    }

    @Test
    void eachChannelReadsItsOwnFileWhenAnEarlierFileIsMissing() throws Exception
    {
        // This test makes a 150 ms recording of its own, because it deletes a channel file below.
        String dir = record("missing", StreamRecordModes.PERSISTENTSTREAM, 150, new ArrayList<>()).getLiveFileBasePath();
        RecordingMetaData data000 = new RecordingMetaData(new File(dir, "data000.dat"));
        assertTrue(data000.read());
        // Channel 1's values are read before channel 0's file is deleted.
        double[] current = fileValues(new File(dir, "data000/" + data000.fileNames.get(1)));
        assertTrue(new File(dir, "data000/" + data000.fileNames.get(0)).delete());
        StreamSource archive = new StreamSource(null, dir);
        try
        {
            // With channel 0's file gone, channel 1 of group 0 still reads the first 10 values of
            // its own file.
            SourceDataBuffer_double read = (SourceDataBuffer_double) read(archive, 10, 1, 0, 9).get(0).getSourceDataBuffer(1);
            for (int i = 0; i < 10; i++)
                assertEquals(current[i], read.getData()[i]);
        }
        finally
        {
            archive.shutdown();
        }

        // a file read through the cache is read on from where the last read ended
        StreamInFile file = new StreamInFile(dir + File.separator + "data000" + File.separator, data000.fileNames.get(1));
        file.open();
        file.setCacheMode("cacheTest", true);
        ByteBuffer bytes = ByteBuffer.allocate(4);
        // Each read fills the cleared 4-byte buffer with the next value, giving records 0, 1 and 2
        // in turn.
        for (int i = 0; i < 3; i++)
        {
            bytes.clear();
            assertEquals(4, file.read(bytes));
            assertEquals(current[i], bytes.getInt());
        }
        file.closeRO();
    }

    @Test
    void openingAnotherRecordingByItsFileIsAChangeOfRecording() throws Exception
    {
        // A second recording gives another folder to switch to.
        String other = record("other", StreamRecordModes.PERSISTENTSTREAM, 100, new ArrayList<>()).getLiveFileBasePath();
        ChartWindowInterface chartWindow = Globals.chartWindowClass;
        // chartWindowClass is cleared during the selections and put back in finally.
        Globals.chartWindowClass = null;
        try
        {
            assertNotNull(Archive.selectArchive(QPSFile.qpsFile(other).getPath(), true));
            assertNotNull(Archive.selectArchive(QPSFile.qpsFile(recording.getLiveFileBasePath()).getPath(), true));
            // Selecting rec1's .qps after other's leaves the global state change at
            // CHANGING_ARCHIVE.
            assertEquals(QPSStateChange.CHANGING_ARCHIVE, Globals.qpsStateChange);
        }
        finally
        {
            Globals.chartWindowClass = chartWindow;
        }
    }

    @Test
    void loggedChannelValuesSurviveReopeningAndRangeSave() throws Exception
    {
        String dir = record("logged", StreamRecordModes.PERSISTENTSTREAM, 150, new ArrayList<>()).getLiveFileBasePath();
        StreamSource archive = new StreamSource(null, dir);
        // Logged times are whole multiples of the sample period, so record n sits at n * period
        // nS.
        long period = archive.getSamplePeriod_nS();
        assertTrue(archive.createSparseChannel("Temp", "Env", "C", "no"));
        ChannelInfoRecord temp = archive.channelInfoRecord("Env", "Temp");
        assertTrue(archive.logValueAt_nS(temp, 10 * period, 1.0));
        assertTrue(archive.logValueAt_nS(temp, 20 * period, 2.0));
        // A second value at record 10 replaces the first one: 5.0 rather than 1.0.
        assertTrue(archive.logValueAt_nS(temp, 10 * period, 5.0));
        // The archive is shut down before the recording is opened again from disk.
        archive.shutdown();

        // reopened: the later value logged at record 10 holds, linear between logged records
        StreamSource reopened = new StreamSource(null, dir);
        File target = new File(root.toFile(), "loggedPart");
        try
        {
            // The new channel is buffer 6 of group 0, after the 6 recorded ones; 11 points cover
            // records 10..20.
            SourceDataBuffer_double values = (SourceDataBuffer_double) read(reopened, 11, 1, 10, 20).get(0).getSourceDataBuffer(6);
            assertEquals(5.0, values.getData()[0]);
            // The value is linear between 5.0 at record 10 and 2.0 at record 20: 5.0 + (2.0 - 5.0)
            // * 5 / 10 = 3.5 at record 15.
            assertEquals(3.5, values.getData()[5], 1e-9);
            assertEquals(2.0, values.getData()[10]);

            assertTrue(target.mkdirs());
            StreamSourceView view = reopened.createView(0);
            // Saves records 15..24, with the digital group covering 4..6.
            saveRange(view, new SourceDetails(15, 24, 0, 0), new SourceDetails(4, 6, 0, 0), target, "loggedPart.qps");
        }
        finally
        {
            reopened.shutdown();
        }

        // the saved range opens with the value in force at its start
        StreamSource part = new StreamSource(null, target.getPath());
        try
        {
            SourceDataBuffer_double values = (SourceDataBuffer_double) read(part, 6, 1, 15, 20).get(0).getSourceDataBuffer(6);
            // The copy starts at record 15 with 3.5, the interpolated value there, and still
            // reaches 2.0 at record 20.
            assertEquals(3.5, values.getData()[0], 1e-9);
            assertEquals(2.0, values.getData()[5]);
        }
        finally
        {
            part.shutdown();
        }

        // a logged channel whose header is gone fails as it is opened, not on its first use
        assertThrows(UncheckedIOException.class, () -> new SparseDataInFile(dir + File.separator, "data001_009", ".hdr"));
    }

    @Test
    void denseRecordingOpenedUnderTheSparsePreferenceReadsItsDigitalsAsWritten() throws Exception
    {
        DataFormatVersion version = DataStorage.getInstance().getDataFormatVersion();
        // The storage version is 2.0 only for this recording; it is set back to 2.2 right after,
        // and again in finally.
        version.setDataStorageVersion(2.0);
        String dir = record("dense", StreamRecordModes.PERSISTENTSTREAM, 200, new ArrayList<>()).getLiveFileBasePath();
        version.setDataStorageVersion(2.2);
        ChartWindowInterface chartWindow = Globals.chartWindowClass;
        // chartWindowClass is cleared while Archive.openRecording runs and set back afterwards.
        Globals.chartWindowClass = null;
        // opened as -open / recent recordings open it: the recording's .qps dsVersion (2.0) rules its reading
        Archive.openRecording(dir, null);
        Globals.chartWindowClass = chartWindow;
        StreamSource archive = new StreamSource(null, dir);
        try
        {
            RecordingMetaData data101 = new RecordingMetaData(new File(dir, "data101.dat"));
            assertTrue(data101.read());
            byte[] file = Files.readAllBytes(new File(dir, "data101/" + data101.fileNames.getFirst()).toPath());
            // Reads 400 points at zoom 1 over records 0..399 of digital buffer 0.
            SourceDataBuffer_double perst = (SourceDataBuffer_double) read(archive, 400, 1, 0, 399).get(1).getSourceDataBuffer(0);
            assertTrue(perst.getValidDataElementLen() > 50);
            // Each value read equals the byte stored at the same position of the dense data101
            // file.
            for (int i = 0; i < perst.getValidDataElementLen(); i++)
                assertEquals(file[i], perst.getData()[i]);
        }
        finally
        {
            version.setDataStorageVersion(2.2);
            archive.shutdown();
        }
    }

    @Test
    void previewRecordingIsDeletedOnClose() throws Exception
    {
        StreamSource preview = record("preview", StreamRecordModes.PREVIEWSTREAM, 100, new ArrayList<>());
        File dir = new File(preview.getLiveFileBasePath());
        assertTrue(new File(dir, "data000.dat").isFile());
        preview.setDeleteOnClose(true);
        preview.shutdown();
        // The folder may still exist when shutdown returns, so its absence is polled for up to 10
        // s.
        long end = System.currentTimeMillis() + 10_000;
        while (dir.exists() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertFalse(dir.exists());
        // Deleting the preview leaves rec1's files in place.
        assertTrue(new File(recording.getLiveFileBasePath(), "data000.dat").isFile());
    }

    @Test
    void loopRecordingSavesOnlyTheLastWindow() throws Exception
    {
        LoopRecordingManager loop = LoopRecordingManager.getInstance();
        // The 50 mS window is shorter than the 300 ms run, so the loop holds fewer records than
        // were delivered.
        loop.setTimeWindow(50);
        loop.setTimeUnit("mS");
        loop.setEnabled(true);
        List<Double> values = Collections.synchronizedList(new ArrayList<>());
        StreamSource looped = null;
        try
        {
            looped = record("loop", StreamRecordModes.PERSISTENTSTREAM, 300, values);
            read(looped, 8, -1, 0, -1);
            // window is the record count in the circular buffer of group 0 channel 0's loop file.
            long window = loop.getLoopStreamInFiles().get("data000_000_000000000").getFileCircularBuffer().numberRecords();
            assertTrue(window > 0 && window < values.size());
            // The live file on disk holds at most window 4-byte records.
            assertTrue(new File(looped.getLiveFileBasePath(), "data000/data000_000_000000000").length() <= window * 4);

            // Save As of a loop recording: the range copy, then the loop files written oldest first
            File target = new File(root.toFile(), "loopSaved");
            assertTrue(target.mkdirs());
            StreamSourceView view = looped.createView(0);
            SaveDataStructList list = new SaveDataStructList();
            // Each group's range entry covers only records 0..1; loop.save then writes the loop
            // files into the target.
            for (int g = 0; g < view.roFileSource.fileSet.indexedFileSets.size(); g++)
                list.addSaveDataStruct(new SaveDataStruct(new SourceDetails(0, 1, 0, 0), target, "loopSaved.qps", null));
            view.saveRangeAs(list);
            loop.save(target);

            RecordingMetaData saved = new RecordingMetaData(new File(target, "data000.dat"));
            assertTrue(saved.read());
            assertEquals(window, saved.numberRecords);
            double[] file = fileValues(new File(target, "data000/data000_000_000000000"));
            assertEquals(window, file.length);
            // The saved file holds the last window delivered values in order, starting from index
            // size - window.
            for (int i = 0; i < window; i++)
                assertEquals(values.get((int) (values.size() - window + i)), file[i]);

            // loop files are all dense (digital too): the copy's index and .qps must say so, or
            // opening it reads the digital files as sparse
            RecordingMetaData digital = new RecordingMetaData(new File(target, "data101.dat"));
            assertTrue(digital.read());
            assertEquals("dense", digital.channelRecords.getFirst().getStorageType());
            // The looped recording's own .qps gives dsVersion 2.0.
            assertEquals("2.0", QPSFile.dsVersion(QPSFile.qpsFileDSVersionLine(QPSFile.qpsFile(looped.getLiveFileBasePath()))));
        }
        finally
        {
            // Loop recording is turned off even when the test fails, because the manager is a
            // singleton that other tests share.
            loop.setEnabled(false);
            if (looped != null)
                looped.shutdown();
        }
    }
}
