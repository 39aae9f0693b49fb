/*
 * Drives a device stream from start to finish, or reopens a finished recording. In live mode
 * initiateStream sends the start command and launches a daemon thread. That thread polls for the
 * header, builds the channel set and creates a writable FileSource, then loops: it fetches bulk
 * blocks, counts records per group, decodes them into a SourceDataGroupList, writes them and
 * notifies listeners until the device marks a block as the last. In archive mode the private
 * constructor opens the folder's FileSource and rebuilds the channel list from the index files
 * plus the sparse channels. Every view gets its own read-only FileSource over the writable one,
 * and shutdown and clearStreamData close the views before the files.
 */
package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import IO.QISServerConnectionBlock;
import IO.QUISIOServerConnection;

import command.CmdStruct;

import devices.PowerRecordChannelOptions;

import deviceUIControllerInterface.DeviceCommandInterface;
import deviceUIControllerInterface.DeviceInfoBase;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import sparseData.SparseDataInFile;

/**
 * Both sides of a recording. Live: starts, reads and stops a device's stream through the instrument server
 * (text commands "&lt;device&gt; stream start|stop|header?|?", and the bulk command "&lt;device&gt; stream data?"
 * whose binary blocks SourceDataGroupList decodes) and writes the recording through a FileSource. Archive:
 * opens a recording folder and reads it back. Either way, views (StreamSourceView) read the recording.
 */
