package application;

import Channels.ChannelInfoRecord;

import ElraVio.FXChart2d;
import annotations.Annotations;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;

import valdeTor.ArchiveLoadingProgressDialog;
import valdeTor.DSViewArchiveLoadingProgressDialog;
import valdeTor.TLCacheArchiveLoadingProgressDialog;
import com.quarch.qc.utils.pairs.LongLongPair;

import dataSource.BufferDataStats;
import dataSource.DataStreamView;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadGroupData;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import location.TimeLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sparseData.SparseDataInFile;

import utils.DebugUtil;
import utils.stats.CacheStats;

/**
 * Drives two charts over one stream source: the main chart and the timeline. Each chart has its
 * own view, read request block, result queue, stats array and throttle. Both share one read lock.
 */
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface,
        SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;
    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
    /**
     * This and the other update flags are cleared just before a read is triggered, and may be
     * raised again afterwards.
     */
    private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);

    private final IntegerProperty mainChartReadMinDelayMs = new SimpleIntegerProperty(0);
    private final IntegerProperty timelineReadMinDelayMs = new SimpleIntegerProperty(0);

    /**
     * Fair lock, so queued readers from the two views acquire it in arrival order. It is handed to
     * each view as it is created.
     */
    private final Lock readLock = new ReentrantLock(true);     // will be shared by main view and the timeline view
    private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(true);
    private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(),
            statSampleCount, 0.75);
    private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(),
            statSampleCount, 0.75);
    private TabManager tabManager;

    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null,
            TimeLocationMode.MAXIMIZED);
    /**
     * Countdown of timeline refreshes before a live timeline view is attempted. It is reset to 10
     * after each view is created.
     */
    private int timelineSkipFrameCount = 10;
    private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);

    private final ChartUpdateHelper mainViewHelper = new ChartUpdateHelper();
    private final ChartUpdateHelper timelineViewHelper = new ChartUpdateHelper();
    private boolean mainViewInitialised = false;
    private boolean initialMainChartRead = true;
    private boolean initialTimelineRead = true;
    private ArchiveLoadingProgressDialog archiveLoadingProgressDialog;
    private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);
    /**
     * One block per chart, re-initialised for each read.
     */
    final ReadRequestBlock mainDataRRB = new ReadRequestBlock();
    private BufferDataStats[] mainBufferDataStats = null;
    private Long lastMainChartReadTriggerTime = null;
    final ReadRequestBlock timelineRRB = new ReadRequestBlock();
    private BufferDataStats[] timelineBufferDataStats = null;
    private Long lastTimelineReadTriggerTime = null;
    private final ObjectProperty<Annotations> annotations = new SimpleObjectProperty<>(null);

    /**
     * Each chart's read results arrive on its own queue, which is given to its read request block.
     */
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
    private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);

    /**
     * Volatile so the refresh methods see a close started from another thread.
     */
    private volatile boolean closeViewsInProgress = false;
    boolean headerIsValid = false;

    /**
     * Update the main chart view using the data available in the data buffer list
     *
     */
    private void refreshMainView() {

        // do we have an existing view we can update?
        if (mainChart2dCanvas.mainView != null) {
            // if the view is not working then we should have been notified that the view needs to be updated
            if (mainChart2dCanvas.mainView.status.isFree()) {

                try {
                    if (!awaitingFirstData.get()) {
                        // While first data is awaited, the progress indicator stays armed. The
                        // timeline, by contrast, always disarms it.
                        mainChart2dCanvas.progressIndicator.disarmProgressIndicator();
                    }
                    if (mainChart2dCanvas.mainView.getDataBufferList() != null) {

                        LongLongPair pair = masterGroupTimeFinalRecNumber(mainChart2dCanvas.mainView.getDataBufferList());
                        long timePerCountNS = pair.getP();
                        long datasetFinalRecNo = pair.getQ();
                        // When no sensor qualifies, the timeline view's sample period is used, so
                        // the timeline view is dereferenced here.
                        if (timePerCountNS == -1) {            // No data read
                            timePerCountNS = timeline2dCanvas.mainView.getSamplePeriod_nS();        // Use Timeline's value if no sensor enabled.
                        }
                        // Worked example: final record 40000 at 250000 ns per count gives
                        // 10000000000 ns, a 10 s estimated extent.
                        if (datasetFinalRecNo >= 1L) {                 // If recordings not loaded, skip Est Duration.
                            // ok we have some data
                            Duration duration = Duration.ofNanos((datasetFinalRecNo) * timePerCountNS);
                            // Clearing initialMainChartRead marks that the main chart has an
                            // extent.
                            mainChartWindowLocationManager.setMaximumTimeExtent(duration);     // set Estimated Duration
                            initialMainChartRead = false;
                        }


                        // enable the display menus once chart data has been seen
                        if (isChartDataAvailableProperty.get()) {
                            // The property is set only further down, so the menus are enabled on
                            // the second refresh that sees a buffer list, not the first.
                            Globals.mnuDisplayChart.setDisable(false);
                            Globals.mnuDisplayTimeline.setDisable(false);
                        }

                        // The stats tab may not exist, in which case stats are not pushed.
                        StatsTabPane statsTabPane = tabManager.statsTabPane();
                        if (statsTabPane != null) {
                            statsTabPane.setStats(mainChart2dCanvas.mainView.getDataBufferList());
                        }
                        isChartDataAvailableProperty.set(true);
                    }
                } catch (NullPointerException e) {
                    // due to multi threading on view value - fill/free status etc.
                    // if we get some we are likely to get loads.
                    LOGGER.error("Null pointer during mainViewRefresh", e);
                }


                // if we are not at the end of a live stream then set the archive ready flag so we don't block anything
                mainViewHelper.isFree = true;
                // Outside a live connection the archive is marked ready. refreshMainData can then
                // read without waiting for both views to be free.
                mainViewHelper.isArchiveReady = !isLiveConnection.get();
            }
        } else {
            // we don't have a view so get one
            StreamSource streamSource = getStreamSource();
            if (streamSource != null) {
                if (!isLiveConnection.get()) {
                    // are we confident the stream source is valid?
                    if (streamSource.isValid()) {
                        // yes - we can make a view for this StreamSource object
                        mainChart2dCanvas.mainView = streamSource.createView(0);       // zero view index
                        mainChart2dCanvas.mainView.setViewOwner("MainChart");
                        mainChart2dCanvas.mainView.setReadLock(readLock);
                        mainChart2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());
                        // The flag is set later on the FX thread, so it is not yet true when this
                        // method returns.
                        Platform.runLater(() -> mainViewInitialised = true);

                        // setup read monitoring
                        configureMainChartReadMonitors();
                    }
                } else {
                    // if we are at the end of a live stream and not ready then get ready by setting mainViewInitialised false
                    mainViewInitialised = false;

                    // On a live connection the view is created only once at least one record has
                    // been written and the header is valid. Until then every refresh returns here.
                    if (streamSource.isValid() && streamSource.lastWriteRecordSize.get() > 0 && headerIsValid) {
                        // yes - we can make a view for this StreamSource object
                        mainChart2dCanvas.mainView = streamSource.createView();
                        mainChart2dCanvas.mainView.setViewOwner("MainChart");
                        mainChart2dCanvas.mainView.setReadLock(readLock);
                        mainChart2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());
                        // setup read monitoring
                        configureMainChartReadMonitors();
                    }




                }


            }

        }

    }

    /**
     * Update the timeline view using the data available in the data buffer list
     *
     */
    private void refreshTimelineView() {

        // do we have an existing view we can update?
        if (timeline2dCanvas.mainView != null) {
            // if the view is not working then we should have been notified that the view needs to be updated
            if (timeline2dCanvas.mainView.status.isFree()) {

                try {

                    timeline2dCanvas.progressIndicator.disarmProgressIndicator();
                    if (timeline2dCanvas.mainView.getDataBufferList() != null) {

                        // compute the maximum extent
                        LongLongPair pair = masterGroupTimeFinalRecNumber(timeline2dCanvas.mainView.getDataBufferList());
                        long timePerCountNS = pair.getP();                             // the sampling interval of the master sensor.
                        long datasetFinalRecNo = pair.getQ();         // The final recording Number for master sensor
                        if (datasetFinalRecNo >= 1L) {              // If recordings not loaded, skip Est Duration
                            if (timePerCountNS == -1) {                  // no enabled sensor found
                                timePerCountNS = timeline2dCanvas.mainView.getSamplePeriod_nS();   // Then Timeline must get sampling period from the mainView
                            }
                            Duration duration = Duration.ofNanos((datasetFinalRecNo) * timePerCountNS);    // Time is measured in Nanoseconds
                            timelineWindowLocationManager.setMaximumTimeExtent(duration);
                            // Clearing initialTimelineRead is what makes
                            // loadingLargeRecordingProgressUpdate hide the dialog.
                            initialTimelineRead = false;
                        }
                    }
                } catch (NullPointerException e) {
                    // due to multi threading on view value - fill/free status etc.
                    // if we get some we are likely to get loads.
                    LOGGER.error("Null pointer during timelineViewRefresh", e);
                }


                // if we are not at the end of a live stream then set the archive ready flag so we don't block anything
                timelineViewHelper.isFree = true;
                timelineViewHelper.isArchiveReady = !isLiveConnection.get();

            }
        } else {
            // we don't have a view so get one
            StreamSource streamSource = getStreamSource();
            if (streamSource != null) {
                // are we confident the stream source is valid?
                if (!isLiveConnection.get()) {
                    if (streamSource.isValid()) {
                        // yes - we can make a view for this StreamSource object
                        timeline2dCanvas.mainView = streamSource.createView(0);
                        timeline2dCanvas.mainView.setViewOwner("Timeline");
                        timeline2dCanvas.mainView.setReadLock(readLock);
                        timeline2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());
                        // setup read monitoring
                        configureTimelineReadMonitors();
                    }
                } else {
                    // Pre-decrement: the first attempt happens on the tenth call. If the source is
                    // not yet valid, the count keeps falling below zero, so every later call
                    // retries until a view is made and the count goes back to 10.
                    if (--timelineSkipFrameCount <= 0) {
                        if (streamSource.isValid() && headerIsValid) {
                            // yes - we can make a view for this StreamSource object
                            timeline2dCanvas.mainView = streamSource.createView(0);
                            timeline2dCanvas.mainView.setViewOwner("Timeline");
                            timeline2dCanvas.mainView.setReadLock(readLock);
                            timeline2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());
                            timelineSkipFrameCount = 10;
                            // setup read monitoring
                            configureTimelineReadMonitors();
                        }
                    }

                }
            }
        }
    }


    /**
     * Finds the fastest enabled, non-sparse channel across all buffer lists. Returns its sample
     * time as P and, as Q, the datasetFinalRecNo of the buffer list holding it. Both stay -1 when
     * no such channel exists, e.g. when every channel is disabled or sparse.
     */
    private LongLongPair masterGroupTimeFinalRecNumber(GroupedSourceDataBufferLists dataBufferLists) {
        LongLongPair pair = new LongLongPair(-1L, -1L);
        //Initialise at the Slowest sample rate Then shorter sample rates will be used when calculating the displayed duration - for reasons of safety.
        long fastestSampleTime_nS = Long.MAX_VALUE;
        // iterate over the buffer lists
        for (SourceDataBufferList sourceDataBufferList : dataBufferLists.getGroupedList()) {
            long datasetFinalRecNo = sourceDataBufferList.datasetFinalRecNo;
            if (sourceDataBufferList.bufferList != null) {
                for (SourceDataBuffer_double sdb : sourceDataBufferList.bufferList) {
                    ChannelInfoRecord cir = sdb.getChanelDefinition();

                    // The test is <=, so a later channel with the same sample time replaces Q with
                    // its own list's final record number.
                    if (cir.isEnabled() && cir.getSampleTime_nS() <= fastestSampleTime_nS) {
                        long sampleTime = cir.getSampleTime_nS();
                        int sGroupId = cir.getSortedGroupId();
                        // Sparse groups and channels with a non-positive sample time are skipped,
                        // since they cannot give a sample period to multiply by a record count.
                        if (!SparseDataInFile.isSparseDataGroup(sGroupId) && sampleTime > 0L) {        //e.g. Analogue Input
                            fastestSampleTime_nS = sampleTime;

                            pair.setP(fastestSampleTime_nS);
                            pair.setQ(datasetFinalRecNo);
                        }
                    }
                }
            }
        }
        // both values stay -1 if no enabled non-sparse channel was found
        return pair;
    }


    /**
     * For archives only: shows a loading dialog while the first timeline extent is still unknown,
     * and hides it once that extent is set.
     */
    private void loadingLargeRecordingProgressUpdate(){
        if(isLiveConnection.get()){
            return;
        }
        if (initialTimelineRead){
            if (archiveLoadingProgressDialog == null && timeline2dCanvas.mainView != null) {
                boolean isTimelineRead=false;
                if(CacheStats.getInstance().getRecordingDir() != null) {
                    long totalNumRecordsToRead = CacheStats.getInstance().numberRecords();
                    // Chooses the dialog type: the timeline-cache dialog when the cache is doing
                    // its initial load, otherwise the data-stream-view dialog.
                    isTimelineRead = ReadGroupData.isTimelineCacheInitialLoad(totalNumRecordsToRead);
                }
                if (isTimelineRead) {
                    if (archiveLoadingProgressDialog == null){
                        archiveLoadingProgressDialog = new TLCacheArchiveLoadingProgressDialog();
                    }
                }
                else {

                    // If no data stream view exists yet, no dialog is created and the next call
                    // tries again.
                    DataStreamView dataStreamView = timeline2dCanvas.mainView.getRoFileSource().getClDataStreamView();
                    if (dataStreamView != null) {
                        // does the dialog exist - if not create it
                        if (archiveLoadingProgressDialog == null) {
                            archiveLoadingProgressDialog = new DSViewArchiveLoadingProgressDialog(dataStreamView);
                        }
                    }

                }
            }

            if (archiveLoadingProgressDialog != null && !archiveLoadingProgressDialog.isShowing()) {
                archiveLoadingProgressDialog.show();
                // The main canvas stays hidden while the dialog shows and is restored when the
                // dialog is hidden below.
                mainChart2dCanvas.setHideCanvas(true);
            }


        }else {
            if (archiveLoadingProgressDialog != null && archiveLoadingProgressDialog.isShowing()) {
                archiveLoadingProgressDialog.hide();
                // Dropped so a later load builds a fresh dialog.
                archiveLoadingProgressDialog = null;
                mainChart2dCanvas.setHideCanvas(false);
                // Clears the centre label once the dialog is gone.
                toggleChartCenterLabel(false, "");
            }
        }
    }

    /**
     * Take on object-wide time locations from the location manager
     *
     * trigger the record request from background thread thus supporting multi tasking
     * @param dataReadRequired false makes the method return without triggering a read
     */
    private void refreshMainData(boolean dataReadRequired){
        // No reads are triggered while views are being closed.
        if(closeViewsInProgress){
            return;
        }
        // No device channels means nothing to size the stats array or request.
        if (getDeviceChannelsRef() == null){
            return;
        }

        // A read proceeds when this chart's archive is ready, or when neither view is mid-fill.
        if (mainViewHelper.isArchiveReady || (mainViewHelper.isFree && timelineViewHelper.isFree)) {
            double dataAreaWidth = mainChart2dCanvas.getDataAreaWidth();
            // Assumes the main view exists; refreshMainView is what creates it.
            if (!mainChart2dCanvas.mainView.isHasData()) {
                return;
            }
            if (!dataReadRequired) {
                return;
            }


            long currentTimeMillis = System.currentTimeMillis();
            // Throttle: a read is dropped when the previous trigger was less than the minimum
            // delay ago. With the default delay of 0 it never drops.
            if (lastMainChartReadTriggerTime != null && (currentTimeMillis - lastMainChartReadTriggerTime) < mainChartReadMinDelayMs.get()) {
                return;
            }


            // reset this before triggering read
            mainChartLocationUpdateRequired.set(false);

            // reset the maximum time extent flag before triggering read - we may raise the flag again if triggering a read
            mainChartMaxExtentUpdateRequired.set(false);

            // reset the forced re-read flag
            forceMainChartReread.set(false);
            // The source's sample period is used when it is valid; otherwise the y-axis list's
            // time per count is used.
            StreamSource streamSource = getStreamSource();
            final long dataGrouprrbTimePerCount;
            if (streamSource.isValid()) {
                dataGrouprrbTimePerCount = streamSource.getSamplePeriod_nS();
            } else {
                dataGrouprrbTimePerCount = mainChart2dCanvas.yAxisList.getTimePerCount_nS();
            }

            //populate start record number and data count from startTime and endTime window

            WindowLocation windowLocation = mainChartWindowLocationManager.getCurrentWindowLocation();

            //starting time of the window
            long startTimeNanos = Math.max(0L, windowLocation.getStartTime().toNanos());

            //start record number - floor of startTime divided by recordingTimePerCount  //@todo What about agressive vs non-agressive
            long startRecNo = Math.round(Math.floor((double) startTimeNanos / (double) dataGrouprrbTimePerCount));

            //last time corresponding to the window
            long endTimeNanos = Math.max(0L, windowLocation.getEndTime().toNanos());

            //last record number - ceiling of endTime divided by recordingTimePerCount //@todo What about agressive vs non-agressive
            long endRecNo = Math.round(Math.ceil((double) endTimeNanos / (double) dataGrouprrbTimePerCount));

            mainChartUIStats.nextWindowDuration(windowLocation.getDuration().toNanos());

            // Worked example: a window of records 3000 to 23000 on an 800-pixel area gives 20000 /
            // 800 = 25.0. The factor stays 1.0 while the maximum extent is zero.
            double windowZoomFactor = 1.0;
            if (!mainChartWindowLocationManager.getMaximumExtent().equals(Duration.ZERO)) {

                //number of output points spanned by the selected location - window width
                long recordCount = endRecNo - startRecNo;

                //todo - remove zoom and speed up
                //windowZoomFactor is not a power of 2
                windowZoomFactor = (double) recordCount / dataAreaWidth;
            }

            // if the output width is not positive the chart is not yet laid out - ignore
            if (dataAreaWidth > 0) {

                // While the view is filling, its status is not free, so the refresh methods leave
                // it alone until the read completes.
                mainChart2dCanvas.mainView.status.setFilling();

                // We will have a progress indicator mid-way down the gap between charts
                mainChart2dCanvas.progressIndicator.armProgressIndicator(true);

                // (re)create the stats array when missing or when the channel count changed
                if (mainBufferDataStats == null || mainBufferDataStats.length != getDeviceChannelsRef().size()) {
                    // The array is rebuilt when missing or when the channel count changes. The
                    // main chart uses full stats; the timeline uses min/max only.
                    mainBufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(getDeviceChannelsRef().size());
                }
                // Cleared on every read so values from the previous window do not carry over.
                BufferDataStats.clearAll(mainBufferDataStats);

                // The width is truncated to whole points, e.g. 799.6 becomes 799. Results are
                // delivered to mainChartDataQ.
                mainDataRRB.initialise(mainChartDataQ,
                        (int) dataAreaWidth, windowZoomFactor,
                        getDeviceChannelsRef(), startRecNo, endRecNo,
                        mainBufferDataStats,
                        startTimeNanos,
                        endTimeNanos,
                        mainChart2dCanvas.progressIndicator.getProgressPercentage_x100());

                DebugUtil.devDebugMsgln("(int)dataAreaWidth " + (int) dataAreaWidth + " windowZoomFactor = " + windowZoomFactor + " startRecNo= " + startRecNo);
                // The main chart never stretches the final point; the timeline does.
                mainDataRRB.allowStretchToFill = false;     // No stretching of final point
                mainChart2dCanvas.mainView.readData(mainDataRRB);

                // The timestamp is taken after readData returns, so the throttle interval counts
                // from the end of the trigger.
                lastMainChartReadTriggerTime = System.currentTimeMillis();
                mainChartUIStats.incrementReadRequestCount();

            }
        }
    }


    /**
     * Take on object-wide time locations from the location manager and ask for data from the current stream source
     *
     * Trigger the record request from background thread thus supporting multi tasking
     * @param dataReadRequired false makes the method return without triggering a read
     * @param streamInProgress true if we are in a stream - user has position track option selected
     */
    private void refreshTimelineData(boolean dataReadRequired, boolean streamInProgress){
        if(closeViewsInProgress){
            return;
        }
        if (getDeviceChannelsRef() == null){
            return;
        }

        // Same gate as the main chart, but using the timeline's own archive-ready flag.
        if (timelineViewHelper.isArchiveReady || (mainViewHelper.isFree && timelineViewHelper.isFree)) {
            if (!timeline2dCanvas.mainView.isHasData()) {
                return;
            }
            if (!dataReadRequired){
                return;
            }
            // if timelineReadMinDelayMs is set then reject an update request if it is
            // too soon since the last update
            long currentTimeMillis = System.currentTimeMillis();
            if (lastTimelineReadTriggerTime != null && (currentTimeMillis - lastTimelineReadTriggerTime) < timelineReadMinDelayMs.get()) {
                return;
            }

            // reset updateRequired flag - this should be flagged again by consumers as needed
            timelineLocationUpdateRequired.set(false);

            // reset the maximum time extent flag before triggering read - we may raise the flag again if triggering a read
            timelineMaxExtentUpdateRequired.set(false);

            // reset forceTimelineReread flag
            forceTimelineReread.set(false);


            // The Location of the window - startTime and endTime variables.
            WindowLocation windowLocation = timelineWindowLocationManager.getCurrentWindowLocation();
            StreamSource streamSource = getStreamSource();
            final long dataGrouprrbTimePerCount;
            if (streamSource.isValid()) {
                dataGrouprrbTimePerCount = streamSource.getSamplePeriod_nS();
            } else {
                dataGrouprrbTimePerCount = mainChart2dCanvas.yAxisList.getTimePerCount_nS();
            }

            //populate start record number and data count from startTime and endTime window

            //starting time of the window
            long startTimeNanos = Math.max(0L, windowLocation.getStartTime().toNanos());

            //start record number - floor of startTime divided by recordingTimePerCount  //@todo What about agressive vs non-agressive
            long startRecNo = Math.round(Math.floor((double) startTimeNanos / (double) dataGrouprrbTimePerCount));

            //last time corresponding to the window
            long endTimeNanos = Math.max(0L, windowLocation.getEndTime().toNanos());

            //last record number - ceiling of endTime divided by recordingTimePerCount   //@todo What about agressive vs non-agressive
            long endRecNo = Math.round(Math.ceil((double) endTimeNanos / (double) dataGrouprrbTimePerCount));

            //width of output timeline chart
            double pointsInChart = timeline2dCanvas.getDataAreaWidth();

            //determine zoom factor from the number of records spanned by the window and the chart width
            double timelineZoomFactor = -1;
            // Worked example: 20000 records over 800 points gives 25. Adding 1 gives 26, log2 of
            // 26 is about 4.7, ceil gives 5, and the factor is 32. A zero record count gives 1.
            // The factor stays -1 while the maximum extent is zero.
            if (!timelineWindowLocationManager.getMaximumExtent().equals(Duration.ZERO)) {
                long recordCount = endRecNo - startRecNo;

                // Round up to the next power of 2
                // - for higher zoom factors the data will be binned according to the zoomFactors of 2, 4, 8 ...
                timelineZoomFactor = Math.pow(2.0, Math.ceil(Math.log(recordCount / pointsInChart + 1.0) / Math.log(2.0)));
            }


            // if the output width is not positive the chart is not yet laid out - ignore
            if (pointsInChart > 0) {

                // mark chart as filling
                timeline2dCanvas.mainView.status.setFilling();

                // We will have a progress indicator mid-way down the gap between charts
                timeline2dCanvas.progressIndicator.armProgressIndicator(true);

                if (timelineBufferDataStats == null ||
                        timelineBufferDataStats.length != getDeviceChannelsRef().size()) {
                    // Min/max stats only for the timeline.
                    timelineBufferDataStats = BufferDataStats.makeArrayBufferDataStatsMinMax(getDeviceChannelsRef().size());
                }
                BufferDataStats.clearAll(timelineBufferDataStats);

                // if the streamInProgress is true and we have a maximized timeline then request an open-ended read
                // with no zoom factor and no end record
                boolean fuzzyBehavior = streamInProgress && (timelineWindowLocationManager.getLocationMode() == TimeLocationMode.MAXIMIZED);
                // Open-ended read: zoom factor -1 and end record -1, so the read is not bounded by
                // the current window end.
                if (fuzzyBehavior) {
                    timelineRRB.initialise(timelineDataQ, (int) pointsInChart, -1.0,
                            getDeviceChannelsRef(), startRecNo, -1, timelineBufferDataStats,
                            startTimeNanos,
                            endTimeNanos,
                            timeline2dCanvas.progressIndicator.getProgressPercentage_x100());
                } else {
                    timelineRRB.initialise(timelineDataQ, (int) pointsInChart, timelineZoomFactor,
                            getDeviceChannelsRef(), startRecNo, endRecNo, timelineBufferDataStats,
                            startTimeNanos,
                            endTimeNanos,
                            timeline2dCanvas.progressIndicator.getProgressPercentage_x100());
                }
                // The timeline may widen its final point to fill the chart.
                timelineRRB.allowStretchToFill = true;     // allow last point to be stretched making it wider
                timeline2dCanvas.mainView.readData(timelineRRB);

                lastTimelineReadTriggerTime = System.currentTimeMillis();
                timelineChartUIStats.incrementReadRequestCount();
            }
        }
    }


    public ObjectProperty<Annotations> getAnnotationsObjectProperty() {
        return annotations;
    }

    public Annotations getAnnotations() {
        return annotations.get();
    }

    void setAnnotations(Annotations annotations) {
        this.annotations.set(annotations);
    }

    /**
     * After we have a streaming datasource active and linked to the dialog we attempt to load the annotations
     */
    private void loadAnnotations() {
        // refresh the annotation markers before loading
        refreshAnnotationMarkers();

        // Archive annotations use the archive base path; createAnnotations uses the live base
        // path.
        Annotations annoationsFromFile = new Annotations(getStreamSource().getArchiveFileBasePath(),
                getStreamSource().getSamplePeriod_nS());
        annoationsFromFile.loadFromFile();

        // assign result
        setAnnotations(annoationsFromFile);

        // ensure the annotations are connected to the graphs
        linkAnnotations();

    }

    /**
     * Clear the current annotations from both charts and drop them
     */

    private void clearAnnotations(boolean clearMarkers) {
        // With no annotations loaded nothing happens, and markers are not refreshed even when
        // clearMarkers is true.
        if (getAnnotations() != null) {

            // clear annotations from the chart renderer
            if (mainChart2dCanvas != null) {
                mainChart2dCanvas.clearAnnotations();
            }

            // clear annotations from the Timeline renderer
            if (timeline2dCanvas != null) {
                timeline2dCanvas.clearAnnotations();
            }

            // clear annotations from the annotations object
            getAnnotations().clear();

            // de-reference the annotations Object
            setAnnotations(null);

            // clear the markers if requested
            if (clearMarkers) {
                refreshAnnotationMarkers();
            }

        }

    }

    /**
     * Create new annotations for the current stream source
     */
    private void createAnnotations() {
        // before creating we may need to clean up
        clearAnnotations(false);

        // create new annotations using the current stream source live file base path
        setAnnotations(new Annotations(getStreamSource().getLiveFileBasePath(),
                getStreamSource().getSamplePeriod_nS()));

        // link the freshly created annotations to the Canvas charts
        linkAnnotations();

    }


}
