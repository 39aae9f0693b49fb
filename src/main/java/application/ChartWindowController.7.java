package application;

import FileIO.StoredCursorProperties;
import FileIO.WindowProperties;

import ElraVio.FXChart2d;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import com.quarch.jfxutils.JavaFXUtilities;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamStates;

import devices.PowerRecordChannelOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.VerticalLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import scale.ScaleMode;

import utils.DebugUtil;
import utils.javafx.QAnimationTimer;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface,
                                    ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    private FXChart2d mainChart2dCanvas, timeline2dCanvas;

    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    /**
     * This list is static, so it is shared by every controller instance.
     */
    private static final List<String> runningStreams = Collections.synchronizedList(new LinkedList<>());

    /**
     * This fair lock is handed to both views, so reads by the main chart and timeline are
     * coordinated and waiting readers get it in arrival order.
     */
    private final Lock readLock = new ReentrantLock(true);
    private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(true);

    private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
    private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);

    private TabManager tabManager;

    private Duration lastWindowDuration = null;  // remember last window size so we can set it as new default on FIXED timeline window duration

    private StoredCursorProperties storedCursorProperties = null;

    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);

    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);

    private final ScaleManager scaleManager = new ScaleManager(10);

    private QAnimationTimer displayUpdateTimer;;

    /**
     * The last recording path name we used.
     */
    protected String recordingName = "";
    /**
     * The location of the window properties file that corresponds to the current archive,
     * or null if none has been set.
     */
    private File windowPropertiesFileLocation = null;

    /**
     * Used to stop the currently running read when we have yet to complete the last change locations
     * and need to block further processing
     */
    final private AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);

    /**
     * Picks PERSISTENTSTREAM over PREVIEWSTREAM when the poll thread next starts a stream.
     */
    private boolean userRecording = false; // if true then recording to file
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
    private Thread timelineDataReadTask = null;      // processes the timeline queue
    /**
     * These record numbers are written from the timeline read thread.
     */
    protected LongProperty datasetEndRecNo = new SimpleLongProperty();
    protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();
    protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    // poll thread state
    volatile boolean terminatePoll = false;
    volatile boolean pollRunning = false;
    Thread dataPollThread = null;
    // used to split stream initialisation off to its own thread
    private volatile boolean pollDoStartStream = false;

    /**
     * counter to assign a number to all launched threads
     */
    private static int threadNumber = 0;

    /**
     * True if there is currently a request to shut down the views.
     */
    private volatile boolean closeViewsInProgress = false;

    private VirtualDevice virtualDevice = null;

    private void createTimelineDataReadTask() {
        timelineDataReadTask = new Thread(() -> {
            boolean terminateThread = false;
            while (!terminateThread) {
                try {
                    GroupedSourceDataBufferLists groupedDataBufferList = timelineDataQ.take();
                    // Only the first group decides the outcome. With data, it supplies the record
                    // numbers and the timeline is remapped and marked ready. Without data, the
                    // error code decides what happens.
                    if (groupedDataBufferList.get(0) != null && !groupedDataBufferList.get(0).bufferList.isEmpty()) {

                        datasetStartRecNo.set(groupedDataBufferList.get(0).datasetStartRecNo);
                        datasetEndRecNo.set(groupedDataBufferList.get(0).datasetFinalRecNo);
                        // set initial prev end because we have no data on the screen
                        datasetPrevEndRecNo.set(groupedDataBufferList.get(0).datasetFinalRecNo - 1);

                        // we have a list, so stick it into the view
                        timeline2dCanvas.mainView.setDataBufferList(groupedDataBufferList);
                        timeline2dCanvas.createMappedData();
                        timeline2dCanvas.mainView.status.setReady();
                    } else {
                        if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
                            timeline2dCanvas.mainView.status.setFree();
                        } else if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
                            timeline2dCanvas.mainView.status.setReady();
                        } else {
                            // Any error code other than NoDataForRange or DummyData ends this
                            // loop. The block flag below is still cleared, but nothing takes from
                            // timelineDataQ after that.
                            terminateThread = true;
                        }
                    }
                    // allow the next data read to take place
                    blockTimelineDataDrawUntilReread.set(false);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop keeps waiting on the queue.
                    // Interrupting this thread does not stop it.
                    LOGGER.error("Interrupt in timelineDataReadTask", e);
                }
            }
        }, "TDataRead-" + (threadNumber++));
        timelineDataReadTask.start();
    }


    private void createDataPoll() {
        // The poll thread
        dataPollThread = new Thread(() -> {

            pollRunning = true;
            while (!terminatePoll) {
                try {
                    // terminatePoll is checked once per 15 ms cycle. Shutdown therefore waits up
                    // to one cycle, plus any stream start already under way.
                    Thread.sleep(15); // ms
                    StreamSource streamSource = getStreamSource();
                    if (streamSource != null) {
                        if (pollDoStartStream) {
                            // The flag is cleared before the restart work. A request made while
                            // this start is running is acted on in the next cycle.
                            pollDoStartStream = false;
                            setPollEnabled(false);
                            // CLEAR DATA AND START A NEW STREAM
                            streamSource.clearStreamData();

                            // we clear all views for a new instantiation
                            closeViews();

                            StreamRecordModes streamMode = userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM;

                            RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
                            RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
                            PowerRecordChannelOptions powerRecordChannelOptions = recordEnableControl.getPowerRecordChannelOptions();

                            // The delegate is installed and onStreamStart is called before
                            // initiateStream, so the new stream starts with both in place.
                            if (virtualDevice.hasOverridingStreamDelegate()) {
                                streamSource.setOverridingStreamDelegate(virtualDevice.getOverridingStreamDelegate());
                            }
                            virtualDevice.onStreamStart(getDeviceChannelsRef());
                            boolean initiated = streamSource.initiateStream(AppProperties.getInstance().getNextRecordingRootPath(),
                                    recordingName, getDeviceChannelsRef(), streamMode, powerRecordChannelOptions);
                            // If the stream fails to start, the UI goes back to the non-streaming
                            // state so the user can try again.
                            if (!initiated) {
                                // we failed to initiate. can do nothing, just put UI back into non-streaming state
                                // for another try
                                resetStreamUI();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and polling continues. Only terminatePoll ends the
                    // loop.
                    LOGGER.error("Interrupt in data poll", e);
                }
            }

            // This is cleared only after the loop has exited.
            pollRunning = false;
        }, "ChartPoll-" + (threadNumber++));
        dataPollThread.start();
    }


    /**
     * Cleanly shuts down the current views.
     */
    protected void closeViews() {
        // ensure any changes to marker lists and trace colors are saved
        saveColors(false);
        // Colours, annotations and window properties are saved before annotations are cleared, so
        // nothing is lost by the clear.
        saveAnnotations();
        saveWindowProperties();
        // stop the markers recording anything we may do next
        clearAnnotations(false);

        // The flag is true only while views are shut down and canvases cleared. The finally block
        // resets it even if shutdown throws.
        closeViewsInProgress = true;
        try {
            getStreamSource().shutdownAllViews();
            // A canvas may not exist yet, so each one is checked before it is cleared.
            if (mainChart2dCanvas != null) {
                mainChart2dCanvas.clear();
            }
            if (timeline2dCanvas != null) {
                timeline2dCanvas.clear();
            }
        } finally {
            closeViewsInProgress = false;
        }
    }


    /**
     * Call this if we no longer require the UI Timer, the Data task threads etc
     */
    public void closeThreads() {
        // close down our background threads as we exit
        terminatePoll = true;

        if (displayUpdateTimer != null) {
            displayUpdateTimer.stop();
        }

        if (dataPollThread != null) {
            try {
                // Waits for the poll thread to notice terminatePoll and leave its loop.
                dataPollThread.join();
            } catch (InterruptedException e) {
                // If interrupted while waiting, this returns without waiting any further for the
                // poll thread.
                LOGGER.error("Interrupt in closeThreads", e);
            }
        }
    }

    private void addToRunningList(String str) {
        // Locks the list itself, the same monitor the synchronized wrapper uses. The add is then
        // serialized with any block that holds the list while iterating.
        synchronized (runningStreams) {
            runningStreams.add(str);
        }
    }

    private void removeFromRunningList(String str) {
        synchronized (runningStreams) {
            runningStreams.remove(str);
        }
    }

    private void attachStreamSourceEvents(StreamSource liveSource) {
        addStreamStateListener(liveSource);
        addDataAvailableListener(liveSource, this);
    }

    private void addDataAvailableListener(StreamSource liveSource, StreamSource.OnDataAvailableEventListener listener) {
        liveSource.setDataAvailableEvent(listener);
    }

    public void addStreamStateListener(StreamSource liveSource) {
        liveSource.getStreamStateStrProperty().addListener((observable, oldValue, newValue) ->
                _lambda$addStreamStateListener$0(observable, (String) oldValue, (String) newValue));
        liveSource.getStreamStateProperty().addListener((observable, oldValue, newValue) ->
                _lambda$addStreamStateListener$1(liveSource, observable, (StreamStates) oldValue, (StreamStates) newValue));
    }


    private void createViews() {
        // Existing views are shut down before new ones replace them.
        if (mainChart2dCanvas.mainView != null) {
            mainChart2dCanvas.mainView.shutdown();
        }

        if (timeline2dCanvas.mainView != null) {
            timeline2dCanvas.mainView.shutdown();
        }

        mainChart2dCanvas.mainView = getStreamSource().createView(0);
        mainChart2dCanvas.mainView.setReadLock(readLock);
        mainChart2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());

        // attach the view
        timeline2dCanvas.mainView = getStreamSource().createView(0);

        mainChart2dCanvas.mainView.setViewOwner("MainChart");
        timeline2dCanvas.mainView.setViewOwner("Timeline");
        timeline2dCanvas.mainView.setReadLock(readLock);
        timeline2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());

        allowSimultaneousReads.addListener((observable, oldValue, newValue) ->
                _lambda$createViews$0(observable, (Boolean) oldValue, (Boolean) newValue));

        configureMainChartReadMonitors();
        configureTimelineReadMonitors();
    }


    private void configureMainChartReadMonitors() {
        if (DebugUtil.isShowPerformanceControls()) {
            // These consumers run on the read threads. Stats updates are moved onto the FX thread,
            // and the consumers are set only when performance controls are shown.
            mainChart2dCanvas.mainView.setReadTimeConsumer(nextTime -> JavaFXUtilities.runOnFxThread(() -> {
                mainChartUIStats.getReadStat().next(nextTime);
                mainChartUIStats.incrementCompletedReads();
            }));
            mainChart2dCanvas.mainView.setDiskBytesReadConsumer(nextReadCount -> JavaFXUtilities.runOnFxThread(() -> {
                mainChartUIStats.getBytesReadStat().next(nextReadCount);
            }));
            mainChart2dCanvas.mainView.setRateConsumer(nextRate -> JavaFXUtilities.runOnFxThread(() -> {
                mainChartUIStats.getReadRateStat().next(nextRate);
            }));
            // Only partial reads are counted. Complete reads are ignored here.
            mainChart2dCanvas.mainView.setPartialReadsConsumer(aBoolean -> {
                if (aBoolean) {
                    JavaFXUtilities.runOnFxThread(mainChartUIStats::incrementPartialReadCount);
                }
            });
        }
    }

    private void configureTimelineReadMonitors() {
        if (DebugUtil.isShowPerformanceControls()) {
            // Same as the main chart monitors, but feeding the timeline stats.
            timeline2dCanvas.mainView.setReadTimeConsumer(nextTime -> JavaFXUtilities.runOnFxThread(() -> {
                timelineChartUIStats.getReadStat().next(nextTime);
                timelineChartUIStats.incrementCompletedReads();
            }));
            timeline2dCanvas.mainView.setDiskBytesReadConsumer(nextReadCount -> JavaFXUtilities.runOnFxThread(() -> {
                timelineChartUIStats.getBytesReadStat().next(nextReadCount);
            }));
            timeline2dCanvas.mainView.setRateConsumer(nextRate -> JavaFXUtilities.runOnFxThread(() -> {
                timelineChartUIStats.getReadRateStat().next(nextRate);
            }));
            timeline2dCanvas.mainView.setPartialReadsConsumer(aBoolean -> {
                if (aBoolean) {
                    JavaFXUtilities.runOnFxThread(timelineChartUIStats::incrementPartialReadCount);
                }
            });
        }
    }


    /**
     * @return the default window duration.
     */
    private Duration calculateDefaultWindowDuration() {
        return Duration.ofMillis(200);
    }

    /**
     * @return the minimum window duration.
     */
    private Duration calculateMinimumWindowDuration() {
        // The minimum window must hold 3 samples. For example, a fastest group period of 1,000 ns
        // gives 3,000 ns. With no channels, a fixed 3,000 ns is used.
        if (isLiveConnection().get()) {
            // use the sample period of the fastest channel group
            DeviceChannels deviceChannelsRef = getDeviceChannelsRef();
            if (deviceChannelsRef.isEmpty()) {
                return Duration.ofNanos(3000);
            }
            int fastestSampleTimeGroupIndex = deviceChannelsRef.getFastestSampleTimeGroupIndex();
            long samplePeriodNS = deviceChannelsRef.get(fastestSampleTimeGroupIndex).getSampleTime_nS();
            // we need to show 3 points on screen at one time
            return Duration.ofNanos(samplePeriodNS * 3);
        } else {
            // Without a live connection, the stream source's single sample period is used.
            StreamSource streamSource = getStreamSource();
            long samplePeriodNS = streamSource.getSamplePeriod_nS();
            return Duration.ofNanos(samplePeriodNS * 3);
        }
    }


    private void initLocationManagerAsRolling() {
        // --- Reset all limits to current values
        mainChartWindowLocationManager.reset();
        Duration minimumWindowDuration = calculateMinimumWindowDuration();
        mainChartWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);
        timelineWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);

        // lastWindowDuration survives between calls. The default is used only when none has been
        // set.
        if (lastWindowDuration == null) {
            lastWindowDuration = calculateDefaultWindowDuration();
        }
        // Mark our window as rolling with the new duration
        mainChartWindowLocationManager.setRollingMode(lastWindowDuration, Duration.ZERO);
        // In rolling mode the timeline always shows everything.
        timelineWindowLocationManager.setMaximized();
        scaleManager.clearAll();
    }


    /**
     * Explicitly sets our window and timeline locations to the known fixed initial location limits
     */
    private void initLocationManagerAsFixed() {
        // --- Reset all limits to current values
        mainChartWindowLocationManager.reset();

        StreamSource streamSource = getStreamSource();
        long samplePeriodNS = streamSource.getSamplePeriod_nS();

        long firstRecordNumber = streamSource.getFirstRecordNumber();
        // A record number times the sample period gives a time in ns. For example, record 100 at
        // 4,000 ns per sample starts at 400,000 ns.
        long startNanos = firstRecordNumber * samplePeriodNS;
        Duration minimumExtent = Duration.ofNanos(startNanos);
        long lastRecordNumber = streamSource.getLastRecordNumber();
        long endNanos = lastRecordNumber * samplePeriodNS;
        Duration maximumExtent = Duration.ofNanos(endNanos);
        long lengthNanos = endNanos - startNanos;

        Duration minimumWindowDuration = calculateMinimumWindowDuration();
        mainChartWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);
        timelineWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);

        // *** Look in the archive properties if they exist for default window locations
        Duration windowStartFromFile = null;
        Duration windowEndFromFile = null;
        ScaleMode scaleMode = ScaleMode.FIT_TO_ALL_TIME_LIMITS;
        VerticalBounds verticalBounds =  VerticalBounds.MAXIMIZED_BOUNDS;
        StoredCursorProperties storedCursorProperties = null;
        // The file name is appended to the base path with no separator added.
        String windowPropertiesPath = streamSource.getArchiveFileBasePath() + "window.properties";
        windowPropertiesFileLocation = new File(windowPropertiesPath);
        if (windowPropertiesFileLocation.exists()) {
            WindowProperties winProperties = new WindowProperties(streamSource.getArchiveFileBasePath());
            // The timeline values passed here are in microseconds. For example, startNanos 400,000
            // becomes 400 and a 4,000 ns period becomes 4. The int cast truncates, so any period
            // under 1,000 ns becomes 0.
            if (!winProperties.isStartEndTimesInTimelineRange()) {
                // adjust the stored times to match the timeline (values in microseconds)
                winProperties.updateWindowPropertiesToMatchTimeline(startNanos / 1000, endNanos / 1000, (int) (samplePeriodNS / 1000));
            }

            // The file is read only after the range check above.
            Properties windowProperties = new Properties();
            try (FileInputStream fileInputStream = new FileInputStream(windowPropertiesFileLocation)) {
                windowProperties.load(fileInputStream);
                String windowStartRaw = windowProperties.getProperty("window.start");
                // Duration.parse throws NullPointerException when a key is missing, and
                // DateTimeException on bad text. Both are caught below and stop the rest of the
                // load. If start parses but end does not, the pair is not used and the window is
                // centred instead.
                windowStartFromFile = Duration.parse(windowStartRaw);
                String windowEndRaw = windowProperties.getProperty("window.end");
                windowEndFromFile = Duration.parse(windowEndRaw);
                String scaleModeRaw = windowProperties.getProperty("scale.mode");
                // A missing or unknown scale mode falls back to fitting all time limits.
                scaleMode = ScaleMode.fromString(scaleModeRaw).orElse(ScaleMode.FIT_TO_ALL_TIME_LIMITS);
                verticalBounds = VerticalBounds.fromWindowProperties(windowProperties).orElse(VerticalBounds.MAXIMIZED_BOUNDS);
                // A FRACTION vertical bound is not kept with FIT_TO_LOCAL_LIMITS and falls back to
                // the maximized bounds.
                if (scaleMode == ScaleMode.FIT_TO_LOCAL_LIMITS) {
                    // this would not make any sense
                    if (verticalBounds.getVerticalLocationMode() == VerticalLocationMode.FRACTION) {
                        verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;
                    }
                }
                storedCursorProperties = StoredCursorProperties.fromWindowProperties(windowProperties).orElse(null);
            } catch (NullPointerException | IOException | DateTimeException e) {
                LOGGER.error("Failed to load window properties file from archive", e);
            }
        }

        // --- Timeline Viewer ---
        // Full timeline width shown all the time
        timelineWindowLocationManager.setMinimumExtent(minimumExtent);
        // The timeline gets the whole recording extent before it is maximized to those limits.
        timelineWindowLocationManager.setMaximumTimeExtent(maximumExtent);
        timelineWindowLocationManager.setMaximized();       // uses limits set above

        // --- Channel Data Viewer ---
        mainChartWindowLocationManager.setMinimumExtent(minimumExtent);
        mainChartWindowLocationManager.setMaximumTimeExtent(maximumExtent);

        // This replaces the field and is null when there is no file or no stored cursors.
        this.storedCursorProperties = storedCursorProperties;

        // --- Viewing Window Init ---
        Duration defaultWindowDuration;
        // Stored times are used as they are only when both were read.
        if (windowStartFromFile != null && windowEndFromFile != null) {
            // custom to the archive, so we use directly without manipulation
            defaultWindowDuration = windowEndFromFile.minus(windowStartFromFile);
            mainChartWindowLocationManager.setFixedLocation(windowStartFromFile, windowEndFromFile, verticalBounds);
        } else {
            // centre the default window on the recording
            long centreNS = startNanos + lengthNanos / 2;
            defaultWindowDuration = calculateDefaultWindowDuration();
            long deltaNS = Math.round((double)defaultWindowDuration.toNanos() / 2.0);
            Duration windowTimeLimit1 = Duration.ofNanos(centreNS - deltaNS);
            Duration windowTimeLimit2 = Duration.ofNanos(centreNS + deltaNS);
            mainChartWindowLocationManager.setFixedLocation(windowTimeLimit1, windowTimeLimit2, VerticalBounds.MAXIMIZED_BOUNDS);
        }
        // This is set only once, so a duration already chosen is kept.
        if (lastWindowDuration == null) {
            // The fixed length duration that will be set, if the user switches to Rolling mode
            lastWindowDuration = defaultWindowDuration; // is previous duration if available, else a default size
        }
        // --- Scale Manager settings ---
        scaleManager.setScaleMode(scaleMode);
        scaleManager.clearAll();
    }

    // ==================== Window Management =======================================================

    /**
     * Saves the current window location, scale mode and cursors to the window properties file.
     */
    private void saveWindowProperties() {
        Properties properties = new Properties();
        // Duration.toString writes ISO-8601, the form Duration.parse reads back when loading. The
        // keys match those read in initLocationManagerAsFixed.
        WindowLocation currentWindowLocation = mainChartWindowLocationManager.getCurrentWindowLocation();
        properties.setProperty("window.start", currentWindowLocation.getStartTime().toString());
        properties.setProperty("window.end", currentWindowLocation.getEndTime().toString());
        VerticalBounds verticalBounds = currentWindowLocation.getVerticalBounds();
        verticalBounds.populateWindowProperties(properties);
        // store the state of the scaleManager too
        ScaleMode scaleMode = scaleManager.getScaleMode();
        properties.setProperty("scale.mode", scaleMode.toString());

        // save the cursor known x,y units for each in properties
        if (mainChart2dCanvas != null) {
            // Cursors are saved only when the main chart exists.
            StoredCursorProperties.populateCursorProperties(mainChart2dCanvas.getXYCursors(), properties);
        }

        // Until fixed mode has set a location, the properties are built but never written.
        if (windowPropertiesFileLocation != null) {
            try (FileOutputStream outputStream = new FileOutputStream(windowPropertiesFileLocation)) {
                properties.store(outputStream, "Times are ISO-8601 duration format PnDTnHnMn.nS");
            } catch (IOException e) {
                LOGGER.error("Failed to save window properties file", e);
            }
        }
    }

}