public class StreamSource extends Source
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamSource.class);

    /** Bytes of the bulk block header: int32 status, int32 total length (big-endian). */
    private static final int BLOCK_HEADER_BYTES = 8;
    /** Block status: the stream is running / has stopped and this is its last block. */
    private static final int BLOCK_STATUS_STOPPED = 2;
    /**
     * Pause between polls while the device has no header or no data yet, and after an empty or
     * missing reply.
     */
    private static final long POLL_INTERVAL_MS = 50;
    /**
     * readHeader gives up after this long without a valid header.
     */
    private static final long HEADER_TIMEOUT_MS = 10_000;

    /** Told of every block of stream data once it has been written. */
    @FunctionalInterface
    public interface OnDataAvailableEventListener
    {
        void onDataAvailableEventListener(SourceDataGroupList dataGroupList);
    }

    private final String device;
    private final QISServerConnectionBlock connectionBlock;
    /**
     * When set, text commands go to this delegate instead of the server connection; bulk data
     * reads still use the connection.
     */
    private volatile DeviceCommandInterface overridingStreamDelegate = null;
    /**
     * Live: true when the device and a valid connection were present at construction; archive:
     * true when the file index is valid.
     */
    private volatile boolean valid;
    /**
     * A live source gets this only when the stream task creates the recording, so it is null
     * before the first stream and after closeRecording.
     */
    private volatile FileSource rwFileSource = null;
    private String archiveFileBasePath = null;
    /**
     * Reset to false after each close, so it must be set again for every recording that should be
     * removed.
     */
    private volatile boolean deleteOnClose = false;
    /**
     * A copy-on-write list, so iterating in shutdownAllViews does not fail if the list changes
     * meanwhile.
     */
    private final List<StreamSourceView> views = new CopyOnWriteArrayList<>();
    private final ObjectProperty<StreamStates> streamState = new SimpleObjectProperty<>(StreamStates.IDLE);
    private final StringProperty streamStateStr = new SimpleStringProperty("");
    /**
     * Kept so that initiateStream can refuse a second start and shutdown can wait for the task to
     * end.
     */
    private Thread streamThread = null;

    /** Set to end the stream task; it then reads what remains of the stream and stops. */
    public volatile boolean terminate_StreamStateMachineTask = false;
    /** Records written by the last block of the live stream (fastest group). */
    public final AtomicLong lastWriteRecordSize = new AtomicLong(0);

    private volatile OnDataAvailableEventListener dataAvailableEvent = null;
    /**
     * No-op defaults let readStream call each consumer without null checks.
     */
    private Consumer<Long> diskBytesWrittenConsumer = b -> {};
    private Consumer<Long> writeNanoTimeConsumer = t -> {};
    private Consumer<Double> rateConsumer = r -> {};
    private Consumer<Integer> fileCreatedIncrementConsumer = n -> {};

    //==========================================================================================
    /**
     * A live device reached through the instrument server connection; device is its connection string,
     * e.g. "USB::QTL1999-02-001".
     */
    public StreamSource(DeviceInfoBase deviceInfo, DeviceChannels deviceChannels,
                        QISServerConnectionBlock connectionBlock, String device, StreamRecordModes mode)
    {
        super(deviceChannels);
        this.device = device;
        this.connectionBlock = connectionBlock;
        isLiveMode = true;
        isLiveConnection = true;
        setDeviceDetails(deviceInfo);
        setStreamRecordMode(mode);
        // Validity is fixed here; a connection that fails later does not change it.
        valid = device != null && connectionBlock != null && connectionBlock.isValid();
    }

    /**
     * A recording; file is its folder (or its .qps file).
     */
    public StreamSource(DeviceChannels preLoadedDeviceChannels, String device, File file) throws IOException
    {
        // When given the .qps file itself, its parent folder is used.
        this(preLoadedDeviceChannels, device, file.isFile() ? file.getParentFile() : file, true);
    }

    /**
     * A recording, by its folder.
     */
    public StreamSource(DeviceChannels preLoadedDeviceChannels, String archiveName) throws IOException
    {
        this(preLoadedDeviceChannels, null, new File(archiveName).isFile() ? new File(archiveName).getParentFile() : new File(archiveName), true);
    }

    private StreamSource(DeviceChannels preLoadedDeviceChannels, String device, File recDir, boolean archive) throws IOException
    {
        super(null);
        this.device = device;
        this.connectionBlock = null;
        archiveFileBasePath = withSeparator(recDir.getAbsolutePath());
        rwFileSource = new FileSource(archiveFileBasePath, getDeviceChannels(), false);
        // The header comes from the FileSource, while the channel list below comes from a fresh
        // StreamHeader_V2 read over the same folder.
        streamHeader = rwFileSource.streamHeader;

        // the recording's channels: every index file's group, then the sparse (logged / imported) channels
        ArrayList<ChannelInfoRecord> channels = new StreamHeader_V2(archiveFileBasePath).getAllDetailsList();
        for (SparseDataInFile sdif : rwFileSource.getStreamFileIndex().getSparseDataList())
            channels.add(sparseChannel(sdif.getChannelInfoRecord()));
        getDeviceChannels().setAll(channels);
        // Validity rests on the file index alone, not on whether any channels were found.
        valid = rwFileSource.getStreamFileIndex().isValid();
    }

    private static String withSeparator(String path)
    {
        return path.endsWith(AppProperties.fileSeparator) ? path : path + AppProperties.fileSeparator;
    }

    /** A sparse channel reads in group 0's record numbers. */
    private ChannelInfoRecord sparseChannel(ChannelInfoRecord cir)
    {
        cir.setSortedGroupId(SparseDataInFile.SparseDataGroupId);
        // A sparse channel with no positive sample time takes the header's sample period, so its
        // values sit on the same time base as the stream.
        if (cir.getSampleTime_nS() <= 0 && streamHeader != null)
            cir.setSampleTime_nS(streamHeader.getSamplePeriod_nS());
        return cir;
    }

    //==========================================================================================
    public boolean isValid()
    {
        return valid;
    }

    /** The FileSource that writes (live) or holds (archive) the recording. */
    public FileSource getRwFileSource()
    {
        return rwFileSource;
    }

    /** The recording folder of an archive, ending with a separator. */
    public String getArchiveFileBasePath()
    {
        // For a live source this falls back to the live folder.
        return archiveFileBasePath != null ? archiveFileBasePath : getLiveFileBasePath();
    }

    /** The folder of the live recording, ending with a separator; null before a stream has started. */
    public String getLiveFileBasePath()
    {
        FileSource fs = rwFileSource;
        // Before a stream starts, or when the FileSource has no full path, the archive path is
        // returned, which is null for a live source.
        if (fs == null || fs.fullArchivePath == null)
            return archiveFileBasePath;
        return withSeparator(fs.fullArchivePath);
    }

    public long getSamplePeriod_nS()
    {
        // With a loaded header its period is used; otherwise the fastest channel period is used,
        // with Long.MAX_VALUE mapped to 0 so callers can test for a missing period with <= 0.
        if (streamHeader != null && !streamHeader.getGroupList().isEmpty())
            return streamHeader.getSamplePeriod_nS();
        long fastest = getDeviceChannels().getFastestSampleTime_nS();
        return fastest == Long.MAX_VALUE ? 0 : fastest;
    }

    public long getFirstRecordNumber()
    {
        // Requires an open recording: rwFileSource is null before the first live stream and after
        // the source is closed.
        return rwFileSource.getFirstRecordNumber();
    }

    public long getLastRecordNumber()
    {
        return rwFileSource.getLastRecordNumber();
    }

    public ObjectProperty<StreamStates> getStreamStateProperty()
    {
        return streamState;
    }

    public StringProperty getStreamStateStrProperty()
    {
        return streamStateStr;
    }

    public void setDeleteOnClose(boolean deleteOnClose)
    {
        this.deleteOnClose = deleteOnClose;
    }

    public void setOverridingStreamDelegate(DeviceCommandInterface overridingStreamDelegate)
    {
        this.overridingStreamDelegate = overridingStreamDelegate;
    }

    public void setDataAvailableEvent(OnDataAvailableEventListener dataAvailableEvent)
    {
        this.dataAvailableEvent = dataAvailableEvent;
    }

    public void setDiskBytesWrittenConsumer(Consumer<Long> consumer)
    {
        diskBytesWrittenConsumer = consumer;
    }

    public void setWriteNanoTimeConsumer(Consumer<Long> consumer)
    {
        writeNanoTimeConsumer = consumer;
    }

    public void setRateConsumer(Consumer<Double> consumer)
    {
        rateConsumer = consumer;
    }

    public void setFileCreatedIncrementConsumer(Consumer<Integer> consumer)
    {
        fileCreatedIncrementConsumer = consumer;
    }

    //==========================================================================================
    // views

    public StreamSourceView createView()
    {
        // The next index is the current number of views, so indexes can repeat after views are
        // removed.
        return createView(views.size());
    }

    /** A reader of the recording with its own read-only file set. */
    public StreamSourceView createView(int viewIndex)
    {
        // Each view gets its own FileSource over rwFileSource, so a recording must be open when a
        // view is created.
        FileSource roFileSource = new FileSource(getDeviceChannels(), rwFileSource, isLiveConnection);
        StreamSourceView view = new StreamSourceView(this, roFileSource, viewIndex);
        views.add(view);
        return view;
    }

    void removeView(StreamSourceView view)
    {
        views.remove(view);
    }

    public void shutdownAllViews()
    {
        // shutdownNoDelete keeps the files; any deleting happens in closeRecording.
        for (StreamSourceView view : views)
            view.shutdownNoDelete();
        views.clear();
    }

    //==========================================================================================
    // channels

    public ChannelInfoRecord channelInfoRecord(String group, String channel)
    {
        return getDeviceChannels().getByGroupAndName(group, channel);
    }

    /**
     * Adds a sparse (logged) channel to the recording; usePrefix "yes"/"true" lets its units take prefixes.
     */
    public boolean createSparseChannel(String name, String group, String units, String usePrefix)
    {
        // Refused when no recording is open or a channel with this group and name already exists.
        if (rwFileSource == null || channelInfoRecord(group, name) != null)
            return false;
        // Any other text, such as "no" or "1", means no prefix; usePrefix must not be null.
        boolean prefix = usePrefix.equalsIgnoreCase("yes") || usePrefix.equalsIgnoreCase("true");
        ChannelInfoRecord cir = new ChannelInfoRecord(name, units, group, 0, ChannelSourceType.SPARSEDATA, prefix,
                                                      getSamplePeriod_nS());
        cir.setSortedGroupId(SparseDataInFile.SparseDataGroupId);
        cir.setChannelDataType(ChannelDataType.makeDouble());
        // The FileSource creates the backing data; a null result means it could not, and then no
        // channel is added.
        SparseDataInFile sdif = rwFileSource.createSparseDataFileSource(cir);
        if (sdif == null)
            return false;
        ChannelInfoRecord created = sparseChannel(sdif.getChannelInfoRecord());
        // The record returned by the file may already be listed, so it is added only when absent.
        if (!getDeviceChannels().contains(created))
            getDeviceChannels().add(created);
        return true;
    }

    /**
     * Logs a value of a sparse channel at a time (ns from the recording start).
     */
    public boolean logValueAt_nS(ChannelInfoRecord cir, long time_nS, double value)
    {
        long samplePeriod_nS = getSamplePeriod_nS();
        if (rwFileSource == null || samplePeriod_nS <= 0 || cir == null || !cir.isSparseChannel())
            return false;
        // The time becomes a record number by integer division, rounding down to a whole sample:
        // with a 1,000,000 ns period, 2,500,000 ns logs at record 2.
        return rwFileSource.logValue(cir, time_nS / samplePeriod_nS, value);
    }

    //==========================================================================================
    // live stream

    private String command(String cmd)
    {
        return device + " " + cmd;
    }

    private CmdStruct sendText(String cmd)
    {
        CmdStruct cmdStruct = new CmdStruct(command(cmd));
        DeviceCommandInterface delegate = overridingStreamDelegate;
        // With no delegate and no connection, the command is not sent and its response stays as
        // CmdStruct left it.
        if (delegate != null)
            delegate.executeCommand(cmdStruct);
        else
        {
            QUISIOServerConnection connection = connectionBlock == null ? null : connectionBlock.getConnection();
            if (connection != null)
                connection.executeCommand(cmdStruct);
        }
        return cmdStruct;
    }

    private static String firstLine(CmdStruct cmd)
    {
        // A null or empty response gives "", so the OK checks in the start and stop commands fail
        // instead of throwing.
        return cmd.response == null || cmd.response.isEmpty() ? "" : cmd.response.getFirst().trim();
    }

    @Override
    public boolean cmdStartStream()
    {
        // Success only when the first reply line is OK, ignoring case.
        return firstLine(sendText("stream start")).equalsIgnoreCase("OK");
    }

    @Override
    public boolean cmdStopStream()
    {
        return firstLine(sendText("stream stop")).equalsIgnoreCase("OK");
    }

    @Override
    public CmdStruct cmdQueryStream()
    {
        return sendText("stream?");
    }

    @Override
    public CmdStruct cmdReadStreamHeader()
    {
        return sendText("stream header?");
    }

    @Override
    public CmdStruct cmdReadStreamData()
    {
        // Bulk data always goes through the server connection, even when a delegate handles text
        // commands; the reply bytes arrive in bBuffer.
        CmdStruct cmd = new CmdStruct(command("stream data?"));
        QUISIOServerConnection connection = connectionBlock == null ? null : connectionBlock.getConnection();
        if (connection != null)
            connection.executeBulkDataCommand(cmd);
        return cmd;
    }

    @Override
    public String cmdGetRunPower()
    {
        return firstLine(sendText("run:power?"));
    }

    /** Clears the device's faults; "OK" when done. */
    @Override
    public String cmdSetFaultReset()
    {
        return firstLine(sendText("fault:reset"));
    }

    @Override
    public String cmdGetConfRunTrigMode()
    {
        return firstLine(sendText("conf:run:trig:mode?"));
    }

    @Override
    public boolean saveHeaderFromCmd(List<String> header)
    {
        StreamHeader_V2 h = new StreamHeader_V2(header);
        // An invalid header leaves the current streamHeader in place.
        if (!h.isValid)
            return false;
        streamHeader = h;
        return true;
    }

    @Override
    public boolean startDataSource(String recordingPath, String recordingName,
                                   ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels,
                                   DeviceInfoBase deviceDetails, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException
    {
        FileSource fs = new FileSource(getDeviceChannels(), false, streamHeader, recordingPath, recordingName,
                                       device, deviceDetails, fileCreatedIncrementConsumer);
        // A file set without an index means the recording folder could not be set up, so the
        // source keeps its previous rwFileSource.
        if (fs.fileSet.getStreamFileIndex() == null)
            return false;
        fs.setStreamFileIndex(fs.fileSet.getStreamFileIndex());
        rwFileSource = fs;
        return true;
    }

    @Override
    public boolean stopDataSource()
    {
        FileSource fs = rwFileSource;
        if (fs == null)
            return false;
        // writes every group's index record; the files stay open for the views until the source closes
        fs.flush();
        return true;
    }

    /**
     * Starts a stream into a new recording folder &lt;recordingRoot&gt;/&lt;recordingName&gt; (or
     * &lt;device&gt;_&lt;date-time&gt; without a name). The stream's header gives the channels; channels
     * the options do not record, or disabled in deviceChannels, start disabled. The state then passes
     * WAITHEADER, HEADERREAD, RUNNING and STOPPED.
     */
    public boolean initiateStream(String recordingRoot, String recordingName, DeviceChannels deviceChannels,
                                  StreamRecordModes mode, PowerRecordChannelOptions options)
    {
        // A source that was invalid at construction, or whose stream thread is still running,
        // cannot start again.
        if (!valid || (streamThread != null && streamThread.isAlive()))
            return false;
        setStreamRecordMode(mode);
        // Reset so that a stop request from an earlier stream does not end this one at once.
        terminate_StreamStateMachineTask = false;
        lastWriteRecordSize.set(0);
        setState(StreamStates.WAITHEADER, "Awaiting stream header");
        if (!cmdStartStream())
        {
            setState(StreamStates.STOPPED, "Stream failed to start");
            return false;
        }
        // Channels already disabled in the given set are combined with those the options mark as
        // not recorded.
        ArrayList<DeviceChannelStringId> disabled = deviceChannels == null ? new ArrayList<>() : deviceChannels.getDisabledChannels();
        if (options != null)
            for (Map.Entry<String, Boolean> e : options.getRecordEnabled().entrySet())
            {
                // Option keys have the form group:channel; the split limit of 2 keeps any further
                // colons in the channel name, and keys without a colon are ignored.
                String[] groupChannel = e.getKey().split(":", 2);
                if (!e.getValue() && groupChannel.length == 2)
                    disabled.add(new DeviceChannelStringId(groupChannel[0], groupChannel[1]));
            }
        String name = recordingName == null ? "" : recordingName;
        // A daemon thread, so a running stream does not keep the JVM alive at exit.
        streamThread = new Thread(() -> streamTask(recordingRoot, name, disabled), "StreamStateMachine");
        streamThread.setDaemon(true);
        streamThread.start();
        return true;
    }

    private void setState(StreamStates state, String text)
    {
        streamStateStr.set(text);
        // The text is set before the state, so listeners on the state see the matching text.
        streamState.set(state);
    }

    private void streamTask(String recordingRoot, String recordingName, ArrayList<DeviceChannelStringId> disabled)
    {
        try
        {
            // initiateStream has already started the stream, so each failure path sends stop
            // before returning.
            if (!readHeader())
            {
                cmdStopStream();
                setState(StreamStates.STOPPED, "No stream header");
                return;
            }
            // A fresh channel set built from the header replaces the previous one, with the
            // disabled list applied before the recording is created.
            DeviceChannels channels = new DeviceChannels();
            channels.setAll(streamHeader.getAllDetailsList());
            channels.applyDisabledChannelList(disabled);
            setDeviceChannels(channels);
            if (!startDataSource(recordingRoot, recordingName, streamHeader.getGroupList(), getDeviceDetails(),
                                 fileCreatedIncrementConsumer))
            {
                cmdStopStream();
                setState(StreamStates.STOPPED, "Could not create the recording");
                return;
            }
            setState(StreamStates.HEADERREAD, "Header read");
            readStream();
        }
        catch (IOException | RuntimeException e)
        {
            LOGGER.error("Stream failed", e);
            cmdStopStream();
        }
        finally
        {
            // Runs on every exit, including the early returns, so any recording that was created
            // is flushed and the state always ends as STOPPED.
            stopDataSource();
            setState(StreamStates.STOPPED, "Stopped");
        }
    }

    private boolean readHeader() throws IOException
    {
        long end = System.currentTimeMillis() + HEADER_TIMEOUT_MS;
        // A stop request ends the wait early and counts as failure.
        while (!terminate_StreamStateMachineTask && System.currentTimeMillis() < end)
        {
            CmdStruct cmd = cmdReadStreamHeader();
            if (cmd.response != null && saveHeaderFromCmd(cmd.response))
                return true;
            pause();
        }
        return false;
    }

    private void readStream()
    {
        // groupIdLimit is one past the largest device group id; for example, groups with ids 0 and
        // 3 give 4.
        ArrayList<StreamHeaderBaseData.ChannelGroup> groups = streamHeader.getGroupList();
        int groupIdLimit = 0;
        for (StreamHeaderBaseData.ChannelGroup g : groups)
            groupIdLimit = Math.max(groupIdLimit, g.groupId + 1);
        // Running record totals per group position; the total at position 0 is the start record
        // number for each new block.
        long[] groupRecords = new long[groups.size()];
        boolean running = false;
        boolean lastBlock = false;
        while (!lastBlock)
        {
            CmdStruct cmd = cmdReadStreamData();
            ByteBuffer block = cmd.bBuffer;
            if (block == null || block.limit() < BLOCK_HEADER_BYTES)
            {
                // no reply: the connection failed; stop unless asked to keep going
                if (terminate_StreamStateMachineTask)
                    break;
                pause();
                continue;
            }
            int status = block.getInt(0);
            // The length in the header covers the whole block, including the 8 header bytes, and
            // is clamped to the bytes actually received.
            int length = Math.min(block.getInt(4), block.limit());
            // The stopped status marks the last block, but its payload is still written before the
            // loop ends.
            lastBlock = status == BLOCK_STATUS_STOPPED;
            block.limit(length);
            block.position(BLOCK_HEADER_BYTES);
            if (block.hasRemaining())
            {
                // Counting works on a duplicate, so the block's position stays at the first record
                // for decoding.
                int[] counts = countRecords(block.duplicate(), groups);
                // The group list is anchored at the record number reached so far at position 0.
                SourceDataGroupList groupList = new SourceDataGroupList(groups, groupRecords[0], counts, null);
                groupList.copyFromByteBuffer(block, -1, groupIdLimit);
                long start = System.nanoTime();
                long bytes = rwFileSource.writeDataList(groupList);
                long elapsed = System.nanoTime() - start;
                for (int g = 0; g < counts.length; g++)
                    groupRecords[g] += counts[g];
                // Reports the record count of group position 0, taken as the fastest group.
                lastWriteRecordSize.set(counts.length > 0 ? counts[0] : 0);
                diskBytesWrittenConsumer.accept(bytes);
                writeNanoTimeConsumer.accept(elapsed);
                // The rate is in bytes per second: 4096 bytes written in 2,000,000 ns gives
                // 2,048,000.
                if (elapsed > 0)
                    rateConsumer.accept(bytes * 1e9 / elapsed);
                // RUNNING is set on the first block that carries data, not when the stream is
                // started.
                if (!running)
                {
                    running = true;
                    setState(StreamStates.RUNNING, "Running");
                }
                OnDataAvailableEventListener listener = dataAvailableEvent;
                if (listener != null)
                    listener.onDataAvailableEventListener(groupList);
            }
            else if (!lastBlock)
            {
                // An empty block ends the loop early only after a stop was requested and the
                // device confirms it has stopped; otherwise polling continues.
                if (terminate_StreamStateMachineTask && streamStopped())
                    break;
                pause();
            }
        }
    }

    /** Whether the device reports its stream stopped. */
    private boolean streamStopped()
    {
        return firstLine(cmdQueryStream()).equalsIgnoreCase("Stopped");
    }

    /**
     * Records per sorted group in a block of records that each start with their device group id.
     */
    private static int[] countRecords(ByteBuffer block, ArrayList<StreamHeaderBaseData.ChannelGroup> groups)
    {
        int[] counts = new int[groups.size()];
        // Each record is a 2-byte group id followed by one value per enabled channel, 1 byte for a
        // digital channel and 4 otherwise; a group with two analog channels and one digital
        // channel takes 2 + 9 bytes.
        while (block.remaining() >= 2)
        {
            int id = block.getShort();
            // A negative id, an unknown id, a group without enabled channels or a truncated record
            // ends the count, and records after it are not counted.
            if (id < 0)
                break;
            StreamHeaderBaseData.ChannelGroup group = null;
            for (StreamHeaderBaseData.ChannelGroup g : groups)
                if (g.groupId == id)
                {
                    group = g;
                    break;
                }
            if (group == null || group.getDetailsDeviceEnabledList().isEmpty())
                break;
            int bytes = 0;
            for (ChannelInfoRecord cir : group.getDetailsDeviceEnabledList())
                bytes += cir.getScalableUnits().isTypeDigital ? 1 : 4;
            if (block.remaining() < bytes)
                break;
            block.position(block.position() + bytes);
            // The count goes to the sorted group of the group's first enabled channel; ids outside
            // the array are not counted, but their bytes are still skipped.
            int sorted = group.getDetailsDeviceEnabledList().getFirst().getSortedGroupId();
            if (sorted >= 0 && sorted < counts.length)
                counts[sorted]++;
        }
        return counts;
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(POLL_INTERVAL_MS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag instead of clearing it, so code further up the thread
            // can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the current recording's use before a new stream: views and files are closed (a recording
     * marked delete-on-close is deleted). The channels stay until the new stream's header replaces them.
     */
    public void clearStreamData()
    {
        shutdownAllViews();
        closeRecording();
        // With the header cleared, getSamplePeriod_nS falls back to the channels until the next
        // stream's header arrives.
        streamHeader = null;
        lastWriteRecordSize.set(0);
    }

    private void closeRecording()
    {
        FileSource fs = rwFileSource;
        // The field is cleared before closing, so other threads reading it no longer see a
        // recording that is being shut down.
        rwFileSource = null;
        if (fs == null)
            return;
        // Sparse channel files are closed first, then the main files are either deleted or closed.
        fs.shutdownSparseData();
        if (deleteOnClose)
            fs.deleteAll();
        else
            fs.shutdown();
        deleteOnClose = false;
    }

    /**
     * Stops a running stream and closes the source: views, files, and the recording itself when it is
     * marked delete-on-close.
     */
    @Override
    public void shutdown()
    {
        Thread t = streamThread;
        if (t != null && t.isAlive())
        {
            // Setting the flag and sending stop lets readStream write the last block; the join
            // waits at most 5 s, and the views and files are closed after it either way.
            terminate_StreamStateMachineTask = true;
            cmdStopStream();
            try
            {
                t.join(5_000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        shutdownAllViews();
        closeRecording();
    }
}
