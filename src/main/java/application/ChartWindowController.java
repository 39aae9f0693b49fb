package application;

import FileIO.StoredCursorProperties;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import quataLio.QuataLio;
import annotations.Annotations;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UILongStat;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.sampleTime.SampleTimeController;

import valdeTor.ArchiveLoadingProgressDialog;

import gartaLin.GartaLinControls;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.MainChartTimelineContextMenu;
import gartaLin.TimelineHighlightRegion;
import color.MutableColorPropertyProvider;

import com.quarch.channels.ChannelManager;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;

import deviceUIControllerInterface.DeviceInfoBase;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import location.TimeLocationMode;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.StatsGridProperties;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;

import utils.DebugUtil;
import utils.TimeFormatRecordGroup;
import utils.javafx.QAnimationTimer;

/**
 * Controller for one chart window that pairs a main chart with a timeline chart. It also
 * implements StreamSource.OnDataAvailableEventListener, so a stream source can call it when data
 * is ready. Fields below that more than one thread may touch are atomics, volatile, or wrapped in
 * synchronized collections.
 */
public class ChartWindowController implements
        ChartWindowInterface,
        TimelineMenuInterface,
        SaveAsInterface,
        ExportToCSVInterface,
        StreamingInterface,
        StreamingPreferences,
        StreamSource.OnDataAvailableEventListener
        {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    // ******************************************************
    // class members
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    /**
     * flags describing whether a chart view is free to update and whether its archive is ready
     */
    static class ChartUpdateHelper {
        /**
         * Both flags start false. A new view is neither free to update nor holding a ready archive
         * until something sets them.
         */
        boolean isFree = false;
        boolean isArchiveReady = false;
    }

    static class InitialDataValues {
        /**
         * Each DeviceValue is built from the set of strings the device may report for that
         * setting. The run power state below also takes a second array, which is a subset of its
         * first.
         */
        DeviceValue<String> enableTriggerMode = new DeviceValue<>(new String[]{"MANUAL", "EXTERNAL"});
        DeviceValue<String> runPowerState = new DeviceValue<>(new String[]{"ON", "OFF", "PLUGGED", "PULLED"},
                new String[]{"PLUGGED", "PULLED"});
    }

    private AvailableDiskSpace availableDiskSpace;

    public HBox toolbarFreeDiskSpaceIndicatorContainer;
    public HBox toolbarMessageIndicatorContainer;
    public HBox toolbarRecordingDirContainer;
    public HBox zoomControlContainer;

    public HBox liveStreamControlContainer;

    public HBox scaleControlContainer;

    public HBox connectionTypeIdentifierContainer;
    public ToggleButton hoverHighlightButton;

    public HBox   voltageControlContainer;

    // *********************************************************************************************
    // statics and locks
    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
    /**
     * Static, so every chart window shares this one list. The synchronized wrapper guards single
     * calls such as add or remove. Iterating it needs a block synchronized on the list itself, or
     * a concurrent change may throw ConcurrentModificationException.
     */
    private static final List<String> runningStreams = Collections.synchronizedList(new LinkedList<>());

    // these flags are set to indicate that one of the views needs to be
    // repositioned on the next update loop
    private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
    /**
     * Together with the flag above, these are AtomicBooleans so a request can be raised on one
     * thread and read by the update loop on another without sharing a lock. All four start false,
     * so no repositioning is pending after construction.
     */
    private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);

    private final BooleanProperty liveRepositioning = new SimpleBooleanProperty(false);

    // =============================================
    // switches to pause the main chart and timeline reads
    private final BooleanProperty pauseAllReads = new SimpleBooleanProperty(false);
    private final BooleanProperty pauseMainChartReads = new SimpleBooleanProperty(false);

    /**
     * a minimum delay to have introduced between updates, used to see smooth changes on the UI
     */
    private final IntegerProperty mainChartReadMinDelayMs = new SimpleIntegerProperty(0);
    /**
     * Timeline counterparts of the main chart pause switch and minimum delay. They default to not
     * paused and 0 ms of added delay.
     */
    private final BooleanProperty pauseTimelineReads = new SimpleBooleanProperty(false);
    private final IntegerProperty timelineReadMinDelayMs = new SimpleIntegerProperty(0);

    /**
     * the minimum time period to be used between screen updates
     */
    private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);

    /**
     * this is used to protect the actual timeline and main chart reads
     */
    private final Lock readLock = new ReentrantLock(true);

    /**
     * whether main chart and timeline reads may run at the same time
     */
    private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(true);

    /**
     * the number of sample values to use in the rolling performance statistics display
     */
    private final IntegerProperty statSampleCount = new SimpleIntegerProperty(50);

    /**
     * DebugUtil.isShowPerformanceControls() is read once, when these fields are built, so changing
     * it later does not reach these stats objects. All four stats objects are handed the same
     * statSampleCount property object.
     */
    private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
    private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
    private final UILongStat overallUpdateLoop = new UILongStat(DebugUtil.isShowPerformanceControls(), statSampleCount);

    private final UIWriteStats writeStats = new UIWriteStats(DebugUtil.isShowPerformanceControls(), statSampleCount);

    private final Snapshot snapshot = new Snapshot(this);

    public UILongStat getOverallUpdateLoop() {
        return overallUpdateLoop;
    }

    public UIChartStats getMainChartUIStats() {
        return mainChartUIStats;
    }

    public UIChartStats getTimelineChartUIStats() {
        return timelineChartUIStats;
    }

    public UIWriteStats getWriteStats() {
        return writeStats;
    }

    public BooleanProperty pauseAllReadsProperty() {
        return pauseAllReads;
    }

    public BooleanProperty pauseMainChartReadsProperty() {
        return pauseMainChartReads;
    }

    public IntegerProperty mainChartReadMinDelayMsProperty() {
        return mainChartReadMinDelayMs;
    }

    public BooleanProperty pauseTimelineReadsProperty() {
        return pauseTimelineReads;
    }

    public IntegerProperty timelineReadMinDelayMsProperty() {
        return timelineReadMinDelayMs;
    }

    public DoubleProperty updateMinDelayPeriodSecondsProperty() {
        return updateMinDelayPeriodSeconds;
    }

    public BooleanProperty allowSimultaneousReadsProperty() {
        return allowSimultaneousReads;
    }

    public BooleanProperty liveRepositioningProperty() {
        return liveRepositioning;
    }

    public IntegerProperty statSampleCountProperty() {
        return statSampleCount;
    }

    // ======================================================================
    private MutableColorPropertyProvider colorPropertyProvider;


    private Node snapshotChannelComponent;

    // ******************************************************
    // main chart utility classes
    private StreamToggleButton streamToggleButton;
    private TabManager tabManager;
    private ChartSplitManager chartSplitManager;

    private final BooleanProperty hoverHighlight = new SimpleBooleanProperty(true);
    private Duration lastWindowDuration = null;

    private ZoomControl zoomControl;

    private StoredCursorProperties storedCursorProperties = null;

    /**
     * The synchronized wrapper covers single get and put calls only. Iterating keySet, values or
     * entrySet must hold the map's own lock.
     */
    private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());


    // ******************************************************
    // Main timeline upkeep
    /**
     * determine the best positioning and size for the 2D view
     */
    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    /**
     * WindowLocation manager for the timeline chart, using the MAXIMIZED TimeLocationMode
     */
    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);
    private final ScaleManager scaleManager = new ScaleManager(10); // 10 is the starting value

    @Override
    public WindowLocationManager getMainChartWindowLocationManager() {
        return mainChartWindowLocationManager;
    }

    @Override
    public WindowLocationManager getTimelineWindowLocationManager() {
        return timelineWindowLocationManager;
    }

    private final ChannelManager channelManager = new ChannelManager();

    // ******************************************************
    // FXML defined fields
    /**
     * the top level anchorpane
     */
    @FXML
    private AnchorPane chartWin;

    /**
     * the container for the left tabpane, chart and timeline, and right tabpane
     */
    @FXML
    private HBox mainSplitContainer;
    /**
     * the left tab drawer/panel view
     */
    @FXML
    private TabPane leftTabPane;
    /**
     * the divider between the left tabpane and the chart
     */
    @FXML
    private Pane dividerLeft;

    /**
     * the vertical box holding the chart and the timeline
     */
    @FXML
    private VBox chartAndTimelineSplitPane;

    /**
     * the top level pane for the main chart
     */
    @FXML
    private Pane innerChartWinChartPane;

    /**
     * the divider between the chart and the timeline
     */
    @FXML
    private Pane dividerChart;

    /**
     * the inner pane for the timeline chart and navigation bar
     */
    @FXML
    private Pane innerChartWinTimelinePane;

    /**
     * the divider between the chart and the right tabpane
     */
    @FXML
    private Pane dividerRight;
    /**
     * the right tab drawer/panel view
     */
    @FXML
    private TabPane rightTabPane;

    @FXML
    public ToolBar mainToolbar;
    @FXML
    private Button btnSnapshot;
    @FXML
    public Button btnConnectionType;
    @FXML
    private Button btnSaveAs;
    @FXML
    private HBox hboxStreamingControls;
    @FXML
    private HBox hboxSampleTime;
    private SampleTimeController sampleTimeController;

    private QAnimationTimer displayUpdateTimer;

    // ******************************************************
    // vars essentials for this view

    /**
     * the wrapping object for the device channels from the open archive / file
     */
    private final SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<>(new DeviceChannels());

    private final DeviceChannels preLoadedDeviceChannels = new DeviceChannels();

    /**
     * Static final, so every window resets its timeline skip counter to the same value of 10. The
     * counter below starts at that value rather than at 0.
     */
    private static final int timelineSkipFrameResetValue = 10;
    private int timelineSkipFrameCount = timelineSkipFrameResetValue;

    private GartaLinControls gartaLinControls;

    // ******************************************************
    // vars to be accessbile in class
    public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
    private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();
    private ChartWindowHighlightRegion chartWindowHighlightRegion;
    private TimelineHighlightRegion timelineHighlightRegion;
    private MainChartTimelineContextMenu mainChart2dContextMenu;
    private MainChartTimelineContextMenu timelineContextMenu;

    /**
     * used to tell the main chart to clear the annotation markers; each change of the value is a new request
     */
    public IntegerProperty notifyAnnotationMarkersClear = new SimpleIntegerProperty(0);

    /**
     * asks the main chart to clear the annotation markers by bumping the notification counter
     */
    public void refreshAnnotationMarkers() {
        // This adds one instead of setting a fixed value because a JavaFX property listener fires
        // only when the value changes. Setting 5 to 5 notifies no one, while 5 to 6 always does.
        // Past Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE, which is still a change, so
        // overflow never swallows a request.
        notifyAnnotationMarkersClear.set(notifyAnnotationMarkersClear.get() + 1);
    }

    /**
     * Starts false. As an AtomicBoolean it can be tested and changed from different threads
     * without a lock.
     */
    private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);
    /**
     * Separate instances keep the main chart and timeline flags independent, so one view becoming
     * free or ready says nothing about the other.
     */
    private final ChartUpdateHelper mainViewHelper = new ChartUpdateHelper();
    private final ChartUpdateHelper timelineViewHelper = new ChartUpdateHelper();
    protected String recordingName = "";

    private File windowPropertiesFileLocation = null;
    private File colorPropertiesFileLocation = null;
    private StreamControlProperties streamControlProperties;

    private final TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();
    private final Label chartCenterLabel = new Label();

    private final List<Runnable> shutdownTasks = new ArrayList<>();
    private final AtomicBoolean sourceLinked = new AtomicBoolean(false);
    private boolean mainViewInitialised = false;

    /**
     * used to ensure that we always fire a call to read the primary data in loop to the main chart at first load, even if it seems
     * that we are under-size
     */
    private boolean initialMainChartRead = true;
    /**
     * used to ensure that we always fire a call to read the primary data in loop to the timeline chart at first load, even if it seems
     * that we are under-size
     */
    private boolean initialTimelineRead = true;

    /**
     * the dialog used to show the progress of the archive loading
     */
    private ArchiveLoadingProgressDialog archiveLoadingProgressDialog;

    /**
     * a boolean used to force a reread of the main chart data
     */
    private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);
    /**
     * a boolean used to force a reread of the timeline chart data
     */
    private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);

    /**
     * a boolean used to force a reread of the main chart data after the next update
     */
    private final AtomicBoolean forceMainChartRereadAfterNextUpdate = new AtomicBoolean(false);
    /**
     * a boolean used to force a reread of the timeline chart data after the next update
     */
    private final AtomicBoolean forceTimelineRereadAfterNextUpdate = new AtomicBoolean(false);

    /**
     * a boolean used to prevent the main chart view from drawing until its data is reread
     */
    private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);
    /**
     * a boolean used to prevent the timeline chart view from drawing until its data is reread
     */
    private final AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);

    /**
     * this is the request block used for the main chart data requests to the archive
     */
    final ReadRequestBlock mainDataRRB = new ReadRequestBlock();
    /**
     * this is the response block used for the main chart data requests to the archive
     */
    private BufferDataStats[] mainBufferDataStats = null;

    /**
     * A boxed Long that stays null until a main chart read is first triggered. Unboxing it while
     * null throws NullPointerException, so any comparison needs a null check first.
     */
    private Long lastMainChartReadTriggerTime = null;

    /**
     * this is the request block used for the timeline chart data requests to the archive
     */
    final ReadRequestBlock timelineRRB = new ReadRequestBlock();
    /**
     * this is the response block used for the timeline chart data requests to the archive
     */
    private BufferDataStats[] timelineBufferDataStats = null;

    /**
     * Same rule as the main chart trigger time: null until the first timeline read is triggered.
     */
    private Long lastTimelineReadTriggerTime = null;

    /**
     * the annotations object
     */
    private final ObjectProperty<Annotations> annotations_2 = new SimpleObjectProperty<>(null);

    /**
     * stats grid if not null and displayed
     */
    private volatile QuataLio statsGridWindow;

    /**
     * reference to the most recently used stats grid properties saved or loaded
     */
    private StatsGridProperties savedStatsGridPropertiesRef;

    /**
     * The core class to handle keeping track of the elements maintained during the saveAs task
     */
    private SaveAsProgressDialog showSaveStatusDialog;
    /**
     * The animation timer used during the save as task
     */
    private QAnimationTimer saveAsAnimationTimer;

    /**
     * flags marking that a CSV save is in progress
     */
    public final AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
    public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);

    // ******************************************************
    // comand line stuff
    private static boolean wantComandLineSnapshot = false;
    /**
     * These command line snapshot settings are static, like the flag above, so they are shared by
     * all windows rather than held per window.
     */
    private static String[] wantComandLineSnapshot_params = null;
    private static String wantComandLineSnapshot_filePath = null;
    private boolean wantSnapshot = false;
    private boolean userRecording = false;

    // ******************************************************
    // live data output management
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();

    /**
     * Like the main chart queue above, this is created without a capacity, so both are unbounded.
     * Put never blocks the producer, and a consumer calling take waits until a buffer list
     * arrives.
     */
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();

    /**
     * Reader threads stay null until they are created. Check for null before calling join or
     * interrupt on them.
     */
    private Thread mainChartDataReadTask = null;

    private Thread timelineDataReadTask = null;

    /**
     * This record number and the two below start at 0, the default of SimpleLongProperty, until a
     * dataset sets them.
     */
    protected LongProperty datasetEndRecNo = new SimpleLongProperty();

    protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();

    protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    // data view update triggers
    volatile boolean terminatePoll = false;
    /**
     * Volatile, like terminatePoll above, so a write on one thread is seen by the poll thread
     * without a lock. Volatile gives visibility only; a check followed by a set is not atomic.
     */
    volatile boolean pollRunning = false;

    /**
     * the thread for the poller looking for new data
     */
    Thread dataPollThread = null;

    /**
     * Volatile for the same cross-thread visibility as the poll flags above.
     */
    private volatile boolean pollDoStartStream = false;
    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

    private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);

    /**
     * a variable used to show the current thread number
     */
    private static int threadNumber = 0;

    /**
     * Volatile so that a close in progress on one thread is visible to others without locking.
     */
    private volatile boolean closeViewsInProgress = false;

    /**
     * path to the stream file on hdd
     */
    private String streamFilePath = null;
    /**
     * a flag used to distictly set and detect that the initial load of header data has completed or
     * failed
     */
    boolean headerIsValid = false;
    /**
     * the string to write to screen for current file state
     */
    private String streamStateStr = "Stopped";
    /**
     * the state edge of the stream running monitor
     */
    private String streamStateLabel = "";

    /**
     * the TreeFileEntry for the open file item in the tree
     */
    private TreeFileEntry treeFileEntry;

    /**
     * the TreeDevice item for the open streamer
     */
    private TreeDeviceEntry treeDeviceEntry;

    /**
     * the device info that decorates the streaming device
     */
    private DeviceInfoBase deviceInfo;

    private StatsGridProperties statsGridProperties;

    Label txtOverlay = new Label();

    // the initial settings of known DeviceValue data values of the stream

    private final InitialDataValues initialDataValues = new InitialDataValues();

    /**
     * Starts true and is volatile, so a value written on one thread is seen on the others without
     * a lock.
     */
    volatile boolean clearStatsGridWindowDone = true;

    private VirtualDevice virtualDevice = null;



}
