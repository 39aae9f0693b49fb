/*
 * Keeps one shared manager for rolling "loop" recordings. It registers loop input and output
 * stream files and scratch buffers by base file name, holds the configured time window, and moves
 * the chart timeline so that only the last window of data is shown while streaming. Enabling it
 * switches off the live stats cache. A listener on the chart controller's stream-running property
 * acts only while enabled: on start it drops all registrations and resets the timeline, and on
 * stop it pins the timeline window. save() copies each loop output buffer into its matching file
 * under a target directory, then rewrites the index files and window properties to match.
 */
package dataSource;

import FileIO.LoopStreamInFile;
import FileIO.LoopStreamOutFile;
import FileIO.StreamFile;
import FileIO.WindowProperties;

import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.QPSIndexFiles;

import com.quarch.qc.files.cbuffers.FileCircularBuffer;
import com.quarch.qc.files.cbuffers.TmpBuffers;
import com.quarch.qc.utils.TimeUnit;
import com.quarch.qc.utils.pairs.LongLongPair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import location.WindowLocationManager;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.QAnimationTimer;
import utils.stats.CacheStats;
import utils.stats.StatsTimelineCacheLive;

public class LoopRecordingManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoopRecordingManager.class);

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile LoopRecordingManager instance = null;

    private boolean                     isEnabled;
    /**
     * -1 is the "unset" sentinel that windowTime_nS checks for.
     */
    private double                      timeWindow;
    /**
     * Holds "uS", "mS" or "S" in whatever case the caller gave, or null until setTimeUnit
     * succeeds.
     */
    private String                      timeWindowUnits;

    /**
     * Keyed by base file name; the first registration for a name is kept and later ones are
     * ignored.
     */
    private Map<String, LoopStreamInFile>  loopStreamInFiles;
    private Map<String, LoopStreamOutFile> loopStreamOutFiles;

    /**
     * Created lazily by loopStreamInTmpBuffers/loopStreamOutTmpBuffers, and cleared and dropped
     * when a stream starts.
     */
    private Map<String, TmpBuffers>             loopStreamInTmpBuffers;
    private Map<String, TmpBuffers>             loopStreamOutTmpBuffers;

    private QAnimationTimer             displayUpdateTimer;
    /**
     * Set from System.nanoTime() when a stream starts; windowStartTimeRecNum measures elapsed time
     * from it.
     */
    private long                        startStreamTime_nS;
    protected ChartWindowController     chartWindowController;


    /**
     * The unlocked null check skips the lock once the instance exists; the second check inside the
     * lock stops two racing threads from both constructing one.
     */
    public static LoopRecordingManager getInstance() {

        if (instance == null) {
            synchronized (LoopRecordingManager.class) {
                if (instance == null) {
                    instance = new LoopRecordingManager();
                }
            }
        }

        return (instance);
    }

    private LoopRecordingManager() {
        initialise();
    }

    /**
     * Resets every field to its unset state and builds a new display timer, which is not started
     * here; changedStreamRunning starts and stops it.
     */
    public void initialise() {

        isEnabled = false;
        timeWindow = -1.;
        timeWindowUnits = null;
        loopStreamInFiles = new HashMap<>();
        loopStreamOutFiles = new HashMap<>();
        loopStreamInTmpBuffers = new HashMap<>();
        loopStreamOutTmpBuffers = new HashMap<>();

        // 1/30 s is about 33.3 ms between timeline updates.
        double updateIntervalS = 1. / 30.;
        displayUpdateTimer = new QAnimationTimer(updateIntervalS) {

            @Override
            public void handleUpdate(long nowNS) {
                updateTimeline(nowNS);
            }
        };
    }

    /**
     * Each call adds another listener to the controller's property. It also clears isEnabled
     * directly rather than through setEnabled, so the live stats cache setting is left as it was.
     */
    public void initialiseChartWindowController(ChartWindowController chartWindowController) {

        this.chartWindowController = chartWindowController;
        if(chartWindowController != null) {
            chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) ->
                    changedStreamRunning(newValue));
        }
        isEnabled = false;

        loopStreamInFiles.clear();
        loopStreamOutFiles.clear();
        loopStreamInTmpBuffers.clear();
        loopStreamOutTmpBuffers.clear();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Live stats caching is always set to the opposite of this flag, so it is off exactly while
     * loop recording is on.
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;

        // while loop recording, keep the live stats cache disabled

        boolean enableLiveCaching = !enabled;
        StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();
        statsTimelineCacheLive.setEnabled(enableLiveCaching);
    }

    public void setTimeWindow(double timeWindow) {
        this.timeWindow = timeWindow;
    }

    /**
     * Matching ignores case but the string is stored as given; a null unit throws
     * NullPointerException from equalsIgnoreCase rather than IllegalArgumentException.
     */
    public void setTimeUnit(String unit) throws IllegalArgumentException {
        if(   unit.equalsIgnoreCase("uS")
           || unit.equalsIgnoreCase("mS")
           || unit.equalsIgnoreCase("S")) {
            timeWindowUnits = unit;
        } else {
            throw new IllegalArgumentException("Invalid time units");
        }
    }

    /**
     * Returns -1 unless both setTimeWindow and setTimeUnit have supplied values; otherwise
     * TimeUnit converts the pair to nanoseconds.
     */
    public long windowTime_nS() {

        if(   (timeWindow == -1.)
           || (timeWindowUnits == null)) {
            return -1L;
        }

        TimeUnit tu = new TimeUnit(timeWindow, timeWindowUnits);
        return tu.to_nS();
    }

    public Map<String, LoopStreamInFile> getLoopStreamInFiles() {
        return loopStreamInFiles;
    }

    /**
     * Registers the file only if no file is already held under that name, so the first file given
     * for a name is kept.
     */
    public void addLoopStreamInFile(String baseFileName, LoopStreamInFile loopStreamInFile) {
        if(!loopStreamInFiles.containsKey(baseFileName)) {
            loopStreamInFiles.put(baseFileName, loopStreamInFile);
        }
    }

    public void addLoopStreamOutFile(String baseFileName, LoopStreamOutFile loopStreamOutFile) {
        if(!loopStreamOutFiles.containsKey(baseFileName)) {
            loopStreamOutFiles.put(baseFileName, loopStreamOutFile);
        }
    }

    public boolean isLoopStreamInFile(String baseFileName) {
        return loopStreamInFiles.containsKey(baseFileName);
    }

    /**
     * Returns the existing buffers for a name regardless of numberBytes, so only the first call's
     * size takes effect until the maps are cleared.
     */
    public TmpBuffers loopStreamInTmpBuffers(String baseFileName, int numberBytes) {

        TmpBuffers tmpBuffers = loopStreamInTmpBuffers.get(baseFileName);

        if(tmpBuffers == null) {
            tmpBuffers = new TmpBuffers(numberBytes);
            loopStreamInTmpBuffers.put(baseFileName, tmpBuffers);
        }

        return tmpBuffers;
    }

    public TmpBuffers loopStreamOutTmpBuffers(String baseFileName, int numberBytes) {

        TmpBuffers tmpBuffers = loopStreamOutTmpBuffers.get(baseFileName);

        if(tmpBuffers == null) {
            tmpBuffers = new TmpBuffers(numberBytes);
            loopStreamOutTmpBuffers.put(baseFileName, tmpBuffers);
        }

        return tmpBuffers;
    }

    /**
     * For each loop output file, the circular buffer is flattened into one contiguous block, and
     * the channel is closed in the finally even if flattening throws. A loop file with no matching
     * file under targetDir is skipped. Failures in the index and window-property steps are only
     * logged, not thrown.
     */
    public void save(File targetDir) throws IOException {

        for(LoopStreamOutFile loopStreamOutFile : loopStreamOutFiles.values()) {
            FileCircularBuffer fileCircularBuffer = loopStreamOutFile.getFileCircularBuffer();
            fileCircularBuffer.openFileChannel();

            ByteBuffer continuousByteBuffer;
            try {
                continuousByteBuffer = fileCircularBuffer.toContinuousBlock();
            } finally {
                fileCircularBuffer.closeFileChannel();
            }
            long capacity = continuousByteBuffer.capacity();

            File saveFile = saveCorrespondingFile(targetDir, loopStreamOutFile);
            if(saveFile != null) {
                // Overwrites the matching file's contents with the flattened loop data.
                replaceData(saveFile, continuousByteBuffer);
            }
        }

        // update data in the .idx files

        boolean updateOK = updateIdxFiles(targetDir);
        if(!updateOK) {
            LOGGER.error("Scope-view recording failed to update the .dat index files");
        }

        updateOK = updateWindowProperties(targetDir);
        if(!updateOK) {
            LOGGER.error("Scope-view recording failed to update the window properties file");
        }
    }


    /**
     * Searches targetDir recursively and returns the first file whose absolute path contains the
     * loop file's name as a substring, or null if none does. A match can therefore come from a
     * directory name or a longer file name, and which one wins depends on the listing order.
     */
    private File saveCorrespondingFile(File targetDir, StreamFile streamFile) {

        // find the file in the "full" directory that corresponds to the
        // one in the "loop" directory.
        // The desired file is one whose path contains the loop file's name.

        String loopFileName = streamFile.fileName();

        Collection<File> files = FileUtils.listFiles(targetDir, null,true);
        for(File file : files) {
            String filePathName = file.getAbsolutePath();
            if(filePathName.contains(loopFileName))
                return file;
        }

        return null;
    }


    /**
     * Truncates the file to zero length and then writes the buffer from its current position to
     * its limit, so the file ends up holding exactly the loop data. The loop is needed because a
     * single channel write may write only part of the buffer. The buffer's position is consumed.
     */
    private void replaceData(File saveFile, ByteBuffer continuousByteBuffer) throws IOException {
        RandomAccessFile ra = new RandomAccessFile(saveFile, "rw");
        try {

        FileChannel fileChannel = ra.getChannel();
        fileChannel.truncate(0);
        fileChannel.position(0);

        while(continuousByteBuffer.hasRemaining()) {
            fileChannel.write(continuousByteBuffer);
        }

        fileChannel.close();
        } finally {
            ra.close();
        }
    }

    /**
     * Rewrites each index file in the recording directory whose first data file name exactly
     * matches a registered loop input file, taking the record count from that file's circular
     * buffer. The first read, delete or write failure returns false, and index files already
     * rewritten stay rewritten.
     */
    private boolean updateIdxFiles(File targetDir) throws IOException {

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(targetDir);
        File[] idxFiles = qpsIndexFiles.recDirIndexFiles();

        for(File idxFile : idxFiles) {

            RecordingMetaData rmd = new RecordingMetaData(idxFile);
            boolean readOK = rmd.read();
            if (!readOK) {
                return false;
            }

            LoopStreamInFile loopStreamInFile = loopStreamInFileCorrespondingFile(rmd);

            if(loopStreamInFile != null) {

                // have found the loop stream in file that gave birth to the
                // current index file. Copy the metadata out of that file

                FileCircularBuffer fileCircularBuffer = loopStreamInFile.getFileCircularBuffer();
                rmd.numberRecords = fileCircularBuffer.numberRecords();
                // Example: firstRecordNumber 100 and 50 records give lastRecordNumber 149.
                rmd.lastRecordNumber = rmd.firstRecordNumber + rmd.numberRecords - 1;

                // delete the existing file, and write the updated file

                Path filePath = idxFile.toPath();
                try {
                    // The old file is removed first so that rmd.write() creates the index file
                    // afresh.
                    Files.delete(filePath);
                } catch (IOException exception) {
                    return false;
                }

                boolean writeOK = rmd.write();
                if(!writeOK) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Leaves the window properties alone if their start and end times already lie inside the saved
     * timeline. Otherwise it reads the data000 index and converts its first and last record
     * numbers to microseconds using the device sample period. Returns false if that index file is
     * missing or cannot be read.
     */
    private boolean updateWindowProperties(File targetDir) {

        WindowProperties winProps = new WindowProperties(targetDir);
        if(winProps.isStartEndTimesInTimelineRange()) {

            // the existing window-start-end times are already within the range of data
            // in the "full record" recs directory. So don't touch anything.

            return(true);
        }

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(targetDir);
        File data000IndexFile = qpsIndexFiles.data000IndexFile();
        if(data000IndexFile == null)
            return(false);

        RecordingMetaData rmd = new RecordingMetaData(data000IndexFile);
        boolean readOK = rmd.read();
        if (!readOK) {
            return false;
        }

        long startRecNumber = rmd.firstRecordNumber;
        long endRecNumber   = rmd.lastRecordNumber;
        int dt_uS           = rmd.deviceSamplePeriod_uS;

        // Example: records 1000 to 5999 at 10 uS give 10,000 uS to 59,990 uS. The int period is
        // widened to long, so the product is computed in long.
        long startRecTime_uS = startRecNumber * dt_uS;
        long endRecTime_uS   = endRecNumber * dt_uS;

        return winProps.updateWindowPropertiesToMatchTimeline(startRecTime_uS, endRecTime_uS, dt_uS);
    }


    /**
     * Matches only the first file name listed in the metadata, using exact string equality, unlike
     * the substring match in saveCorrespondingFile. Returns null when no registered input file
     * matches.
     */
    private LoopStreamInFile loopStreamInFileCorrespondingFile(RecordingMetaData rmd) {

        String fileName0 = rmd.fileNames.getFirst();

        for(LoopStreamInFile loopStreamInFile : loopStreamInFiles.values()) {

            String loopStreamInFileFileName = loopStreamInFile.fileName();

            if(loopStreamInFileFileName.equals(fileName0)) {
                return loopStreamInFile;
            }
        }

        return null;
    }

    /**
     * Returns Integer.MAX_VALUE when no loop input files are registered.
     */
    public int fastestDt_nS() {
        int fastest_nS = Integer.MAX_VALUE;

        for(LoopStreamInFile loopStreamInFile : loopStreamInFiles.values()) {

            int dt = loopStreamInFile.getDt_nS();

            if(dt < fastest_nS) {
                fastest_nS = dt;
            }
        }

        return fastest_nS;
    }

    /**
     * dt_nS must be non-zero. For example, 5,000,000 nS elapsed with a 2,000,000 nS window and dt
     * 1000 nS gives window start 3,000,000 nS and start record 3000.
     */
    public LongLongPair windowStartTimeRecNum(long dt_nS) {

        // If the window is unset this is -1, so diff below becomes elapsed time plus one and the
        // whole elapsed time counts as lying before the window.
        long windowTime_nS = windowTime_nS();
        long nowTime_nS = System.nanoTime();
        // startStreamTime_nS is 0 until a stream has started, and nanoTime has an arbitrary
        // origin, so this figure is only meaningful after a start.
        long elapsedTime_nS = nowTime_nS - startStreamTime_nS;

        long diff = elapsedTime_nS - windowTime_nS;

        // Less than a window's worth of time has passed, so the window still begins at the stream
        // start.
        if(diff <= 0) {
            // the beginning of the window is at time 0 (record 0)

            return new LongLongPair(0, 0);
        }

        // Integer division truncates; with the example above, a diff of 3,000,500 nS would still
        // give record 3000.
        long startRecNumber = diff / dt_nS;
        return new LongLongPair(diff, startRecNumber);
    }

    /**
     * Does nothing unless loop recording is enabled.
     */
    private void changedStreamRunning(boolean isStreamRunning) {

        if(!isEnabled)
            return;

        if(isStreamRunning) {

            // Dropping the registrations lets the new stream register fresh files;
            // addLoopStream*File would otherwise ignore files under names already held.
            loopStreamInFiles.clear();
            loopStreamOutFiles.clear();

            for(Map.Entry<String, TmpBuffers> entry : loopStreamInTmpBuffers.entrySet()) {

                TmpBuffers tmpBuffers = entry.getValue();
                // Each buffer is cleared before its map entry is dropped.
                tmpBuffers.clear();
            }

            for(Map.Entry<String, TmpBuffers> entry : loopStreamOutTmpBuffers.entrySet()) {

                TmpBuffers tmpBuffers = entry.getValue();
                tmpBuffers.clear();
            }

            loopStreamInTmpBuffers.clear();
            loopStreamOutTmpBuffers.clear();

            resetTimeline();

            displayUpdateTimer.start();
            startStreamTime_nS = System.nanoTime();

        } else {

            // The timer is stopped first, so a late tick cannot overwrite the final window
            // position that stopStreaming sets.
            displayUpdateTimer.stop();
            stopStreaming();
        }
    }

    /**
     * The nowNS tick time is not used here; elapsed time comes from the timeline's right-hand
     * limit instead.
     */
    private void updateTimeline(long now_nS) {

        // once more than a window's worth of data has streamed, keep the
        // timeline window ending at the right-hand limit of the timeline

        if(chartWindowController != null) {

            WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

            // get the current right-hand limit of the timeline

            Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
            long elapsedTime_nS = endTimeDuration.toNanos();
            long timeWindow_nS = windowTime_nS();

            // Example: a limit of 5 s and a 2 s window give a 2 s window duration, and both the
            // window start and the minimum extent are set to 3 s.
            if(elapsedTime_nS > timeWindow_nS) {

                Duration windowDuration = Duration.ofNanos(timeWindow_nS);
                timelineWindowLocationManager.setWindowDuration(windowDuration);

                long windowStartTime_nS = elapsedTime_nS - timeWindow_nS;
                Duration startTimeDuration = Duration.ofNanos(windowStartTime_nS);
                timelineWindowLocationManager.setWindowStartTime(startTimeDuration);
                timelineWindowLocationManager.setMinimumExtent(startTimeDuration);
            }
        }
    }

    /**
     * Same positioning as updateTimeline, but applied without the elapsed-versus-window check, so
     * the final window always ends at the right-hand limit.
     */
    private void stopStreaming() {

        if(chartWindowController != null) {

            WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

            // get the current right-hand limit of the timeline

            Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
            long elapsedTime_nS = endTimeDuration.toNanos();
            long timeWindow_nS = windowTime_nS();

            Duration windowDuration = Duration.ofNanos(timeWindow_nS);
            timelineWindowLocationManager.setWindowDuration(windowDuration);

            long windowStartTime_nS = elapsedTime_nS - timeWindow_nS;
            Duration startTimeDuration = Duration.ofNanos(windowStartTime_nS);
            timelineWindowLocationManager.setWindowStartTime(startTimeDuration);
            timelineWindowLocationManager.setMinimumExtent(startTimeDuration);
        }
    }

    /**
     * Sets the window duration to the configured window and sets the start, minimum extent and
     * maximum extent all to zero, so the new stream's timeline starts empty.
     */
    public void resetTimeline() {

        if(chartWindowController != null) {

            WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

            long timeWindow_nS = windowTime_nS();
            Duration windowDuration = Duration.ofNanos(timeWindow_nS);
            timelineWindowLocationManager.setWindowDuration(windowDuration);

            Duration startTimeDuration = Duration.ofNanos(0);
            timelineWindowLocationManager.setWindowStartTime(startTimeDuration);
            timelineWindowLocationManager.setMinimumExtent(startTimeDuration);

            Duration endTimeDuration = Duration.ofNanos(0);
            timelineWindowLocationManager.setMaximumTimeExtent(endTimeDuration);
        }
    }

    /**
     * Returns -1 when there is no controller or no window is configured, and 0 while the streamed
     * time still fits inside the window. Otherwise it returns the record number at the current
     * window start.
     */
    public long datasetStartRecordNumber() {

        if (chartWindowController == null) {
            return -1;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        // get the current right-hand limit of the timeline

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
        long elapsedTime_nS = endTimeDuration.toNanos();
        long timeWindow_nS = windowTime_nS();

        if (timeWindow_nS == -1L) {
            return -1;
        }

        if (elapsedTime_nS <= timeWindow_nS) {
            return 0;
        }

        Duration startTimeDuration = timelineWindowLocationManager.getWindowStartTime();
        return timelineWindowLocationManager.toRecordNumber(startTimeDuration);
    }

    /**
     * Returns the record number at the timeline's right-hand limit, or -1 without a controller.
     * Unlike datasetStartRecordNumber, it does not check whether a window is configured.
     */
    public long datasetEndRecordNumber() {

        if (chartWindowController == null) {
            return -1;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        // get the current right-hand limit of the timeline

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
        return timelineWindowLocationManager.toRecordNumber(endTimeDuration);
    }
}
