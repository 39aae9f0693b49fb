package application;

import FileIO.StoredCursorProperties;
import chart.FXChart2d;
import chart.FXChart2dOptions;
import statsGrid.StatsGrid;
import annotations.Annotations;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UILongStat;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.sampleTime.SampleTimeController;
import archive.ArchiveLoadingProgressDialog;
import timeline.TimelineControls;
import timeline.ChartWindowHighlightRegion;
import timeline.MainChartTimelineContextMenu;
import timeline.TimelineHighlightRegion;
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
import device.virtualDevice.VirtualDevice;
import scale.ScaleManager;
import utils.DebugUtil;
import utils.TimeFormatRecordGroup;
import utils.javafx.QAnimationTimer;
import FileIO.StreamFileSet;
import chart.XYCursors;
import cursorValues.XWidget;
import cursorValues.YWidget;
import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.BreakerMeasureTabPane;
import application.chartWindow.tabPanes.ChannelsTabPane;
import application.chartWindow.tabPanes.CursorsTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.SummaryTabPane;
import application.chartWindow.tabPanes.controls.PowerControl;
import axis.ChYAxis;
import dataSource.FileSource;
import eventCanvas.ChartCustomDraw;
import fixtures.Fixture;
import location.VerticalBounds;
import location.WindowLocation;
import device.controller.CommonController;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.DeviceProperties;
import scale.ScaleMode;
import utils.listeners.QChangeListener;
import annotations.Annotation;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import color.ColoredElement;
import com.quarch.qc.utils.TimeUnit;
import com.quarch.qc.utils.UnitConverter;
import java.io.IOException;
import java.util.function.Consumer;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import properties.AppProperties;
import properties.AppState;
import utils.stats.CacheStats;
import utils.stats.StatsCacheLive;
import utils.stats.StatsTimelineCacheLive;
import utils.stats.TimelineCacheLive;
import Channels.ChannelInfoRecord;
import archive.DSViewArchiveLoadingProgressDialog;
import archive.TLCacheArchiveLoadingProgressDialog;
import com.quarch.qc.utils.pairs.LongLongPair;
import dataSource.DataStreamView;
import dataSource.ReadGroupData;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import javafx.application.Platform;
import sparseData.SparseDataInFile;
import chart.PanDirection;
import chart.ZoomDirection;
import statsGrid.StatsGridController;
import csvUtils.CSVOptions;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDetails;
import dataSource.StreamSourceView;
import eventCanvas.EcnDragNavigation3;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import application.userMessages.UserMessageIndicatorButton;
import csvUtils.CSVSave;
import dataSource.LoopRecordingManager;
import dataSource.SourceDataBufferListErrorCode;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.StringProperty;
import javafx.scene.image.ImageView;
import utils.javafx.QTooltip;
import FileIO.WindowProperties;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import com.quarch.jfxutils.JavaFXUtilities;
import dataSource.StreamRecordModes;
import dataSource.StreamStates;
import devices.PowerRecordChannelOptions;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.DateTimeException;
import java.util.Properties;
import location.VerticalLocationMode;
import Channels.ChannelSourceType;
import application.chartWindow.tabPanes.OutputTabPane;
import application.stream.StreamHardwareErrorDialog;
import application.userMessages.UserMessageDialog;
import color.ColorManager;
import deviceUI.DeviceConfiguration;
import fixtures.FixtureChannelProperty;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import device.virtualDevice.DeviceStream;
import utils.pairs.StringPair;
import command.CmdStruct;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.StreamModeResampleParser;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.layout.StackPane;
import properties.EndRecordingAction;
import annotations.AnnotationData;
import application.chartWindow.tabPanes.TriggeringTabPane;
import dataSource.SourceDataGroupList;
import deviceUI.RecordingProperties;
import javafx.event.ActionEvent;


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

    private TimelineControls timelineControls;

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
    private final ObjectProperty<Annotations> annotations = new SimpleObjectProperty<>(null);

    /**
     * stats grid if not null and displayed
     */
    private volatile StatsGrid statsGridWindow;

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

	@FXML
	protected void initialize() {

		streamControlProperties = Globals.STREAM_CONTROL_PROPERTIES;

		// This must be false before the timer starts, so that the first ticks go through initGUI.
		setGuiInitialiseComplete(false);

		tabManager = new TabManager(mainSplitContainer,
				leftTabPane, dividerLeft,
				chartAndTimelineSplitPane,
				dividerRight, rightTabPane);
		chartSplitManager = new ChartSplitManager(chartAndTimelineSplitPane,
				innerChartWinChartPane, dividerChart, innerChartWinTimelinePane);

		// These globals point at this instance. A second controller initialised later would
		// replace them.
		Globals.chartWindowClass = this;
		Globals.saveClass = this;
		Globals.exportToCSVClass = this;
		Globals.timelineMenuClass = this;
		Globals.streamingInterfaceClass = this;

		recordingName = "";

		setStreamSource(null);
		initControls();

		Globals.mnuStatsGridWin.setOnAction(event -> onStatsGridButtonAction(event));

		// The display menu items start disabled.
		Globals.mnuDisplayChart.setDisable(true);
		Globals.mnuDisplayTimeline.setDisable(true);

		mainChartWindowLocationManager.addWindowLocationListener(location -> hasMainChartLocationChanged(location));
		// Extent changes only raise a flag here, so the listener does no chart work itself.
		mainChartWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> mainChartMaxExtentUpdateRequired.set(true));
		mainChartWindowLocationManager.addWindowLocationListener(location -> setMainChartLastLocation(location));

		// The timeline manager is already built in MAXIMIZED mode. This call is made before any
		// listener is added, so it fires none of the listeners registered below.
		timelineWindowLocationManager.setMaximized();
		timelineWindowLocationManager.addWindowLocationListener(location -> hasTimelineChartLocationChanged(location));
		timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> timelineMaxExtentUpdateRequired.set(true));
		timelineWindowLocationManager.addLocationModeListener(mode -> timelineLocationUpdateRequired.set(true));
		// A timeline extent change refreshes the last locations of both charts, not just the
		// timeline.
		timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> {
			final WindowLocation mainChartLocation = mainChartWindowLocationManager.getCurrentWindowLocation();
			final WindowLocation timelineChartLocation = timelineWindowLocationManager.getCurrentWindowLocation();
			setMainChartLastLocation(mainChartLocation);
			setTimelineChartLastLocation(timelineChartLocation);
		});
		
		timelineWindowLocationManager.addWindowLocationListener(location -> setTimelineChartLastLocation(location));
		timelineWindowLocationManager.addLocationModeListener(mode -> {
			final WindowLocation timelineChartLocation = timelineWindowLocationManager.getCurrentWindowLocation();
			setTimelineChartLastLocation(timelineChartLocation);
		});

		// Any scale mode change forces both charts to reread. FIT_TO_LOCAL_LIMITS also maximizes
		// the main chart's vertical bounds first. The canvas check is needed because this listener
		// can fire before initGUI has created the canvas.
		scaleManager.addScaleModeChangeListener(mode -> {
			if(mode == ScaleMode.FIT_TO_LOCAL_LIMITS) {
				mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
			}
			forceMainChartReread.set(true);
			forceTimelineReread.set(true);
			if(mode == ScaleMode.FIT_TO_LOCAL_LIMITS && mainChart2dCanvas != null){
				// Entering FIT_TO_LOCAL_LIMITS parks all Y cursors.
				mainChart2dCanvas.getXYCursors().getYCursors().forEach(YWidget::parkCursor);
			}
		});

		// Periodic display loop: finishes GUI initialisation once possible, redraws both
		// charts, handles pending snapshots and updates interaction state and cursors.

		displayUpdateTimer = new QAnimationTimer(updateMinDelayPeriodSeconds.get()) {
			@Override
			public void handleUpdate(long nowNS) {
				// Loop time covers the whole tick except ticks that return early during
				// initialisation.
				final long loopStartMillis = System.currentTimeMillis();
				
				// Until initGUI succeeds, the rest of this tick is skipped. Everything below
				// dereferences both canvases and the highlight regions without a null check, so
				// this early return must stay ahead of them.
				if (isGuiNotInitialized()) {
					initGUI();
					if (isGuiNotInitialized()) {
						return;
					}
				}

				// The label is copied only when the state string is non-null and differs from it.
				if (streamStateStr != null && !streamStateLabel.equals(streamStateStr)) {
					streamStateLabel = streamStateStr;
				}

				// Progress indicators are advanced on every tick, whether or not data changes.
				mainChart2dCanvas.progressIndicator.tickleProgressIndicator();
				timeline2dCanvas.progressIndicator.tickleProgressIndicator();

				// State variables used to communicate with tasks.
				mainViewHelper.isFree = false;
				mainViewHelper.isArchiveReady = false;
				timelineViewHelper.isFree = false;
				timelineViewHelper.isArchiveReady = false;

				updateCharts();

				// Scales are revised before drawing. The timeline always fits all time limits,
				// whatever mode the scale manager holds.
				mainChart2dCanvas.reviseAndApplyScales();
				timeline2dCanvas.reviseAndApplyScales(ScaleMode.FIT_TO_ALL_TIME_LIMITS);

				final long mainChartDrawStart = System.currentTimeMillis();
				mainChart2dCanvas.mainDraw(blockMainChartDataDrawUntilReread.get());
				final long mainChartDrawTime = System.currentTimeMillis() - mainChartDrawStart;
				mainChartUIStats.getDrawStat().next(mainChartDrawTime);

				// The snapshot is taken after the main chart draw and before the timeline draw of
				// this tick. With no main view it goes to user.home. Otherwise it goes to the
				// recording's user_data folder, or to the archive path when that folder is
				// unavailable. The request is cleared after one attempt.
				if (wantSnapshot) {
					if (timeline2dCanvas.mainView == null) {
						// No QPS, dump to the user.home folder
						String defaultPath = System.getProperty("user.home");
						takeSnapshot(defaultPath, true);
					} else {
						// There is a QPS available
						String defaultUserDataDirPath = defaultUserDataDirPath();
						final String fullArchivePath;
						if (defaultUserDataDirPath == null) {
							fullArchivePath = timeline2dCanvas.mainView.getRoFileSource().fullArchivePath;
						} else {
							fullArchivePath = defaultUserDataDirPath;
						}
						takeSnapshot(fullArchivePath, true);
					}
					wantSnapshot = false;
				}

				// The command-line request is cleared even when no main view exists. In that case
				// the snapshot is dropped rather than retried on a later tick.
				if (wantComandLineSnapshot) {
					/*
					 * Snapshot was requested from the command line; it is taken
					 * without a user-chosen file name.
					 */
					if (timeline2dCanvas.mainView != null) {
						takeSnapshot(timeline2dCanvas.mainView.getRoFileSource().fullArchivePath, false);
					}
					wantComandLineSnapshot = false;
					wantComandLineSnapshot_params = null;
				}

				final long timelineDrawStart = System.currentTimeMillis();
				timeline2dCanvas.mainDraw(blockTimelineDataDrawUntilReread.get());
				final long timelineDrawTime = System.currentTimeMillis() - timelineDrawStart;
				timelineChartUIStats.getDrawStat().next(timelineDrawTime);

				// The timeline highlight is repositioned after the timeline is drawn in this tick.
				repositionTimelineHighlight();

				// Interaction is re-evaluated on every tick. It is enabled only while both charts
				// report firstDataDrawn, and disabled again if either stops doing so.
				if (
						timeline2dCanvas.firstDataDrawn &&
						mainChart2dCanvas.firstDataDrawn
				) {
					timeline2dCanvas.setUserInteractionEnabled(true);
					mainChart2dCanvas.setUserInteractionEnabled(true);
					chartWindowHighlightRegion.setDisabled(false);
					timelineHighlightRegion.toggleUserInteractionEnabled(true);
				} else {
					timeline2dCanvas.setUserInteractionEnabled(false);
					mainChart2dCanvas.setUserInteractionEnabled(false);
					chartWindowHighlightRegion.setDisabled(true);
					timelineHighlightRegion.toggleUserInteractionEnabled(false);
				}

				chartWindowHighlightRegion.drawHighlightRegion();

				setInitialCursorsIfRequired();

				// The map is rebuilt every tick, so it holds only axes that are enabled at this
				// tick.
				quickZoomAxisSeriesMap.clear();
				quickZoomAxisSeriesMap.putAll(mainChart2dCanvas.getEnabledAnalogAxisSeriesMap());

				// getAndSet(false) consumes each deferred request exactly once. updateCharts has
				// already run in this tick, so the promoted reread flag is first seen by the next
				// tick's updateCharts.
				if (forceMainChartRereadAfterNextUpdate.getAndSet(false)) {
					forceMainChartReread.set(true);
				}

				if (forceTimelineRereadAfterNextUpdate.getAndSet(false)) {
					forceTimelineReread.set(true);
				}

				final long loopEndMillis = System.currentTimeMillis();
				final long loopMillis = loopEndMillis - loopStartMillis;
				overallUpdateLoop.next(loopMillis);
			}

		};

		displayUpdateTimer.start();

		// Each read task is created only if its thread field is still null.
		if (mainChartDataReadTask == null) {
			createMainChartDataReadTask();
        }
		if (timelineDataReadTask == null) {
			createTimelineDataReadTask();
        }

		notifyAnnotationMarkersClear.addListener((value, oldValue, newValue) -> clearUserTypeObjects(value, oldValue, newValue));

	}

	/**
	 * Returns null when the stream source has no read-write file source.
	 */
	private String recordingPath() {
		StreamSource streamSource = getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		if (fileSource == null) {
			return null;
		}
		StreamFileSet streamFileSet = fileSource.fileSet;
		return streamFileSet.fullBaseDir;
	}

	/**
	 * Returns the recording's user_data folder, creating it if needed. For example, a base dir of
	 * /data/rec1 gives /data/rec1/user_data. Returns null when there is no read-write file source
	 * or mkdirs fails.
	 */
	private String defaultUserDataDirPath() {
		String defaultDir = "user_data";
		String qpsDir = recordingPath();
		if (qpsDir == null) {
			return null;
		}
		File exportDir = new File(qpsDir + File.separator + defaultDir);
		if (exportDir.exists() == false) {
			boolean ok = exportDir.mkdirs();
			if (ok == false) {
				return null;
			}
		}
		return exportDir.getAbsolutePath();
	}

	/**
	 * Creates the right-hand side tabs.
	 */
	public void initRHSTabs() {
		// This adds tabs and a stream-running listener each time it is called, so it is meant to
		// be called once.
		tabManager.createTab(TabManager.TabLocation.RIGHT, new AnnotationsTabPane(this));
		tabManager.createTab(TabManager.TabLocation.RIGHT, new SummaryTabPane(this));

		isStreamRunningProperty.addListener((value, oldValue, running) -> onStreamRunningShowSummary(value, oldValue, running));

		tabManager.createTab(TabManager.TabLocation.RIGHT, new ChannelsTabPane(this));
		tabManager.createTab(TabManager.TabLocation.RIGHT, new StatsTabPane(this));
		tabManager.createTab(TabManager.TabLocation.RIGHT, new CursorsTabPane(this));
		// The breaker tab is added only when a device is set and it supports a breaker. A null
		// device skips it.
		if (virtualDevice != null && virtualDevice.supportsBreaker()) {
			tabManager.createTab(TabManager.TabLocation.RIGHT, new BreakerMeasureTabPane(virtualDevice));
		}
	}

	private void setInitialCursorsIfRequired() {
		// Stored cursor positions are applied only once the main chart has a last location.
		// Afterwards storedCursorProperties is set to null, so this runs a single time per stored
		// set.
		if (storedCursorProperties != null && mainChart2dCanvas.getLastLocation() != null) {
			final XYCursors mainChartCursors = mainChart2dCanvas.getXYCursors();
			final List<XWidget> chartXCursors = mainChartCursors.getXCursors();
			final List<YWidget> chartYCursors = mainChartCursors.getYCursors();
			// X cursor A is always list index 0 and B is index 1. Each is placed only if its
			// record number is stored, and is then unparked.
			storedCursorProperties.getVerticalCursorARecord().ifPresent(value -> {
				XWidget cursor = chartXCursors.get(0);
				double position = mainChart2dCanvas.xFromRecNumber(value);
				cursor.doDrag(position);
				cursor.setCalculatedRecNumber(value);
				cursor.setParked(false);
			});
			storedCursorProperties.getVerticalCursorBRecord().ifPresent(value -> {
				XWidget cursor = chartXCursors.get(1);
				double position = mainChart2dCanvas.xFromRecNumber(value);
				cursor.doDrag(position);
				cursor.setCalculatedRecNumber(value);
				cursor.setParked(false);
			});
			// Horizontal cursors are restored only when an axis identifier is stored. The first
			// axis whose group name matches it, ignoring case, is used. If no axis matches, that Y
			// cursor is left where it was.
			storedCursorProperties.getAxisIdentifier().ifPresent(axisIdentifier -> {
				mainChartCursors.setCommonYAxisIdentifier(axisIdentifier);
				storedCursorProperties.getHorizontalCursorAValue().ifPresent(value -> {
					YWidget cursor = chartYCursors.get(0);
					mainChart2dCanvas.yAxisList.getyAxisList().stream()
							.filter(chAxis -> chAxis.getGroupName().equalsIgnoreCase(axisIdentifier))
							.map(chAxis -> ((ChYAxis) chAxis).getYFromRawValue(value))
							.findFirst()
							.ifPresent(position -> {
								cursor.doDrag(position);
								mainChartCursors.updateCursorAxisValues(cursor, position);
							});
				});
				storedCursorProperties.getHorizontalCursorBValue().ifPresent(value -> {
					YWidget cursor = chartYCursors.get(1);
					mainChart2dCanvas.yAxisList.getyAxisList().stream()
							.filter(chAxis -> chAxis.getGroupName().equalsIgnoreCase(axisIdentifier))
							.map(chAxis -> ((ChYAxis) chAxis).getYFromRawValue(value))
							.findFirst()
							.ifPresent(position -> {
								cursor.doDrag(position);
								mainChartCursors.updateCursorAxisValues(cursor, position);
							});
				});
			});
			mainChart2dCanvas.fullRedrawNeeded();
			storedCursorProperties = null;
		}
	}

	public ChartCustomDraw getChartMainChartCustomDraw() {
		return mainChart2dCanvas.getChartCustomDraw();
	}
	
	public void setChartMainChartCustomDraw(ChartCustomDraw chartCustomDraw, boolean disableChartData) {
		mainChart2dCanvas.setChartCustomDraw(chartCustomDraw, disableChartData);
	}
		
	/**
	 * Registers listeners for fixture changes and device property changes.
	 */
	private void initialiseVirtualDeviceState() {

		// Register a fixture change listener.
		Fixture fixture = this.virtualDevice.getFixture();

		if (fixture != null) {

			FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
			fixture.addListener(fixtureChangeHandler);

		}

		final DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		virtualDevice.getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);

	}

	private void initialiseDeviceStatusGUI() {
		new DeviceStatusGUI(this, getStreamSource(), isLiveConnection());
	}

	private void initializePowerControl() {
		CommonController commonController = virtualDevice.getCommonController();
		if (commonController != null && commonController.isPowerControlRequired()) {
			PowerControl powerControl = new PowerControl(commonController,
					() -> this.virtualDevice.getVSupply().getLinkedChannels());
			voltageControlContainer.getChildren().add(powerControl.getNode());
		} else {
			voltageControlContainer.setVisible(false);
			liveStreamControlContainer.getChildren().remove(voltageControlContainer);
		}
	}

	private void initialiseToolbarSampleTimeControl() {

		// For breaker measure devices, sampleTimeController stays null.
		if (virtualDevice instanceof BreakerMeasureDevice) {
			// The sample time control is not used for breaker measure devices.
			return;
		}

		// Initialise the sample time control
		this.sampleTimeController = new SampleTimeController(this.virtualDevice, getStreamSource());
		this.sampleTimeController.initializeGuiControls(hboxSampleTime);
		this.sampleTimeController.initializeControlListeners();

	}

	private class FixtureChangeHandler implements QChangeListener<Fixture> {

		@Override
		public void changedSimple(Fixture fixChange) {
			fixtureChange(fixChange);
		}

	}

	/**
	 * Listens for device property changes and tracks whether the connection is valid.
	 */
	private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {

		protected boolean isValidConnection;

		@Override
		public void changedSimple(DeviceProperties devProps) {

			// The field starts false and is written only when the reported value differs from it.
			if (devProps.getIsValidConnection() != this.isValidConnection) {
				this.isValidConnection = devProps.getIsValidConnection();
			}

		}

	}






  @Override
  public LongProperty getDatasetStartRecNo() {
    return datasetStartRecNo;
  }


  @Override
  public LongProperty getDatasetEndRecNo() {
    return datasetEndRecNo;
  }




  @Override
  public void setSampleAveragingTime( final String numberSamples ) {
    // The first sample time control is assumed to be a RecordingStreamSampling; any other type
    // throws ClassCastException.
    final RecordingStreamSampling recordingStreamSampling=
        sampleTimeController.getSampleTimeState().getControls().get( 0 );

    final String[] timeUnits=
        recordingStreamSampling.numberSamplesToTimeUnits( numberSamples );

    // A count that cannot be converted leaves the combo box unchanged.
    if ( timeUnits == null ) {
      return;
    }

    // Value and unit are joined with no separator to match the combo box entries.
    final String tu= timeUnits[0] + timeUnits[1];

    ((ComboBox) sampleTimeController.getSampleTimeControl().comboBoxes()
        .getFirst()).setValue( tu );
  }







  private void initGUI() {
    // Nothing is built until a source is linked, so the canvases stay null and initGUI has to run
    // again after linking.
    if (!sourceLinked.get()) {
      return;
    }

    // A live connection with no channels reference leaves the GUI unbuilt; archive and file views
    // go on even when the reference is null.
    if ((getDeviceChannelsRef() == null) && (isLiveConnection().get())) {
      // We're a live connection, but we aren't loaded
      return;
    }
    // Create the icons we need:

    final Image annotationIcon=
        new Image( ChartWindowController.class.getResourceAsStream(
            "/application/icons/place_24dp_FFFFFF.png" ), 18, 18,
            true, true );
    final Image commentIcon=
        new Image( ChartWindowController.class.getResourceAsStream(
            "/application/icons/ic_speaker_notes_white_18pt.png" ), 18, 18,
            true, true );

    this.mainfxChart2dOptions.labels= true;
    this.mainfxChart2dOptions.xAxisBottom= true;
    this.mainfxChart2dOptions.midXAxisLabel= false;
    this.mainfxChart2dOptions.fullXAxisLabels= true;
    this.mainfxChart2dOptions.calcStatistics= true;
    this.mainfxChart2dOptions.dragGesture= true;
    this.mainfxChart2dOptions.dragNavigation= false;

    this.mainfxChart2dOptions.annotationIcon= annotationIcon;
    this.mainfxChart2dOptions.commentIcon= commentIcon;

    this.mainfxChart2dOptions.timeFormatRecord=
        timeFormatRecordGroup.createTimeFormatRecord();

    this.mainfxChart2dOptions.timeFormatDuration=
        timeFormatRecordGroup.createTimeFormatDuration();

    final Consumer<Annotation> onGoToAnnotation= annotation -> {
      this.tabManager.showTab( "Annotations" );
      final AnnotationsTabPane tab=
          this.tabManager.annotationsTabPane();
      tab.showAtAnnotation( annotation );
    };

    mainChart2dCanvas= FXChart2d.builder()
        .withOwner( "MainChart" )
        .withPane( this.innerChartWinChartPane )
        .withFXChart2dOptions( this.mainfxChart2dOptions )
        .withScaleManager( this.scaleManager )
        .withColorPropertyProvider( this.colorPropertyProvider )
        .withWindowLocationManager( this.mainChartWindowLocationManager )
        .withOnGoToAnnotation( onGoToAnnotation )
        .withChannelManager( this.channelManager )
        .build();

    // The canvas is filled with the current fill colour before it is added to the pane.
    this.mainChart2dCanvas.getGraphicsContext2D().fillRect( 0, 0,
        this.mainChart2dCanvas.getWidth(), this.mainChart2dCanvas.getHeight() );

    // The location manager is given its window only once the canvas exists; the manager was built
    // with a null window.
    this.mainChartWindowLocationManager.setWindow( this.mainChart2dCanvas );

    this.innerChartWinChartPane.getChildren().add( this.mainChart2dCanvas );

    // Both charts take their time formats from this one group, so binding it here makes the main
    // chart and the timeline follow the same x-axis mode and HH:MM:SS setting.
    this.timeFormatRecordGroup.getxAxisModeProperty().bind( AppProperties.getInstance().
        getxAxisModeProperty() );

    this.timeFormatRecordGroup.getUseHHMMSSProperty().bind( (ObservableValue) AppProperties.getInstance().
        getxAxisDisplayAsHHMMSSProperty() );

    // Timeline initialisation:

    this.timelinefxChart2dOptions.labels= false;
    this.timelinefxChart2dOptions.xAxisBottom= true;
    this.timelinefxChart2dOptions.midXAxisLabel= true;
    this.timelinefxChart2dOptions.fullXAxisLabels= false;
    this.timelinefxChart2dOptions.calcStatistics= false;// Never
    this.timelinefxChart2dOptions.dragGesture= false;
    this.timelinefxChart2dOptions.dragNavigation= true;
    this.timelinefxChart2dOptions.annotationIcon= annotationIcon;
    this.timelinefxChart2dOptions.commentIcon= commentIcon;

    this.timelinefxChart2dOptions.timeFormatRecord=
        timeFormatRecordGroup.createTimeFormatRecord();

    this.timelinefxChart2dOptions.timeFormatDuration=
        timeFormatRecordGroup.createTimeFormatDuration();

    AppProperties.getInstance().getxAxisTimeUnitsProperty().addListener(
        (observable, oldValue, newValue) -> onTimeUnitsChanged( observable,
            oldValue, newValue ) );

    timeline2dCanvas= FXChart2d.builder()
        .withOwner( "Timeline" )
        .withPane( this.innerChartWinTimelinePane )
        .withFXChart2dOptions( this.timelinefxChart2dOptions )
        .withScaleManager( this.scaleManager )
        .withColorPropertyProvider( this.colorPropertyProvider )
        .withWindowLocationManager( this.timelineWindowLocationManager )
        .withOnGoToAnnotation( onGoToAnnotation )
        .withChannelManager( this.channelManager )
        .build();

    // Show YCursors (Max/Min Y) when ScaleMode is FIT_TO_ALL_TIME_LIMITS.
    this.timeline2dCanvas.setShowYCursorSupplier(
        () -> this.scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS
    );

    this.timeline2dCanvas.getGraphicsContext2D().fillRect( 0, 0,
        this.timeline2dCanvas.getWidth(), this.timeline2dCanvas.getHeight() );

    this.timelineWindowLocationManager.setWindow( this.timeline2dCanvas );

    this.innerChartWinTimelinePane.getChildren().add( this.timeline2dCanvas );



    // This needs both canvases to exist, so it must stay after the timeline is built.
    initialiseCursorBindings();








    initHandlers();





    initDiskSpaceDisplay();
    initCanvasContextMenus();
    initCanvasRefreshRate();


    mainChart2dCanvas.setTbNavigation( null );
    timeline2dCanvas.setTbNavigation( null );

    // Update the channels list each time this updates:
    this.obvDeviceChannelsRef.addListener( (value, channels, newValue) ->
        onDeviceChannelsChanged( value, channels, newValue ) );

    channelManager.setDeviceChannels( obvDeviceChannelsRef.get() );
    // A channel added to the source (automation $create channel, CSV custom channels) is read and drawn at once
    channelManager.addKnownChannelChangeListener( known -> { forceMainChartReread.set( true ); forceTimelineReread.set( true ); } );

    // If we have channels pre-loaded, load them into the display:
    if (!this.preLoadedDeviceChannels.isEmpty()) {
      // The reference is set to null and then to a new, still-empty DeviceChannels, and only then
      // are the preloaded channels copied in. The preload is cleared afterwards so a later initGUI
      // call skips this block.
      this.setDeviceChannelsRef( null );
      final DeviceChannels deviceChannels= new DeviceChannels();
      this.setDeviceChannelsRef( deviceChannels );
      deviceChannels.addAll( this.preLoadedDeviceChannels );
      this.preLoadedDeviceChannels.clear();
    }


    this.chartWindowHighlightRegion=
        new ChartWindowHighlightRegion( this);

    this.timelineHighlightRegion= new TimelineHighlightRegion( this );


    // Chart centre label:
    initChartCenterLabel();

    mainChart2dCanvas.visibleAxisCountProperty().addListener(
        (observable, oldValue, newValue) -> onRecordIndexChanged( observable,
            oldValue, newValue ) );

    mainChart2dCanvas.anyVisibleAxesProperty().addListener(
        (observable, oldValue, newValue) -> onStreamRunningChangedForReread( observable,
            oldValue, newValue ) );



    // Tabs are laid out here only for views that are not live.
    if (!isLiveConnection.get()) {
      // Archive view or not file view:
      Globals.qpsMainController.layoutTabs();
    }

    if (AppState.getInstance().isArchiveView()) {
      if (AppState.getInstance().isPhaseComplete(
          AppState.AppPhase.STATS_CACHE_LOADING_COMPLETE) &&
          AppState.getInstance().isPhaseComplete(
              AppState.AppPhase.TIMELINE_CACHE_LOADING_COMPLETE )) {
        // Ensure that, if live cache loading does not happen, we still mark trace loading as finished
        AppState.getInstance().setToComplete( AppState.AppPhase.TRACE_LOADING_COMPLETE);
      }

      // The logging counter makes this message appear only once per phase.
      if (AppState.getInstance().isPhaseComplete(
          AppState.AppPhase.TRACE_LOADING_COMPLETE) &&
          AppState.getInstance().getLoggingCounter(
              AppState.AppPhase.TRACE_LOADING_COMPLETE) ==0 ) {
        AppState.getInstance().incrementLoggingCounter( AppState.AppPhase.TRACE_LOADING_COMPLETE );
        ChartWindowController.LOGGER.info( "Trace Loading Completed" );
      }
    }

    if (AppState.getInstance().isArchiveView()) {
      // Archive data is already present, so both charts are marked as started.
      mainChart2dCanvas.setStreamStarted( true );
      timeline2dCanvas.setStreamStarted( true );
    }


    // Set last, after both charts, bindings and listeners are in place.
    setGuiInitialiseComplete( true );
  }

  private void initChartCenterLabel() {
    this.chartCenterLabel.setVisible( false );
    this.chartCenterLabel.setPadding(
        new Insets( 5 ) );
    // Colours are read once here and not bound, so later colour changes do not reach this label.
    this.chartCenterLabel.setTextFill(
        (Paint) this.colorPropertyProvider.getElementColorAsProperty(
            ColoredElement.AXIS ).get() );
    final BackgroundFill labelBackground= new BackgroundFill(
        (Paint) this.colorPropertyProvider.getElementColorAsProperty(
            ColoredElement.DATA_BACKGROUND ).get(),
        CornerRadii.EMPTY,
        Insets.EMPTY );
    this.chartCenterLabel.setBackground(
        new Background(
            labelBackground ) );
    this.chartCenterLabel.setFont( Font.font( "SansSerif",
        FontWeight.BOLD,
        FontPosture.REGULAR,
        32 ) );

    this.innerChartWinChartPane.getChildren().add(
        this.chartCenterLabel );

    // The label is hidden only while first data is awaited and the maximum extent is positive.
    // Zero or negative extents leave it showing.
    this.timelineWindowLocationManager.addMaximumExtentListener(
        maximumTimeExtent -> {
          if ((this.awaitingFirstData.get()) &&
              (!maximumTimeExtent.isNegative()) &&
              (!maximumTimeExtent.isZero())) {
            toggleChartCenterLabel( false, "" );
            this.awaitingFirstData.set( false );
          }
        }
    );
  }


  /** Initialize x, y1, y2 cursor bindings from Main to Timeline */

  private void initialiseCursorBindings() {
    // At least two X cursors are indexed on each chart, and the chart must have at least as many Y
    // cursors as the timeline.
    XYCursors mainChartCursors= mainChart2dCanvas.getXYCursors();
    XYCursors timelineCursors= timeline2dCanvas.getXYCursors();

    // Bind bidirectionally Common Y-Axis:
    timelineCursors.commonYAxisIdentifierProperty().bindBidirectional(
        mainChartCursors.commonYAxisIdentifierProperty() );


    // Bind the Time Cursors and Data Cursors bidirectionally between chart
    // and timeline:
    List<XWidget> chartXCursors= mainChartCursors.getXCursors();
    List<YWidget> chartYCursors= mainChartCursors.getYCursors();

    List<XWidget> timelineXCursors= timelineCursors.getXCursors();
    List<YWidget> timelineYCursors= timelineCursors.getYCursors();

    timelineXCursors.get( 0 ).getCalculatedRecNumberProperty()
        .bindBidirectional(
            chartXCursors.get( 0 ).getCalculatedRecNumberProperty() );

    timelineXCursors.get( 1 ).getCalculatedRecNumberProperty()
        .bindBidirectional(
            chartXCursors.get( 1 ).getCalculatedRecNumberProperty() );

    timelineXCursors.get( 0 ).getIsParkedProperty().bindBidirectional(
        chartXCursors.get( 0 ).getIsParkedProperty() );
    timelineXCursors.get( 1 ).getIsParkedProperty().bindBidirectional(
        chartXCursors.get( 1 ).getIsParkedProperty() );

    timelineXCursors.get( 0 ).draggingProperty().bindBidirectional(
        chartXCursors.get( 0 ).draggingProperty() );
    timelineXCursors.get( 1 ).draggingProperty().bindBidirectional(
        chartXCursors.get( 1 ).draggingProperty() );

    for (int i=0; i<timelineYCursors.size() ; i++) {

      YWidget timelineCursor= timelineYCursors.get(i);
      YWidget chartCursor= chartYCursors.get(i);

      timelineCursor.getIsParkedProperty().bindBidirectional(
          chartCursor.getIsParkedProperty() );


      // Each timeline and main chart Y cursor pair shares this one map, so a value set through
      // either cursor is seen by both. It is synchronized for access from more than one thread.
      final ObservableMap<String, Double> commonAxisValueMap=
          FXCollections.synchronizedObservableMap(
              FXCollections.observableHashMap() );

      timelineCursor.setAxisValueMap( commonAxisValueMap );
      chartCursor.setAxisValueMap( commonAxisValueMap );
    }



  }


  /** Initialize the stats cache */

  private void initialiseStatsCache(
      final DeviceChannels deviceChannels) {

    // With no channels, bin sizes and caches are left as they were.
    if (deviceChannels == null) {
      return;
    }

    final long dt_uS; // microseconds

    if (this.virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {
      // Converts milliseconds to microseconds, e.g. a 2 ms period gives 2000 µs.
      dt_uS= breakerMeasureDevice.getSamplePeriodMs() * 1000L;
    } else {
      final String sampleTU= this.sampleTimeController.getSampleTimeControl().getSelectedTime();
      final UnitConverter uc= new UnitConverter(
          "uS" );
      // Converts the selected sample time to microseconds and truncates it to a whole number.
      dt_uS= (long) uc.convertToBaseUnits_ValueOnly( sampleTU );
    }

    final int binSize= CacheStats.getInstance().binSizeFromSampleRate(
        dt_uS );

    // The global bin size is set first, then each enabled live cache is given the same value.
    CacheStats.getInstance().setBinSize( binSize );

    final StatsCacheLive statsCacheLive= CacheStats.getInstance().getStatsCacheLive();
    if (statsCacheLive.isEnabled()) {
      statsCacheLive.setBinSize( binSize );
      // The bin size is set before clearing here, but the stats timeline cache below is cleared
      // first.
      statsCacheLive.clear();
    }

    final TimelineCacheLive timelineCacheLive= CacheStats.getInstance().
        getTimelineCacheLive();
    if (timelineCacheLive.isEnabled()) {
      timelineCacheLive.setBinSize( binSize );
      timelineCacheLive.clear();
    }

    final StatsTimelineCacheLive statsTimelineCacheLive =
        CacheStats.getInstance().getStatsTimelineCacheLive();
    if (statsTimelineCacheLive.isEnabled()) {
      try {
        statsTimelineCacheLive.clear();
        statsTimelineCacheLive.setBinSize( binSize );
        // Headers are written after the bin size is set. An IOException is only printed, so
        // initialisation carries on with that cache possibly half reset.
        statsTimelineCacheLive.writeHeaders();
      } catch (IOException exception) {
        exception.printStackTrace(  );
      }
    }
  }


  public boolean getInitialTimelineRead() {
    return this.initialTimelineRead;
  }


  public ArchiveLoadingProgressDialog getArchiveLoadingProgressDialog() {
    return this.archiveLoadingProgressDialog;
  }


  /** Update the charts */
  private void updateCharts() {

    refreshMainView();

    // The timeline is refreshed only after the main view is initialised, or always on a live
    // connection.
    if ((this.mainViewInitialised) ||
        (this.isLiveConnection.get())) {
      refreshTimelineView();
    }

    // A stream counts as in progress only while live and running; archive views never qualify.
    final boolean streamInProgress= this.isLiveConnection.get() &&
        this.isStreamRunningProperty.get();

    final boolean mainChartMaxExtentCondition;
    if (streamInProgress) {
      // While streaming, the main chart rereads on every update unless its location is fixed, so a
      // fixed window does not follow new data.
      mainChartMaxExtentCondition=
          this.mainChartWindowLocationManager.getLocationMode() !=
          TimeLocationMode.FIXED_LOCATION;
    } else {
      mainChartMaxExtentCondition=
          this.mainChartMaxExtentUpdateRequired.get();
    }

    final boolean timelineMaxExtentCondition;
    if (streamInProgress) {
      // While streaming, the timeline always rereads so it tracks the growing extent.
      timelineMaxExtentCondition= true;
    } else {
      timelineMaxExtentCondition= this.timelineMaxExtentUpdateRequired.get();
    }

    // pauseAllReads overrides both per-chart pauses; the views are still refreshed above.
    if (!this.pauseAllReads.get()) {
      if (!this.pauseMainChartReads.get()) {
        final boolean mainChartUpdateRequired=
            this.forceMainChartReread.get() ||
                this.initialMainChartRead ||
                this.mainChartLocationUpdateRequired.get() ||
                mainChartMaxExtentCondition;

        // The flag is passed even when false, so refreshMainData runs on every unpaused update.
        refreshMainData( mainChartUpdateRequired );
      }

      if (!this.pauseTimelineReads.get()) {
        final boolean timelineUpdateRequired=
            this.forceTimelineReread.get() ||
                this.initialTimelineRead ||
                this.timelineLocationUpdateRequired.get() ||
                timelineMaxExtentCondition;

        refreshTimelineData( timelineUpdateRequired , streamInProgress);
      }
    }



    // Progress is updated even when reads are paused.
    loadingLargeRecordingProgressUpdate();
  }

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
                            timelineSkipFrameCount = timelineSkipFrameResetValue;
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

    /**
     * The same annotations object is shared by both charts and Globals.
     */
    private void linkAnnotations() {
        mainfxChart2dOptions.setAnnotations(getAnnotations());
        timelinefxChart2dOptions.setAnnotations(getAnnotations());
        // also store globally
        Globals.annotations = getAnnotations();

        // The stats grid is re-initialised here only when it exists, is visible and reports that
        // it needs initialising.
        if (getStatsGridWindow() != null && getStatsGridWindow().isVisible() && getStatsGridWindow().getNeedInitialise()) {
            mainfxChart2dOptions.statsGridController.init(
                    getStreamSource(),
                    getStatsGridProperties(),
                    getStatsGridWindow(),
                    false,
                    getDeviceChannelsRef(),
                    getAnnotations(),
                    datasetStartRecNo,
                    datasetPrevEndRecNo);
        }
    }

    private void saveAnnotations() {
        if (getAnnotations() == null) return;
        getAnnotations().saveToFile();
    }

    private void showStatsGridWindow() {
        // Create the stats grid window on first use
        if (getStatsGridWindow() == null) {
            mainfxChart2dOptions.statsGridController = createStatsGridWindow();
            // brief pause after creating the stats grid window
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupt in showStatsGridWindow", e);
            }

        }

        if (getStatsGridWindow().getNeedInitialise()) {
            // The first initialisation keeps its properties. Later ones reuse them rather than
            // calling getStatsGridProperties again.
            if (savedStatsGridPropertiesRef == null) {
                mainfxChart2dOptions.statsGridController.init(
                        getStreamSource(),
                        getStatsGridProperties(),
                        getStatsGridWindow(),
                        false,
                        getDeviceChannelsRef(),
                        getAnnotations(),
                        datasetStartRecNo,
                        datasetPrevEndRecNo);
                savedStatsGridPropertiesRef = mainfxChart2dOptions.statsGridController.getProperties();
            } else {
                // Reuse the properties saved from the first initialisation
                mainfxChart2dOptions.statsGridController.init(
                        getStreamSource(),
                        savedStatsGridPropertiesRef,
                        getStatsGridWindow(),
                        false,
                        getDeviceChannelsRef(),
                        getAnnotations(),
                        datasetStartRecNo,
                        datasetPrevEndRecNo);
            }
        }

        // A new listener is added on every call.
        mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener(
                (observable, oldValue, newValue) -> onStatsGridRecordClicked(observable,
                        oldValue, newValue)
        );

        mainfxChart2dOptions.statsGridController.show();

        mainfxChart2dOptions.statsGridController.toFront();
    }

    private void hiddenStatsGridWindow() {
        // Create the stats grid window on first use
        if (getStatsGridWindow() == null) {
            mainfxChart2dOptions.statsGridController = createStatsGridWindow();
        }

        // When initialisation is needed, the grid is initialised and then hidden straight away. An
        // already initialised grid keeps its current visibility.
        if (getStatsGridWindow().getNeedInitialise()) {
            mainfxChart2dOptions.statsGridController.init(
                    getStreamSource(),
                    getStatsGridProperties(),
                    getStatsGridWindow(),
                    false,
                    getDeviceChannelsRef(),
                    getAnnotations(),
                    datasetStartRecNo,
                    datasetPrevEndRecNo);
            mainfxChart2dOptions.statsGridController.hide();

        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupt in hiddenStatsGridWindow", e);
        }
        mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener(
                (observable, oldValue, newValue) -> onHiddenStatsGridRecordClicked(observable,
                        oldValue, newValue)
        );

    }

    public void gotoRecNumber(long recordNumber) {
        // Record numbers are counted at the fastest sample-time group's period.
        DeviceChannels deviceChannelsRef = getDeviceChannelsRef();
        int fastestSampleTimeGroupIndex = deviceChannelsRef.getFastestSampleTimeGroupIndex();
        long sampleTimeNS = deviceChannelsRef.get(fastestSampleTimeGroupIndex).getSampleTime_nS();
        // record time based on the fastest sample period
        long startNanos = recordNumber * sampleTimeNS;
        mainChartWindowLocationManager.panToTime(Duration.ofNanos(startNanos));
    }

    private StatsGridController createStatsGridWindow() {
        setStatsGridWindow(new StatsGrid(Globals.primaryStage));
        return getStatsGridWindow().getController();
    }

    public void setSnapshotChannelComponent(Node snapshotChannelComponent) {
        this.snapshotChannelComponent = snapshotChannelComponent;
    }

    public Node getSnapshotChannelComponent() {
        return snapshotChannelComponent;
    }

    private void initHandlers() {
        initKeyHandlers();
        initTimelineHandlers();

    }

    private void initKeyHandlers() {
        EventHandler<InputEvent> keyFilter = new EventHandler<>() {
            private boolean isPriorityControl(Node focusedNode) {
                boolean isTextFieldNode = focusedNode instanceof TextField;
                boolean isSpinnerNode = focusedNode instanceof Spinner;
                boolean isComboBoxNode = focusedNode instanceof ComboBox;
                boolean isChoiceBoxNode = focusedNode instanceof ChoiceBox;
                boolean isCheckBoxNode = focusedNode instanceof CheckBox;
                return isTextFieldNode || isSpinnerNode || isComboBoxNode
                        || isChoiceBoxNode || isCheckBoxNode;
            }

            @Override
            public void handle(InputEvent event) {
                Scene scene = Globals.primaryStage.getScene();
                Node focusedNode = scene.focusOwnerProperty().get();
                // While a text field, spinner, combo, choice or check box has focus, keys are left
                // to that control. With no focus owner, instanceof is false for null, so the chart
                // gets the keys.
                boolean priorityControl = isPriorityControl(focusedNode);

                // The filter is registered for both KEY_PRESSED and KEY_RELEASED, but only pressed
                // events act. Released events are never consumed and pass on to the focused node.
                final boolean keyPressed = event.getEventType().getName().equals("KEY_PRESSED");

                if (keyPressed && !priorityControl) {
                    KeyCode keyCode = ((KeyEvent) event).getCode();

                    switch (keyCode) {

                        case UP, DOWN, LEFT, RIGHT, W, S, A, D -> {
                            // vertical panning only in FIT_TO_ALL_TIME_LIMITS mode
                            if ((keyCode == KeyCode.UP || keyCode == KeyCode.W) && (scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS)) {
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.UP);
                            }
                            if ((keyCode == KeyCode.DOWN || keyCode == KeyCode.S) && (scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS)) {
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.DOWN);
                            }
                            if (keyCode == KeyCode.LEFT || keyCode == KeyCode.A) {
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.LEFT);
                            }
                            if (keyCode == KeyCode.RIGHT || keyCode == KeyCode.D) {
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.RIGHT);
                            }
                            // Arrow and WASD keys are consumed in every scale mode, even when
                            // UP/DOWN does nothing outside FIT_TO_ALL_TIME_LIMITS.
                            event.consume();
                        }
                        // EQUALS counts as zoom in along with PLUS and ADD. Shift switches the
                        // zoom from the time axis to the vertical axis.
                        case PLUS, EQUALS, MINUS, ADD, SUBTRACT -> handleZoomEvent(event, keyCode);
                        default -> {
                        }
                    }
                }
            }
        };

        // Initialise key handlers
        chartWin.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        chartWin.addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
    }

    public void handleZoomEvent(Event event, KeyCode keyCode) {
        boolean zoomIn = keyCode == KeyCode.PLUS || keyCode == KeyCode.ADD || keyCode == KeyCode.EQUALS;
        ZoomDirection direction = zoomIn ? ZoomDirection.IN : ZoomDirection.OUT;

        if (((KeyEvent) event).isShiftDown()) {
            if (scaleManager.getScaleMode() != ScaleMode.FIT_TO_LOCAL_LIMITS) {
                // zoom-out fraction undoes the zoom-in fraction
                double zoomFraction = zoomIn ? 0.05 : 0.052631578947368425;
                mainChartWindowLocationManager.zoomByWindowFractionY(zoomFraction, direction);
            }
        } else {
            // 0.11111111111111112 is 0.1 / 0.9, so a span of 100 zoomed in to 90 returns to 100
            // when zoomed out by this fraction of 90.
            double zoomFraction = zoomIn ? 0.1 : 0.11111111111111112;
            mainChartWindowLocationManager.zoomByWindowFractionTime(zoomFraction, direction);
        }

        event.consume();
    }

    private void initTimelineHandlers() {
        timeline2dCanvas.hasResizedProperty.addListener(
                (observable, oldValue, newValue) -> onTimelineRereadRequested(observable,
                        oldValue, newValue)
        );
    }

    /**
     * The canvas is given a new location only when it differs, so an unchanged location does not
     * mark it for update.
     */
    private void setMainChartLastLocation(WindowLocation location) {
        if (mainChart2dCanvas != null && hasMainChartLocationChanged(location)) {
            mainChart2dCanvas.setLastLocation(location);
        }
    }

    private void setTimelineChartLastLocation(WindowLocation location) {
        if (timeline2dCanvas != null && hasTimelineChartLocationChanged(location)) {
            timeline2dCanvas.setLastLocation(location);
        }
    }

    /**
     * Besides answering, this sets the update flag whenever the location differs. A null last
     * location counts as a change. The flag is not cleared here.
     */
    private boolean hasMainChartLocationChanged(WindowLocation location) {
        if (mainChart2dCanvas != null) {
            WindowLocation lastLocation = mainChart2dCanvas.getLastLocation();
            if (lastLocation == null || !lastLocation.equals(location)) {
                mainChartLocationUpdateRequired.set(true);
                return true;
            }
        }
        return false;
    }

    private boolean hasTimelineChartLocationChanged(WindowLocation location) {

        if (timeline2dCanvas != null) {
            WindowLocation lastLocation = timeline2dCanvas.getLastLocation();
            if (lastLocation == null || !lastLocation.equals(location)) {
                timelineLocationUpdateRequired.set(true);
                return true;
            }
        }
        return false;
    }

    private void repositionTimelineHighlight() {
        WindowLocation location = mainChartWindowLocationManager.getCurrentWindowLocation();
        if (timeline2dCanvas != null
                && timeline2dCanvas.mainView != null
                && timeline2dCanvas.mainView.status.isFree()) {
            EcnDragNavigation3 dragNavigationHighlight = timeline2dCanvas.getDragNavigationHighlight();
            // While the user drags the highlight, it is not moved from here, so the drag is not
            // overridden.
            if (!timelineHighlightRegion.isDragging()) {
                double startX = timeline2dCanvas.timeToX(location.getStartTime());
                double endX = timeline2dCanvas.timeToX(location.getEndTime());
                // In FIT_TO_LOCAL_LIMITS mode, the highlight height follows the main chart's total
                // vertical bounds rather than the window location's.
                VerticalBounds bounds = scaleManager.getScaleMode() == ScaleMode.FIT_TO_LOCAL_LIMITS ?
                        mainChart2dCanvas.getTotalVerticalBounds() :
                        location.getVerticalBounds();
                // The highlight rectangle exists only on the timeline.
                double[] coords = timeline2dCanvas.getYCoordsFromVerticalBounds(bounds);
                // Index 0 holds the lower y value and index 1 the upper.
                double yMin = coords[0];
                double yMax = coords[1];
                dragNavigationHighlight.setDimensions(new Point2D(startX, yMin), new Point2D(endX, yMax));
            }
        }
    }

    private void initCanvasContextMenus() {
        mainChart2dContextMenu = new MainChartTimelineContextMenu(this);
        timelineContextMenu = new MainChartTimelineContextMenu(this);
    }

    /**
     * Colours, annotations and window properties are written first, so the annotations handed to
     * SaveDataStruct match what was last saved to file.
     */
    public void preSaveTidyUp() {
        saveColors(true);
        saveAnnotations();
        saveWindowProperties();
    }

    private void initCanvasRefreshRate() {
        updateMinDelayPeriodSeconds.addListener(
                (observable, oldValue, newValue) -> onRefreshIntervalChanged(observable,
                        oldValue, newValue)
        );

        isStreamRunningProperty.addListener(
                (observable, oldValue, newValue) -> onRefreshModeChanged(observable,
                        oldValue, newValue)
        );

    }

    //timeline actions
    @Override
    public void saveTimelineRangeAction() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
        // Only the first source's range decides whether anything is saved.
        if (sourceDetails[0].isRangeValid()) {
            saveRange(timeline2dCanvas.mainView, sourceDetails);
        }
    }

    @Override
    public void exportTimelineRangeAction() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
        if (sourceDetails[0].isRangeValid()) {
            exportRangeAsCSV(sourceDetails);
        }

    }

    private SourceDetails[] getSourceDetailsForEnclosedRange() {
        WindowLocation location = mainChartWindowLocationManager.getCurrentWindowLocation();
        long startNanos = location.getStartTime().toNanos();
        long endNanos = location.getEndTime().toNanos();

        // The returned SourceDetails entries are modified in place here.
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        for (SourceDetails sd : sourceDetails) {
            if (sd.lastRecordTimeStamp >= 0) {
                // Integer division truncates. With a 1,000,000 ns period, a window from 2,500,000
                // ns to 7,900,000 ns gives records 2 to 7.
                sd.firstRecordNumber = startNanos / sd.samplePeriod_nS;
                sd.lastRecordNumber = endNanos / sd.samplePeriod_nS;
            } else {
                // Sources with a negative last timestamp get -1 for both ends of the range.
                sd.firstRecordNumber = -1;
                sd.lastRecordNumber = -1;
            }
        }
        return sourceDetails;
    }

    //whole file actions
    @Override
    public String saveAllData() {
        preSaveTidyUp();
        // Unlike the export actions, this saves without checking whether the range is valid.
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        return saveRange(timeline2dCanvas.mainView, sourceDetails);
    }

    @Override
    public void exportAllToCSV() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        if (sourceDetails[0].isRangeValid()) {
            exportRangeAsCSV(sourceDetails);
        }
    }

    @Override
    public String exportToCSV(CSVOptions csvOptions, boolean runAsSync) {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        return exportRangeAsCSV(csvOptions, sourceDetails, runAsSync);
    }

    @Override
    public void exportStatsGridToCSV() {
    }

    @Override
    public void exportStatsGridToCSV(String fileName) {
        //initialises the stats grid without showing it
        hiddenStatsGridWindow();
        mainfxChart2dOptions.statsGridController.exportStatsGridToCSV(fileName);
    }


    private void showSaveStatus(SaveDataStruct saveDataStruct, SaveAsProgressDialog.ExportType exportType) {
        // Each call replaces the stored dialog reference with a new one.
        showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage, saveDataStruct, exportType);
        showSaveStatusDialog.show();
    }

    /*
        Saves the given range into a new directory named after the chosen
        .qps file, in the same parent directory.
     */
    public String saveRange(StreamSourceView sourceView, SourceDetails[] sourceDetails) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter(
                        "QPS Recording", "*qps");
        fileChooser.getExtensionFilters().add(extFilter);
        AppProperties appProperties = AppProperties.getInstance();
        if (appProperties.getPreviousUserDirectory() != null &&
                !appProperties.getPreviousUserDirectory().isEmpty()) {
            File prevUserDir = new File(appProperties.getPreviousUserDirectory());
            if (prevUserDir.exists()) {
                // The match is on a lowercased name ending in "qps", with or without a dot.
                File[] childIdFiles = prevUserDir.listFiles((dir, name) ->
                        name.toLowerCase().endsWith("qps")
                );

                // The stored previous directory is the recording folder made by the last save (see
                // below). If it holds .qps files, the dialog opens in its parent, beside the other
                // recordings.
                if (childIdFiles != null && childIdFiles.length > 0) {
                    prevUserDir = prevUserDir.getParentFile(); //one level up
                }
                fileChooser.initialDirectoryProperty().set(prevUserDir);
            }
        }
        File selectedFileName = fileChooser.showSaveDialog(Globals.primaryStage);
        if (selectedFileName == null) return null;
        String selectedExt = fileChooser.getSelectedExtensionFilter().getDescription();
        if (selectedExt.equals(extFilter.getDescription())) {
            // The check is case sensitive, so "run1.QPS" becomes "run1.QPS.qps". The extension is
            // appended only when the QPS filter is the selected one.
            if (!selectedFileName.getName().endsWith(".qps")) {
                selectedFileName = new File(
                        selectedFileName.getParent(),
                        selectedFileName.getName() + ".qps"); //append extension
            }
        }
        String dstRecordingName = selectedFileName.getName(); // default name
        // User approves and so create new directory in parent directory
        File targetDir = new File(
                selectedFileName.getParent() + AppProperties.fileSeparator
                        + dstRecordingName.substring(0, dstRecordingName.length() - "qps".length() - 1));
        // An existing folder is never reused, so an earlier archive of the same name is not
        // overwritten.
        if (targetDir.exists()) {
            // alert user and exit
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Save Error");
            alert.setHeaderText("");
            alert.setContentText("An archive by that name already exists.");
            alert.showAndWait();
            return null;
        }
        if (!targetDir.mkdirs()) {
            // alert user and exit
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Save Error");
            alert.setHeaderText("");
            alert.setContentText("Unable to create the save directory.");
            alert.showAndWait();
            return null;
        }
        SaveDataStructList saveDataStructList = new SaveDataStructList();
        int nFileSets = sourceView.roFileSource.fileSet.indexedFileSets.size();
        // One SaveDataStruct per indexed file set. sourceDetails[i] must describe file set i, and
        // the array needs at least nFileSets entries.
        for (int i = 0; i < nFileSets; i++) {
            SaveDataStruct sds = new SaveDataStruct(sourceDetails[i], targetDir, dstRecordingName, getAnnotations());
            saveDataStructList.addSaveDataStruct(sds);
        }
        sourceView.saveRangeAs(saveDataStructList);
        // A windowed (loop) recording's files are circular buffers: the copy gets them oldest first,
        // with the index record counts to match.
        if (LoopRecordingManager.getInstance().isEnabled()) {
            try {
                LoopRecordingManager.getInstance().save(targetDir);
            } catch (IOException e) {
                LOGGER.error("Saving the windowed recording failed", e);
            }
        }
        //record last directory so the file dialog opens there next time
        appProperties.setPreviousUserDirectory(targetDir.getAbsolutePath());
        // Returns the saved recording's .qps path (inside the new folder). Null means the dialog
        // was cancelled or the folder could not be created.
        return new File(targetDir, dstRecordingName).getAbsolutePath();
    }

    @Deprecated
	public void saveRange_PREV(StreamSourceView sourceView, SourceDetails[] sourceDetails)
	{
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording", "*qps");
		fileChooser.getExtensionFilters().add(extFilter);
		AppProperties appProperties = AppProperties.getInstance();
		if (appProperties.getPreviousUserDirectory() != null && !appProperties.getPreviousUserDirectory().isEmpty())
		{
			File prevUserDir = new File(appProperties.getPreviousUserDirectory());
			if (prevUserDir.exists())
			{
				// If current dir contains qps files then set the dir to the parent
				// as this must be a recording dir, not a save dir
				File [] childIdFiles = prevUserDir.listFiles((File dir, String name) -> name.toLowerCase().endsWith("qps"));
				if (childIdFiles != null && childIdFiles.length > 0)
				{
					prevUserDir = prevUserDir.getParentFile();
				}
				fileChooser.initialDirectoryProperty().set(prevUserDir);
			}
		}
		File dstFileName = fileChooser.showSaveDialog(Globals.primaryStage);
		// A null file means the dialog was dismissed, and nothing is saved.
		if (dstFileName != null)
		{
			String selectedExt = fileChooser.getSelectedExtensionFilter().getDescription();
			if (selectedExt.equals(extFilter.getDescription()))
			{
				// If user did not specify extension, add it for them
				if (!dstFileName.getName().endsWith(".qps"))
				{
					// ".qps" is appended only when the recording filter was chosen and the name
					// does not already end with it.
					dstFileName = new File(dstFileName.getParent(), dstFileName.getName()+".qps");
				}
			}

			String dstRecordingName = dstFileName.getName();
			// The folder name is the file name minus its last four characters, ".qps". Example:
			// "run1.qps" gives a folder "run1" beside the file.
			File targetDir = new File(dstFileName.getParent() + AppProperties.fileSeparator + (dstRecordingName.substring(0,dstRecordingName.length()-"qps".length()-1)));
			// An existing directory is never written into. The user gets an error instead.
			if (! targetDir.exists())
			{
				// Create destination directory
				if (targetDir.mkdirs())
				{
				    SaveDataStructList saveDataStructList = new SaveDataStructList();

				    // Each indexed file set takes the SourceDetails at the same index, so
				    // sourceDetails must hold at least nFileSets entries.
				    int nFileSets = sourceView.roFileSource.fileSet.indexedFileSets.size();
					for (int i = 0; i < nFileSets; i++)
					{
                        SaveDataStruct sds = new SaveDataStruct(sourceDetails[i], targetDir, dstRecordingName, getAnnotations());
                        saveDataStructList.addSaveDataStruct(sds);
					}

					// This must run before saveAsAnimationTimer.start() further down, because it
					// is what creates saveAsAnimationTimer. The listeners are also attached before
					// the save begins, so no progress or completion change is missed.
					initUIFeedback(saveDataStructList);

					// Create and show status dialog
					showSaveStatus(null, SaveAsProgressDialog.ExportType.DATA_FILE);
					sourceView.saveRangeAs(saveDataStructList);
					// Register progress indicator update
					saveAsAnimationTimer.start();
					// Update app properties with location of last save
					appProperties.setPreviousUserDirectory(targetDir.getAbsolutePath());

					if (LoopRecordingManager.getInstance().isEnabled())
					{
						try
						{
							// Loop-recording data is written only after every data file set
							// reports complete, checked once a second. It goes into the same
							// target directory. An interrupt ends the wait with a
							// RuntimeException.
							while (!saveDataStructList.getComplete())
							{
								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
									throw new RuntimeException(e);
								}
							}
							LoopRecordingManager.getInstance().save(targetDir);
						}
						catch (IOException e)
						{
							throw new RuntimeException(e);
						}
					}
				}
				else
				{
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Save Error");
					alert.setHeaderText("");
					alert.setContentText("Unable to create the save directory.");
					alert.showAndWait();
				}
			}
			else
			{
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Save Error");
				alert.setHeaderText("");
				alert.setContentText("An archive by that name already exists.");
				alert.showAndWait();
			}
		}
	}

	private long getMaxCSVLineCount(SourceDetails[] sourceDetails)
	{
		// Starting at Long.MIN_VALUE lets any count replace it. An empty array returns
		// Long.MIN_VALUE. Record numbers are inclusive: first 10 and last 19 give 10 lines.
		long retVal = Long.MIN_VALUE;
		for (SourceDetails sd : sourceDetails)
		{
			long lineCount = sd.lastRecordNumber - sd.firstRecordNumber + 1;
			if (retVal < lineCount)
			{
				retVal = lineCount;
			}
		}
		return retVal;
	}

	public void exportRangeAsCSV(SourceDetails[] sourceDetails)
	{
		CSVOptions csvOptions = new CSVOptions();
		// The line count is set before the dialog opens so the dialog can use it. The private
		// overload computes it again.
		csvOptions.dataSetLines = getMaxCSVLineCount(sourceDetails);
		CSVSave csvs = new CSVSave(Globals.primaryStage, csvOptions, CSVSave.ExportType.TRACE, true, false);
		csvs.show();
		// A cancelled dialog exports nothing.
		if (csvOptions.canceled)
		{
			return;
		}
		exportRangeAsCSV(csvOptions, sourceDetails, false);
	}


	private String exportRangeAsCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync)
	{
		csvOptions.dataSetLines = getMaxCSVLineCount(sourceDetails);
		return saveToCSV(csvOptions, sourceDetails, runAsSync);
	}

    private String saveToCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync)
    {
    	File selectedFile = csvOptions.csvFile;
    	boolean saveError = false;

    	// Only one CSV save runs at a time. A second caller gets the message back at once and
    	// nothing is written. The flag is cleared at the end on every path, because all exceptions
    	// are caught.
    	if (! csvSaveInProgress.compareAndSet(false, true))
    	{
    		// Only run if no save currently in progress
    		return "Cannot save while another save is in progress";
    	}

    	try
    	{
    		// With no file chosen, nothing is written and "OK" is still returned.
    		if (selectedFile != null)
    		{
    			String dstRecordingName = selectedFile.getName();
    			String directoryName = "";
    			int extPos = dstRecordingName.lastIndexOf(".");
    			// extPos > 0 keeps a name that only starts with a dot, such as ".csv", whole.
    			// Example: "trace.csv" gives the directory "trace".
    			if (extPos > 0)
    			{
    				directoryName = dstRecordingName.substring(0, extPos);
    			}
    			else
    			{
    				directoryName = dstRecordingName;
    			}

    			// Initialise data to be written to CSV
    			File targetDir = new File(selectedFile.getParent() + AppProperties.fileSeparator + directoryName);
				SaveDataStruct saveDataStruct = new SaveDataStruct(sourceDetails, targetDir, dstRecordingName, getDeviceChannelsRef(), getAnnotations());
				saveDataStruct.linesPerFile = csvOptions.linesPerFile;
				saveDataStruct.useOneFile = csvOptions.forceOneFile;
				initUIFeedback(saveDataStruct);
				// Create and show status dialog
				Platform.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						showSaveStatus(saveDataStruct, SaveAsProgressDialog.ExportType.CSV_FILE);
					}
				});

				StreamSourceView dataView = this.getStreamSource().createView(0);
				DataCSVExporter exporter = null;
				// Exports all channels or only the selected ones, depending on the options.
				if (csvOptions.isExportingAllChannels())
				{
					exporter = new DataCSVAllExporter(dataView, saveDataStruct, csvOptions);
				}
				else
				{
					exporter = new DataCSVSelectionExporter(dataView, saveDataStruct, csvOptions);
				}
				exporter.export();
				// Register progress indicator update
				if (saveAsAnimationTimer != null)
				{
					saveAsAnimationTimer.start();
					if (runAsSync)
					{
						// Wait for save completion before exiting
						while (saveAsAnimationTimer != null)
						{
							Thread.sleep(50);
						}
					}
				}
    		}
    	}
    	catch (Exception e)
    	{
    		// Any failure, including an interrupt during the wait, is reported as "Error During
    		// Save".
    		saveError = true;
    	}

		csvSaveInProgress.set(false);
		if (saveError)
		{
			return "Error During Save";
		}
		return "OK";
    }

    private void initUIFeedback(SaveDataStructList saveDataStructList)
    {
    	StringProperty currentDestFileNameProperty = saveDataStructList.getCurrentDestFileNameProperty();
    	BooleanProperty completeProperty = saveDataStructList.getCompleteProperty();
    	initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStructList.fileCopyPercent, saveDataStructList.fileCount, saveDataStructList.numberOfFiles);
    }

    @Deprecated
    private void initUIFeedback(SaveDataStruct saveDataStruct)
    {
    	StringProperty currentDestFileNameProperty = saveDataStruct.currentDestFileName;
    	BooleanProperty completeProperty = saveDataStruct.complete;
    	// If target consists of multiple save directory runnables then link atomics to allow UI to monitor combined progress
    	saveDataStruct.linkAtomics();

    	// The linked counters combine the progress of several save directories into one figure for
    	// the dialog.
    	initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStruct.linkedFileCopyPercent, saveDataStruct.linkedFileCount, saveDataStruct.linkedNumberOfFiles);
	}

	private void initUIFeedback(StringProperty currentDestFileNameProperty, BooleanProperty completeProperty, AtomicInteger fileCopyPercent, AtomicInteger fileCount, AtomicInteger numberOfFilesValue)
	{
		// Every call adds new listeners and replaces saveAsAnimationTimer. Any earlier timer is no
		// longer referenced here.
		currentDestFileNameProperty.addListener((observable, oldValue, newValue) -> onLastFileNameChanged(observable, oldValue, newValue));
		completeProperty.addListener((observable, oldValue, newValue) -> onCsvSaveFinished(observable, oldValue, newValue));

		saveAsAnimationTimer = new QAnimationTimer(0.5)
		{
			@Override
			public void handleUpdate(long nowNS)
			{
				if (showSaveStatusDialog != null)
				{
					showSaveStatusDialog.setCurrentFilePercentage(fileCopyPercent.get());
                    // Set to true on each tick once the dialog exists. Nothing in this class
                    // resets it.
                    csvSaveInProgress2.set(true);
					showSaveStatusDialog.setFileProgress(fileCount.get(), numberOfFilesValue.get());
				}
			}
		};
	}

	private void initDiskSpaceDisplay()
	{
		Timeline diskSpacePoll = new Timeline();
		diskSpacePoll.setCycleCount(Timeline.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		// Polls free disk space every 2000 ms for as long as the timeline is alive. It is stopped
		// by a shutdown task.
		diskSpacePoll.getKeyFrames().add(new KeyFrame(javafx.util.Duration.millis(2000), event -> onDiskSpaceAction(event), new KeyValue [] {}));
		diskSpacePoll.play();
		registerOnShutdownTask(diskSpacePoll::stop);
	}

	private void displayFreeDiskSpace()
	{
		availableDiskSpace.update();
	}

	private void takeSnapshot(String fullArchivePath, boolean userFileName)
	{
		// A snapshot requested from the command line takes priority over the chart selection. Its
		// file path, if given, replaces fullArchivePath.
		if (wantComandLineSnapshot)
		{
			if (wantComandLineSnapshot_filePath == null)
			{
				snapshot.takeSnapshot(fullArchivePath, userFileName, wantComandLineSnapshot_params);
			}
			else
			{
				snapshot.takeSnapshot(wantComandLineSnapshot_filePath, userFileName, wantComandLineSnapshot_params);
			}
		}
		else
		{
			snapshot.takeSnapshotFromSelection(fullArchivePath, userFileName);
		}
	}

	private void initControls()
	{
		updateConnectionInfoButton(Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() != null);
		Image highlightImage = new Image(this.getClass().getResource("/application/icons/highlight_24dp_000000.png").toExternalForm(), 28, 20, true, true);
		ImageView highlightImageView = new ImageView(highlightImage);
		hoverHighlightButton.setGraphic(highlightImageView);
		hoverHighlightButton.setTooltip(new QTooltip("Toggle whether hovering the mouse over a channel or group name in a tab should cause the corresponding chart lines to be highlighted"));

		// hoverHighlight starts true, so the button starts selected, and each side follows the
		// other.
		hoverHighlightButton.selectedProperty().bindBidirectional(hoverHighlight);

		btnSnapshot.setOnAction(event -> onSnapshotAction(event));
		btnSnapshot.setTooltip(new QTooltip("Save Snapshot"));

		zoomControl = new ZoomControl(
				() -> mainChartWindowLocationManager.getCurrentWindowLocation().getDuration(),
				duration ->
					{
						// Change duration when user changes fixed range options
						mainChartWindowLocationManager.changeWindowDuration(duration, true, true);
						// The chosen duration is remembered, so the Full button restores it
						// instead of the computed default.
						lastWindowDuration = duration;
					}
		);
		mainChartWindowLocationManager.addWindowLocationListener(location ->
		{
			zoomControl.refreshCurrentValue(location);
		});
		zoomControlContainer.getChildren().add(zoomControl.getPane());

		
		availableDiskSpace = new AvailableDiskSpace(this, this.isStreamRunningProperty, toolbarFreeDiskSpaceIndicatorContainer);
		
		UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
		toolbarMessageIndicatorContainer.getChildren().add(userMessageIndicatorButton.getNode());

		RecordingDirControl.getInstance().initialise(toolbarRecordingDirContainer);

		timelineControls = new TimelineControls();
		scaleControlContainer.getChildren().add(timelineControls.getContent());

		timelineControls.setOnFullButtonClicked(() ->
		{
			// User resets chart to full range and maximised vertical
			mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
			// Before the user has picked a duration, the default calculation is used.
			Duration intendedDuration = lastWindowDuration != null ? lastWindowDuration : calculateDefaultWindowDuration();
			mainChartWindowLocationManager.changeWindowDuration(intendedDuration, true, true);
			timelineWindowLocationManager.setMaximized();
		});

		timelineControls.setOnAutoScrollToggle(autoScrollOn -> {
			boolean paused = ! autoScrollOn;

			// Turning auto-scroll off fixes the window where it is. Turning it on returns to
			// rolling mode and maximises the vertical and timeline ranges.
			if (paused)
			{
				// Currently rolling so pause
				mainChartWindowLocationManager.setFixedLocation();
			}
			else
			{
				mainChartWindowLocationManager.setRollingMode();
				mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
				timelineWindowLocationManager.setMaximized();
			}
		});

		// The toggle is synced once now and then on every mode change, including changes that do
		// not come from this toggle.
		timelineControls.setAutoScrollEnabled(mainChartWindowLocationManager.getLocationMode() == TimeLocationMode.ROLLING_LATEST);
		mainChartWindowLocationManager.addLocationModeListener(mode -> timelineControls.setAutoScrollEnabled(mode == TimeLocationMode.ROLLING_LATEST));

        Globals.STREAM_CONTROL_PROPERTIES.setOnToggleStream(this::onToggleStreaming);

        this.streamToggleButton = new StreamToggleButton(this.streamControlProperties, true);
        hboxStreamingControls.getChildren().add(this.streamToggleButton.getNode());

        btnSaveAs.setOnAction(event -> onSaveAllDataAction(event));
        btnSaveAs.setTooltip(new QTooltip("Save As..."));

	}

    public void onToggleStreaming(boolean userInteractionExpected, boolean start)
    {
        if (start)
        {
            if (streamControlProperties.hasNextScriptRecordingPath())
            {
                this.recordingName = streamControlProperties.getScriptRecordingName();
            }
            else
            {
                // Cleared when no script path is pending, so an earlier script's name is not
                // reused.
                this.recordingName = "";
            }
            this.startStream(userInteractionExpected);
        }
        else
        {
            this.stopStream();
        }
    }

	private void updateConnectionInfoButton(boolean live)
	{
		if (live)
		{
			String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
			if (connectedDevice != null)
			{
				// connectedDevice must contain ':'. Without one, indexOf returns -1 and substring
				// throws StringIndexOutOfBoundsException.
				String conType = connectedDevice.substring(0,connectedDevice.indexOf(":"));
				Image infoButtonImage;
				// Only an exact "USB" prefix shows the USB icon. Every other type shows the LAN
				// icon.
				if (conType.equals("USB"))
				{
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/usb-icon.png").toExternalForm(), 28, 20, true, true);
				}
				else
				{
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/lan-icon.png").toExternalForm(), 28, 20, true, true);
				}

				btnConnectionType.setOnAction(e -> showDeviceProperties(e));
				btnConnectionType.setTooltip(new QTooltip("Device Connected Over: " + conType));
				ImageView view = new ImageView(infoButtonImage);
				btnConnectionType.setGraphic(view);
				btnConnectionType.setVisible(true);
			}
			else
			{
				btnConnectionType.setVisible(false);
			}
		}
		else
		{
			// When there is no live connection, the same button opens the recording properties
			// instead.
			Image infoButtonImage = new Image(this.getClass().getResource("/application/icons/quick_reference_24dp_000000_FILL0_wght400_GRAD0_opsz24.png").toExternalForm(), 28, 20, true, true);
			btnConnectionType.setOnAction(e -> showRecordingProperties(e));
			btnConnectionType.setTooltip(new QTooltip("Recording Properties"));
			ImageView view = new ImageView(infoButtonImage);
			btnConnectionType.setGraphic(view);
			btnConnectionType.setVisible(true);
		}
	}

    private void createMainChartDataReadTask()
    {
        mainChartDataReadTask = new Thread(() ->
        {
            boolean terminateThread = false;
            while (!terminateThread)
            {
                try
                {
                    // Note: this call will block while the queue is empty...
                    GroupedSourceDataBufferLists groupedDataBufferList = mainChartDataQ.take();

                    // Only a non-empty first group counts as data. A null or empty one is handled
                    // by its error code.
                    if ( groupedDataBufferList.get(0) != null && !groupedDataBufferList.get(0).bufferList.isEmpty() )
                    {
                        // Pass groupedDataBufferList into main chart visualisation to collect all the data and place in main chart data buffer
                        this.mainChart2dCanvas.mainView.setDataBufferList(groupedDataBufferList);

                        // Re-create the main chart data mapped array because the underlying data has changed
                        this.mainChart2dCanvas.createMappedData();
						// The view is marked ready only after the mapped data has been rebuilt
						// from the new buffers.
						this.mainChart2dCanvas.mainView.status.setReady();    
                    }
					else
					{
						if ( groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange )
						{
							// No data for the range frees the view instead of marking it ready.
							this.mainChart2dCanvas.mainView.status.setFree();
						}
						else
						{
							if ( groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData )
							{
								this.mainChart2dCanvas.mainView.status.setReady();
							}
							else
							{	// Must be a bad call
								// Any other error code ends the reader thread. Data queued after
								// that is never consumed.
								terminateThread = true;
							}
						}
					}
					// TODO this might not be the correct place to set this...
					this.blockMainChartDataDrawUntilReread.set(false);
                }
                catch (InterruptedException e)
                {
					// An interrupt is logged and the loop keeps going. Only an unrecognised error
					// code stops the thread.
					LOGGER.error("Interrupt in mainChartDataReadTask", e);
                }
            }
        }, "CDataRead-"+(threadNumber++) );
        mainChartDataReadTask.start();
    }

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
                onStreamStatusTextChanged(observable, oldValue, newValue));
        liveSource.getStreamStateProperty().addListener((observable, oldValue, newValue) ->
                onStreamStateChanged(liveSource, observable, oldValue, newValue));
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
                onSimultaneousReadsModeChanged(observable, oldValue, newValue));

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
            // centre the default window on the recording, starting no earlier than the recording
            long centreNS = startNanos + lengthNanos / 2;
            defaultWindowDuration = calculateDefaultWindowDuration();
            long deltaNS = Math.round((double)defaultWindowDuration.toNanos() / 2.0);
            Duration windowTimeLimit1 = Duration.ofNanos(Math.max(startNanos, centreNS - deltaNS));
            Duration windowTimeLimit2 = windowTimeLimit1.plusNanos(2 * deltaNS);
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

    @Override
    public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ChartWindowPersistentData info) {

        treeFileEntry = tfe;
        treeDeviceEntry = tde;
        setStatsGridProperties(info.getStatsGridProperties());
        if (treeDeviceEntry != null) {
            deviceInfo = treeDeviceEntry.getDeviceInfo();

            // Source creation and all UI setup run later on the FX thread. sourceLinked is set
            // only after that work has finished.
            Platform.runLater(() -> {
                isLiveConnection.set(true);

                StreamSource liveSource = new StreamSource(deviceInfo, getDeviceChannelsRef(),
                        qpsMainData.qisIO.getConnectionBlock(), treeDeviceEntry.device,
                        StreamRecordModes.PERSISTENTSTREAM);
                // An invalid source only produces an alert. It is still installed and the rest of
                // the setup continues.
                if (!liveSource.isValid()) {
                    Alert alert;
                    alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("");
                    alert.setHeaderText("Error: Could Not Connect to " + treeDeviceEntry.device);
                    alert.setContentText("");
                    alert.showAndWait();
                }

                setStreamSource(liveSource);

                initColorProperties(false);
                // Live Source only
                if (DebugUtil.isShowPerformanceControls()) {
                    // These consumers push every value through runOnFxThread, so the stats are
                    // always updated on the FX thread whichever thread reports them.
                    liveSource.setDiskBytesWrittenConsumer(
                            aLong -> JavaFXUtilities.runOnFxThread(() -> writeStats.getBytesWrittenStat().next(aLong)));
                    liveSource.setWriteNanoTimeConsumer(aLong -> {
                        JavaFXUtilities.runOnFxThread(() -> {
                            writeStats.incrementCompletedWrites();
                            writeStats.getWriteNanoTimeStat().next(aLong);
                        });
                    });
                    liveSource.setRateConsumer(
                            aDouble -> JavaFXUtilities.runOnFxThread(() -> writeStats.getWriteRateStat().next(aDouble)));
                    liveSource.setFileCreatedIncrementConsumer(
                            integer -> JavaFXUtilities.runOnFxThread(() -> writeStats.addCreatedFiles(integer)));
                }

                //Setup call back for start event
                //In the start event kick off the start event GUI updates
                attachStreamSourceEvents(getStreamSource());

                //Kick off the GUI setup
                configureUI(deviceInfo);


                //Create a timed task to poll the device status and update the UI
                createDataPoll();

                //Create a Device Status Window
                initialiseDeviceStatusGUI();
                updateConnectionInfoButton(true);
                prepopulateDeviceChannels();
                sourceLinked.set(true);
            });
        }
        // If both entries are given, this assignment replaces the deviceInfo set from the device
        // entry before either queued task runs.
        if (treeFileEntry != null) {
            deviceInfo = treeFileEntry.getDeviceInfo();
            isLiveConnection.set(false);
            Platform.runLater(() -> {
                try {
                    try {
                        // With an archive list entry the archive is opened by device and file.
                        // Otherwise it is opened by archive name alone.
                        if (treeFileEntry.archiveListEntry != null)
                            setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getDevice(),
                                    treeFileEntry.getFile()));
                        else {
                            setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getArchiveName()));
                        }
                    } catch (Exception exception) {
                        // A failure while building the source returns from the task before
                        // sourceLinked is set, leaving it false.
                        LOGGER.error("Failed to open archive - irrecoverable", exception);

                        RestartQPS restartQPS = new RestartQPS();
                        restartQPS.showExitDialog(Alert.AlertType.ERROR, "Application Failure", null, "QPS has entered an irrecoverable state and will now terminate.");
                        /* Stop any further initialisation */
                        return;
                    }

                    // Exports show host times from the recording's start.
                    File qpsFile = QPSFile.qpsFile(getStreamSource().getArchiveFileBasePath());
                    String startedLine = qpsFile == null ? null : QPSFile.qpsFileStartedLine_nS(qpsFile);
                    if (startedLine != null) {
                        AppProperties.getInstance().setRecordingStartDateTime_nS(QPSFile.startedTime_nS(startedLine));
                    }

                    // Archive colours are read from the stream source's base path, so this must
                    // follow setStreamSource.
                    initColorProperties(true);

                    configureUI();

                    setDeviceChannelsRef(null);
                    setDeviceChannelsRef(getStreamSource().getDeviceChannels());

                    loadAnnotations();
                    initialiseDeviceStatusGUI();
                    initialiseToolbarSampleTimeControl();
                    initLocationManagerAsFixed();
                    updateConnectionInfoButton(false);
                } catch (Exception e) {
                    // Failures after the source exists only show an alert, and sourceLinked is
                    // still set below.
                    LOGGER.error("Failed to open archive", e);
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error Opening Recording");
                    alert.setHeaderText("Invalid or Corrupted Archive");
                    if (treeFileEntry.archiveListEntry != null)
                        alert.setContentText("The Archive \"" + treeFileEntry.getDevice() + " "
                                + treeFileEntry.getFile() + "\" appears to be invalid.");
                    else {
                        alert.setContentText(
                                "The Archive \"" + treeFileEntry.getArchiveName() + "\" appears to be invalid.");
                    }
                    alert.showAndWait();
                }
                sourceLinked.set(true);
            });
        }
    }

    /**
     * Should be renamed prepareStreamSource - will:
     * Create a model of the streaming data source
     */
    private void prepopulateDeviceChannels() {

        // TODO: Return a newly constructed set of channels rather than using a setter method.
        DeviceChannels preStreamDeviceChannels = new DeviceChannels();

        // Display names for the voltage, current and power groups
        Map<String, String> vawGroups = new HashMap<>();
        vawGroups.put("V", "Voltage");
        vawGroups.put("A", "Current");
        vawGroups.put("W", "Power");

        // Get all device and synthetic channels by group, plus their VISIBLE state.
        // Note VISIBLE indicates that the trace would be shown in a PPM/QPS GUI.
        DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();
        Map<String, TreeSet<StringPair>> groupDeviceChannels =
                deviceConfiguration.getGroupChannels();
        Map<String, TreeSet<StringPair>> groupSyntheticChannels =
                deviceConfiguration.getGroupSyntheticChannels();
        // Synthetic groups are added second, so a group key present in both maps keeps only its
        // synthetic channel set. For example, "V" in both keeps the synthetic set. A
        // ConcurrentHashMap rejects null keys and values, so a null group or set here throws.
        Map<String, TreeSet<StringPair>> groupChannels = new ConcurrentHashMap<>();
        groupChannels.putAll(groupDeviceChannels);
        groupChannels.putAll(groupSyntheticChannels);
        Map<String, TreeSet<StringPair>> groupChannelsVisibility;

        // Breaker measure devices have no visibility map, so each channel's enabled state comes
        // only from its own ON/OFF state.
        if (deviceConfiguration.isBreakerMeasureDevice()) {
            groupChannelsVisibility = Collections.emptyMap();
        } else {
            groupChannelsVisibility = deviceConfiguration.getGroupChannels(FixtureChannelProperty.VISIBLE);
        }

        for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {

            String grp = entry.getKey();
            // Group keys are matched case-insensitively against V, A and W. For example, "v"
            // becomes "Voltage".
            boolean isVAWGroup = vawGroups.containsKey(grp.toUpperCase());
            if (isVAWGroup) {
                grp = vawGroups.get(grp.toUpperCase());
            }

            TreeSet<StringPair> groupList = entry.getValue();
            for (StringPair channelState : groupList) {
                String channel = channelState.getKey();
                String state = channelState.getValue();

                String shortName = "";
                String units = "";
                String shortUnits = "";
                boolean enabled = state.equals("ON");

                // Visibility is looked up by the original group key, not the display name. A
                // matching entry overrides the channel's own state, and the first match wins.
                TreeSet<StringPair> channelsVisibility = groupChannelsVisibility.get(entry.getKey());
                if (channelsVisibility != null) {
                    for (StringPair channelVisibility : channelsVisibility) {
                        if (channelVisibility.getKey().equals(channel)) {
                            enabled = channelVisibility.getValue().equals("ON");
                            break;
                        }
                    }
                }

                ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
                boolean usePrefixStr = true;
                long sampleTimeNS = -1;

                ChannelInfoRecord cir = new ChannelInfoRecord(channel, shortName, units, shortUnits, grp, enabled,
                        channelSourceType, usePrefixStr, sampleTimeNS);
                boolean add_cir = true;
                //PPM: only one output channel is allowed so ignore the other.

                if (virtualDevice.getIdentity().isPPM()) {
                    if (channel.equalsIgnoreCase("3v3") || channel.equalsIgnoreCase("5v")) {
                        OutputTabPane outputTab = tabManager.outputTabPane();
                        String outputMode = outputTab.getOutputMode();
                        if (outputMode == null)  // If no output state then default to 5v
                            add_cir = channel.equalsIgnoreCase("5v");
                        else
                            //Only add the channel that matches the output state
                            add_cir = channel.equalsIgnoreCase(outputMode);
                    }
                }

                // A channel already recorded under the same group display name and channel name is
                // added only once.
                if (add_cir && !preStreamDeviceChannels.isChannelInfoRecord(grp, channel)) {
                    preStreamDeviceChannels.add(cir);
                }
            }
        }
        // The whole channel model is replaced, not merged.
        setDeviceChannelsRef(preStreamDeviceChannels);
    }

    public void initColorProperties(boolean useArchiveColors) {
        // Only the first call creates the provider. Later calls do nothing, whatever the flag
        // says.
        if (colorPropertyProvider == null) {
            // Name fallback order is the Fixture IDN value, then the user device name, then
            // "unknown". A bare "Device:" counts as no name.
            String colorDevice = deviceInfo.getIDNValue("Fixture");
            if (colorDevice == null || colorDevice.isEmpty()) {
                colorDevice = deviceInfo.getUserDeviceName();
            }
            if (colorDevice == null || colorDevice.isEmpty() || colorDevice.trim().equalsIgnoreCase("Device:")) {
                colorDevice = "unknown";
            }

            if (useArchiveColors) {
                // Archive trace colours are kept in trace-colors.properties beside the archive
                // files.
                File colorFile = new File(getStreamSource().getArchiveFileBasePath(), "trace-colors.properties");
                colorPropertyProvider = ColorManager.getInstance().getMutableColorsForArchiveDevice(colorFile,
                        colorDevice);
            } else {
                colorPropertyProvider = ColorManager.getInstance().getMutableColorsForDevice(colorDevice);
            }
        }
    }

    public void startStream(boolean userInteractionExpected) {
        // Starting while a stream is already running does nothing.
        if (isStreamRunningProperty.get()) {
            return;
        }

        // STARTING is set before the checks, so every early return below must put the state back
        // to STOPPED.
        streamControlProperties.setStreamControlState(StreamControlState.STARTING);

        // Breaker measure devices skip the sample-rate check.
        if (!(virtualDevice instanceof BreakerMeasureDevice)) {
            boolean isSampleTimeValid = checkSampleRate();
            if (!isSampleTimeValid) {
                streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
                return;
            }
        }

        boolean availabilityCheckSuccess = doAvailabilityCheck(userInteractionExpected);
        if (! availabilityCheckSuccess) {
            streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
            return;
        }

        userRecording = true;
        /* clear the Stats Grid data */
        clearStatsGridWindow();

        /* mark that the chart is active */
        mainChart2dCanvas.setStreamStarted(true);
        timeline2dCanvas.setStreamStarted(true);

        /* Set the flag that will get picked up by the data poll */
        pollDoStartStream = true;

        enableControl(btnSaveAs);

        if (sampleTimeController != null)
            sampleTimeController.getSampleTimeControl().setDisable(true);

        /* This will trigger setup actions in the given device controller to prepare for streaming or charging/discharging. */
        virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "record run", "OK");

        // The live caches are emptied so a new stream does not mix with data cached from the
        // previous one.
        CacheStats.getInstance().getStatsCacheLive().clear();
        CacheStats.getInstance().getTimelineCacheLive().clear();
        CacheStats.getInstance().getStatsTimelineCacheLive().clear();

        LOGGER.info("Start streaming initiated");
    }

    private boolean doAvailabilityCheck(boolean userInteractionExpected) {
        boolean availabilityCheckSuccess = false;
        boolean repeatAvailabilityCheck = false;
        // The loop repeats only when a takeover succeeded, so availability is queried again before
        // streaming. Every other outcome ends the loop with success still false unless the device
        // reported AVAILABLE.
        do {
            /* Run the CHECK THREAD to determine availability on the stream on the device associated with this ChartWindow */
            DeviceStream streamQuery = virtualDevice.getDeviceStream();
            FutureTask<DeviceStream.StreamAvailability> availabilityTask = new FutureTask<>(streamQuery::queryAvailability);
            // The query runs on the common pool, so get() below can give up after 5 seconds
            // instead of hanging on an unresponsive device or QIS.
            CompletableFuture.runAsync(availabilityTask);
            try {
                /* Block until we have the stream availability value back */
                DeviceStream.StreamAvailability availability = availabilityTask.get(5, java.util.concurrent.TimeUnit.SECONDS);

                /* check the result */
                switch (availability) {
                    case AVAILABLE:
                        repeatAvailabilityCheck = false;
                        availabilityCheckSuccess = true;
                        break;
                    case DEVICE_NO_RESPONSE:
                        repeatAvailabilityCheck = false;
                        if (userInteractionExpected) {
                            UserMessageDialog.showError("Error communicating with device",
                                    "There was a problem determining whether the device was available for streaming.");
                        } else {
                            LOGGER.warn("Unable to determine device stream status");
                        }
                        break;
                    case QIS_NO_RESPONSE:
                        repeatAvailabilityCheck = false;
                        if (userInteractionExpected) {
                            UserMessageDialog.showError("QIS failed to respond",
                                    "There was a problem determining whether the device was available for streaming.");
                        } else {
                            LOGGER.warn("Unable to determine device stream status");
                        }
                        break;
                    case DEVICE_INVALID:
                        repeatAvailabilityCheck = false;
                        if (userInteractionExpected) {
                            DeviceStatusGUI.showCommonDeviceInvalidMessage();
                        } else {
                            LOGGER.warn("Device reported invalid");
                        }
                        break;
                    // Without user interaction no takeover is offered, and the check fails with a
                    // warning.
                    case DEVICE_ALREADY_STREAMING:
                        if (userInteractionExpected) {
                            // Offer a takeover of the stream and, if it succeeds, query again.
                            repeatAvailabilityCheck = handleRecoverableStreamAvailabilityError("Device reports that it is already streaming");
                        } else {
                            LOGGER.warn("Device was already streaming");
                        }
                        break;
                    case QIS_ALREADY_STREAMING:
                        if (userInteractionExpected) {
                            // Offer a takeover of the stream and, if it succeeds, query again.
                            repeatAvailabilityCheck = handleRecoverableStreamAvailabilityError("QIS reports that it is already streaming");
                        } else {
                            LOGGER.warn("Device was already streaming");
                        }
                        break;
                    default:
                        repeatAvailabilityCheck = false;
                        if (userInteractionExpected) {
                            UserMessageDialog.showError("Error determining device status",
                                    "There was a problem determining whether the device was available for streaming.");
                        } else {
                            LOGGER.warn("Unable to determine device stream status");
                        }
                        break;
                }
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                repeatAvailabilityCheck = false;
                LOGGER.warn("Exception thrown while waiting for stream error dialog response", e);
            }
        } while (repeatAvailabilityCheck);

        return availabilityCheckSuccess;
    }

    private boolean handleRecoverableStreamAvailabilityError(String errorMessage) {
        // Firstly, call a dialog asking if the user wants to take control of the other stream
        StreamHardwareErrorDialog.StreamErrorDialogResponse dialogResponse;
        // The dialog must be shown on the FX thread. From any other thread it is posted with
        // runLater, and this thread waits up to one minute for the answer.
        if (Platform.isFxApplicationThread()) {
            StreamHardwareErrorDialog errorDialog = new StreamHardwareErrorDialog(errorMessage);
            // Closing the dialog without choosing counts as CANCEL, so no takeover is attempted.
            dialogResponse = errorDialog.showAndWait().orElse(StreamHardwareErrorDialog.StreamErrorDialogResponse.CANCEL);
        } else {
            Callable<StreamHardwareErrorDialog.StreamErrorDialogResponse> callable = () -> {
                StreamHardwareErrorDialog errorDialog = new StreamHardwareErrorDialog(errorMessage);
                return errorDialog.showAndWait().orElse(StreamHardwareErrorDialog.StreamErrorDialogResponse.CANCEL);
            };
            FutureTask<StreamHardwareErrorDialog.StreamErrorDialogResponse> future = new FutureTask<>(callable);
            Platform.runLater(future);
            try {
                // If no answer arrives within a minute, or waiting fails, no takeover is attempted
                // and the check is not repeated.
                dialogResponse = future.get(1, java.util.concurrent.TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.warn("Exception thrown while waiting for stream error dialog response", e);
                return false;
            }
        }

        // Second, if user wants to take control, attempt the takeover.
        if (dialogResponse == StreamHardwareErrorDialog.StreamErrorDialogResponse.ATTEMPT_TAKEOVER) {
            DeviceStream streamQuery = virtualDevice.getDeviceStream();
            FutureTask<Boolean> terminateTask = new FutureTask<>(streamQuery::attemptTakeover);
            CompletableFuture.runAsync(terminateTask);
            try {
                /* Block until we have the takeover result back */
                return terminateTask.get(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                LOGGER.warn("Exception thrown while attempting stream takeover", e);
            }
        }

        return false;
    }

    @Override
    public void stopStream() {
        // Nothing changes unless a stream is running and the stop command is accepted.
        // userRecording is cleared in every case. RECORDING is set as the stream runs, before the
        // running property catches up on the FX thread, so a stop right after a start counts too.
        if (isStreamRunningProperty.get() || streamControlProperties.getStreamControlState() == StreamControlState.RECORDING) {
            if (getStreamSource().cmdStopStream()) {
                streamControlProperties.setStreamControlState(StreamControlState.STOPPING);

                streamStateStr = "Stop Requested";
                // Tells the stream state machine task to finish.
                getStreamSource().terminate_StreamStateMachineTask = true;
                // Breaker measure devices never had their sample time control disabled, so it is
                // only re-enabled for other devices.
                if (!(virtualDevice instanceof BreakerMeasureDevice))
                    sampleTimeController.getSampleTimeControl().setDisable(false);

                //TODO: Would prefer to handle these two lines with an asynchronous event
                virtualDevice.onStreamStop();
                virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "record stop", "OK");

                if (CacheStats.getInstance().getStatsTimelineCacheLive().isEnabled()) {
                    CacheStats.getInstance().getStatsTimelineCacheLive().stop();
                    LOGGER.info("Stop caching streaming data requested");
                }

                LOGGER.info("Stop streaming requested");
            }
        }
        userRecording = false;
    }

    /**
     * resetUI - executes on fxApplication thread (i.e. ensures thread safety).
     */
    protected void resetStreamUI() {
        JavaFXUtilities.runOnFxThread(() -> {
            //Reset Save As Buttons
            btnSaveAs.setDisable(false);
            // A null style clears any inline style set on the button while recording.
            btnSaveAs.setStyle(null);
        });
    }

    public boolean checkSampleRate() {
        FixtureGroups fixtureGroups = virtualDevice.getFixture().getFixtureGroups();
        int numGroups = fixtureGroups.numberGroups();

        List<Integer> hardwareAveragingRates = getHardwareAveragingRates(numGroups);
        List<Integer> softwareResamplingRatesMicroseconds = getStreamResamplingRates(numGroups, fixtureGroups);

        // Both rate lists are indexed by group position and must hold at least numGroups entries.
        for (int i = 0; i < numGroups; i++) {
            FixtureGroup group = fixtureGroups.getFixtureGroup(i);

            // Resampling rates are in microseconds, so dividing by 1E6 gives seconds. For example,
            // 100 gives 0.0001 s.
            double softwareDeadlineSec = softwareResamplingRatesMicroseconds.get(i) / 1E6;
            // A non-positive resampling rate sets no deadline, so this group is not checked.
            if (softwareDeadlineSec <= 0)
                continue;

            int hardwareAvgSamples = hardwareAveragingRates.get(i);
            int baseRateHz = group.baseRate();

            // A zero base rate would make 1.0 / baseRateHz infinite and always report a conflict,
            // so such groups are skipped.
            if (baseRateHz <= 0)
                continue;

            // Time the hardware needs to fill one averaged sample. For example, a 250000 Hz base
            // rate with 32 averaged samples needs 32 / 250000 = 0.000128 s (0.128 ms), which
            // exceeds a 100 µs resampling deadline of 0.0001 s, so the check fails.
            double hardwareTimeNeededSec = (1.0 / baseRateHz) * hardwareAvgSamples;

            // The first conflicting group shows one dialog and fails the whole check, so later
            // groups are never examined.
            if (hardwareTimeNeededSec > softwareDeadlineSec) {
                LOGGER.warn("Group {} Conflict: HW {}ms > SW {}ms",
                        group.getNumber(), hardwareTimeNeededSec * 1000, softwareDeadlineSec * 1000);

                UserMessageDialog.showError(
                        "Configuration Conflict",
                        String.format("Group %d: Hardware averaging (%d samples) takes longer than software allows.",
                                group.getNumber(), hardwareAvgSamples));

                return false;
            }
        }
        LOGGER.info("Sample rate check passed.");
        return true;
    }


    /**
     * One "stream mode resample?" query serves all groups. Each group's parser gets the full
     * response list plus its own index and base rate.
     */
    public List<Integer> getStreamResamplingRates(
            int numberOfGroups,
            FixtureGroups fixtureGroups) {

        final String STREAM_RESAMPLE_COMMAND = "stream mode resample?";
        final ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);
        final CmdStruct commandResult = executeCommand.executePollWithCmdStruct(STREAM_RESAMPLE_COMMAND);

        List<String> rawResponses = commandResult.response;
        List<String> stringSampleRates = new ArrayList<>();
        for (int i = 0; i < numberOfGroups; i++) {
            final StreamModeResampleParser streamModeResampleParser = new StreamModeResampleParser(
                    virtualDevice, i, fixtureGroups.getFixtureGroup(i).baseRate()
            );
            stringSampleRates.add(streamModeResampleParser.parse(rawResponses, i));
        }
        return getStreamResamplingRatesMicroseconds(stringSampleRates);
    }

    /**
     * Converts each group's resample reply to whole microseconds, in group order. An empty or
     * "off" reply and a negative value both give 0, and the (int) cast truncates, so 2.9 becomes
     * 2.
     */
    private static List<Integer> getStreamResamplingRatesMicroseconds(List<String> stringSampleRates) {
        List<Integer> streamResamplingRatesMicroseconds = new ArrayList<>();
        final UnitConverter microsecondConverter = new UnitConverter(UnitConverter.Unit.uS);
        for (String sampleRate : stringSampleRates) {
            if (sampleRate.trim().isEmpty() || "off".equalsIgnoreCase(sampleRate)) {
                streamResamplingRatesMicroseconds.add(0);
                continue;
            }

            // Only the last space-separated token is used, so any label in front of the value is
            // ignored.
            String[] parts = sampleRate.split(" ");
            String valueWithUnit = parts[parts.length - 1];
            final double value = Double.parseDouble(UnitConverter.removeUnits(valueWithUnit));
            final String units = UnitConverter.removeNumber(valueWithUnit);

            double valueInMicroseconds = microsecondConverter.convertToBaseUnits_ValueOnly(value, units);
            if (value < 0.0) {
                streamResamplingRatesMicroseconds.add(0);
            } else {
                streamResamplingRatesMicroseconds.add((int) (valueInMicroseconds));
            }
        }
        return streamResamplingRatesMicroseconds;
    }


    // Queries the hardware averaging rate of each group; groups without averaging report a rate of 1
    public List<Integer> getHardwareAveragingRates(int numberOfGroups) {
        List<String> rawResponses = new ArrayList<>();
        final ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);

        for (int i = 0; i < numberOfGroups; i++) {
            String specificCommand = "record:averaging:group " + i + "?";
            final CmdStruct commandResult = executeCommand.executePollWithCmdStruct(specificCommand);
            if (commandResult.response != null && !commandResult.response.isEmpty()) {
                rawResponses.add(commandResult.response.get(0));
            } else {
                rawResponses.add("");
            }
        }

        return parseHardwareAveragingRates(rawResponses, numberOfGroups);
    }

    /**
     * Always returns exactly numberOfGroups rates, each at least 1. Groups beyond the end of
     * rawResponses count as empty.
     */
    private static List<Integer> parseHardwareAveragingRates(List<String> rawResponses, int numberOfGroups) {
        final String AVERAGING_OFF = "No averaging";
        final Pattern RATE_PATTERN = Pattern.compile(":\\s*(\\d+)");
        List<Integer> rates = new ArrayList<>();
        for (int i = 0; i < numberOfGroups; i++) {
            String response = (i < rawResponses.size()) ? rawResponses.get(i) : "";
            // Null is checked first so the contains call cannot throw.
            if (response == null || response.contains(AVERAGING_OFF) || response.isEmpty()) {
                rates.add(1);
                continue;
            }
            try {
                // Takes the first run of digits after a colon, e.g. "group 0: 16" gives 16.
                // Math.max turns a reported 0 into 1.
                Matcher matcher = RATE_PATTERN.matcher(response);
                if (matcher.find()) {
                    int rate = Integer.parseInt(matcher.group(1));
                    rates.add(Math.max(1, rate));
                } else {
                    // Fallback: Handle simple number responses like "20"
                    String[] parts = response.trim().split("\\s+");
                    int rate = Integer.parseInt(parts[parts.length - 1]);
                    rates.add(Math.max(1, rate));
                }
            } catch (Exception e) {
                LOGGER.error("Failed to parse hardware averaging for group {}: '{}'", i, response);
                rates.add(1); // Safe fallback
            }
        }
        return rates;
    }


    /**
     * A small progress indicator with a "P" label stacked over its top-left corner.
     */
    private Node treeViewIcon() {

        ProgressIndicator pi = new ProgressIndicator();
        pi.setLayoutX((double) 0);
        pi.setLayoutY((double) 0);
        pi.setMinHeight((double) 5);
        pi.setMinWidth((double) 5);
        pi.setPrefHeight((double) 20);
        pi.setPrefWidth((double) 20);
        pi.setStyle("-fx-progress-color: darkblue;");

        StackPane stack = new StackPane();
        stack.getChildren().add(pi);

        txtOverlay.setText("P");
        txtOverlay.setCenterShape(true);
        txtOverlay.setAlignment(Pos.CENTER);
        txtOverlay.setPadding(new Insets(1, 5, 5, 5));
        stack.getChildren().add(txtOverlay);
        StackPane.setAlignment(txtOverlay, Pos.TOP_LEFT);
        txtOverlay.toFront();

        return stack;
    }


    /**
     * Set the UI Controls for recording to the running state
     * <p>
     *     Cursors are reset, the source is marked as live, Save As is disabled,
     *     UI statistics are reset and the chart shows that it is waiting for data.
     * <p/>
     */
    private void setStreamControlsToRunningState(){
        // UI changes are posted to the FX thread, so this may be called from any thread.
        Platform.runLater(() -> {
            resetCursors();

            // Set as a live device:
            timelineControls.setLiveSource(true);

            // disable the Save As:
            btnSaveAs.setDisable(true);

            // reset the statistics:
            mainChartUIStats.reset();
            timelineChartUIStats.reset();
            writeStats.reset();

            awaitingFirstData.set(true);
            // indicate that nothing is showing and waiting for data or trigger
            boolean manualTrigger = tabManager.recordingTabPane().isManualTrigger();
            String chartCenterLabelText = manualTrigger ? "Awaiting data..." : "Awaiting trigger...";
            toggleChartCenterLabel(true, chartCenterLabelText);

            // start the progress indicator on the canvas
            mainChart2dCanvas.progressIndicator.armProgressIndicator(false);
        });
    }

    public void toggleChartCenterLabel(boolean visible, String text) {
        chartCenterLabel.setText(text);
        chartCenterLabel.setVisible(visible);
        repositionChartCenterLabel();
        // Brought to the front so the label is drawn above the chart nodes in the same pane.
        if (visible) {
            chartCenterLabel.toFront();
        }
    }

    /**
     * Centres the label in the chart pane. An 800x600 pane with a 120x20 label gives (340, 290).
     */
    private void repositionChartCenterLabel() {
        final double extraInfoLabelX = (innerChartWinChartPane.getWidth() / 2.0) - (chartCenterLabel.getWidth() / 2.0);
        final double extraInfoLabelY = (innerChartWinChartPane.getHeight() / 2.0) - (chartCenterLabel.getHeight() / 2.0);
        chartCenterLabel.relocate(extraInfoLabelX, extraInfoLabelY);
    }

    /**
     * Timeline cursors are fully cleared, including record numbers and Y axis values. Main chart
     * cursors only have their X positions reset.
     */
    public void resetCursors() {
        XYCursors xyCursors = timeline2dCanvas.getXYCursors();

        xyCursors.setCommonYAxisIdentifier("");
        List<XWidget> xCursors = xyCursors.getXCursors();
        xCursors.forEach(cursor -> {
            cursor.setCalculatedRecNumber(0L);
            cursor.setPosition(0);
        });

        List<YWidget> yCursors = xyCursors.getYCursors();
        yCursors.forEach(cursor -> {
            cursor.setPosition(0);
            cursor.clearAllAxisValues(); // Calls the method in YWidget
        });

        mainChart2dCanvas.getXYCursors().getXCursors().forEach(
                cursor -> cursor.setPosition(0)
        );
    }


    /**
     * Set the UI controls for recording to the stopped state
     * <p>
     * Save As is enabled again, the waiting label and progress indicator are removed,
     * and unless the stream was started externally, the recording is kept or marked
     * for deletion according to the end recording action preference.
     * <p/>
     */
    private void setStreamControlsToStoppedState() {

        Platform.runLater(() -> {
            timelineControls.setLiveSource(false);

            // Enable the Save As:
            btnSaveAs.setDisable(false);

            toggleChartCenterLabel(false, "");

            // stop the progress indicator on the canvas
            mainChart2dCanvas.progressIndicator.disarmProgressIndicator();

            // A stream started externally always keeps its recording. Clearing the flag here means
            // the next stop follows the end recording preference again.
            if (streamControlProperties.isExternalStreamStart()) {
                getStreamSource().setDeleteOnClose(false);
                streamControlProperties.setExternalStreamStart(false);
            } else {
                if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PROMPT) {
                    StreamStopDialogData streamStopDialogData = new StreamStopDialogData();
                    streamStopDialogData.streamState = getStreamSource().getStreamStateStrProperty();
                    streamStopDialogData.recordingLocation = getStreamSource().getRwFileSource().fullArchivePath;
                    // Preset to true. Unless the dialog clears it, the recording becomes a preview
                    // stream.
                    streamStopDialogData.deleteOnClose = true;
                    new StreamStopDialog(Globals.primaryStage, streamStopDialogData);    // Modal, wait here for dialog to close

                    // Check what the user did
                    if (streamStopDialogData.deleteOnClose) {
                        getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
                    } else {
                        getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
                    }
                } else {
                    // Any action other than PROMPT, DELETE or PRESERVE leaves the current record
                    // mode unchanged.
                    if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.DELETE) {
                        getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
                    }
                    if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PRESERVE) {
                        getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
                    }
                }
                // update the ID file with new state of the recording
                try {
                    DeviceInfoBase deviceInfoBase = new DeviceInfoBase();
                    String fullArchivePath = getStreamSource().getRwFileSource().fullArchivePath;
                    File file = deviceInfoBase.getIdFileFromPath(fullArchivePath);
                    // The ID file records TEMP for a preview stream and PERSIST for anything else.
                    String state = getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM ? "TEMP" : "PERSIST";
                    deviceInfoBase.updateFileSetIdState(file, state);

                } catch (Exception e) {
                    LOGGER.warn("Unable to update ID file for archive: " + getStreamSource().getRwFileSource().fullArchivePath);
                }
                // Delete-on-close follows the record mode chosen above, so only preview streams
                // are removed on close.
                getStreamSource().setDeleteOnClose(getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM);
            }

        });

    }


    /**
     * Sets up the window for a live device. The title gets the fixture name only when the IDN
     * reports one.
     */
    private void configureUI(DeviceInfoBase deviceDetails) {

        // show the fixture of the device in the window title, if there is one
        String fixtureString = deviceDetails.getIDNValue("Fixture");
        if (fixtureString.isEmpty()) {
            Globals.primaryStage.setTitle(Globals.windowTitleBase);
        } else {
            Globals.primaryStage.setTitle(Globals.windowTitleBase +" ("+ fixtureString+")");
        }
        enableControl(hboxStreamingControls);
        enableControl(btnSaveAs);
        // Has to come after enableControl, which re-enables the node. Save As stays visible but
        // disabled while live.
        btnSaveAs.setDisable(true);
        timelineControls.setLiveSource(true);
        configureOutputControls(true);

    }

    public DeviceInfoBase getDeviceInfo(){
        return deviceInfo;
    }

    /**
     * Sets up the window with no live device. Streaming controls and Save As are hidden and
     * removed from layout.
     */
    private void configureUI() {
        disableControl(hboxStreamingControls);
        disableControl(btnSaveAs);
        timelineControls.setLiveSource(false);
        configureOutputControls(false);
    }

    private void configureOutputControls(boolean liveMode){

        // check the currently supported hardware trigger state and run power
        if (liveMode){

            // Device queries run on a background thread so the FX thread is not blocked. A reply
            // that fails validation leaves the previous value in place.
            Task<Void> getInitialValues = new Task<Void>() {
                @Override
                protected Void call() throws Exception {

                    String response = getStreamSource().cmdGetConfRunTrigMode().trim();
                    if (initialDataValues.enableTriggerMode.isStringValid(response)) {
                        initialDataValues.enableTriggerMode.setValue(response);
                    }

                    // get the run power value
                    response = getStreamSource().cmdGetRunPower().trim();
                    if (initialDataValues.runPowerState.isStringValid(response)) {
                        initialDataValues.runPowerState.setValue(response);
                    }

                    return null;
                }
            };

            new Thread(getInitialValues).start();
        }

    }

    /**
     * Hides the node and takes it out of layout. One neighbouring separator goes with it, so no
     * orphan separator is left; the left one is preferred.
     */
    private void disableControl(Node node) {
        Node left = null;
        Node right = null;
        Parent container = node.getParent();
        if (container == null) {
            DebugUtil.devDebugMsgln(this.getClass().getName() + ".disableControl parent of node is null!");
            return;
        }
        // For a ToolBar the neighbours are looked up in its item list instead of the parent's
        // children.
        if (container instanceof ToolBar) {
            int index = (((ToolBar)container).getItems()).indexOf(node);
            if (index > 0) {
                left = ((ToolBar)container).getItems().get(index - 1);
            }
            if (index < ((ToolBar)container).getItems().size() - 1) {
                right = ((ToolBar)container).getItems().get(index + 1);
            }
        } else {
            int index = container.getChildrenUnmodifiable().indexOf(node);
            if (index > 0) {
                left = container.getChildrenUnmodifiable().get(index - 1);
            }
            if (index < container.getChildrenUnmodifiable().size() - 1) {
                right = container.getChildrenUnmodifiable().get(index + 1);
            }
        }
        if (left instanceof Separator) {
            left.setVisible(false);
            left.setManaged(false);
        } else if (right instanceof Separator) {
            right.setVisible(false);
            right.setManaged(false);
        }
        node.setVisible(false);
        node.setManaged(false);
        node.setDisable(true);
    }

    /**
     * Mirror of disableControl. Shows the node and one adjacent separator, left preferred, and
     * re-enables the node.
     */
    private void enableControl(Node node) {
        Node left = null;
        Node right = null;
        Parent container = node.getParent();
        if (container == null) {
            DebugUtil.devDebugMsgln(this.getClass().getName() + ".enableControl parent of node is null!");
            return;
        }
        if (container instanceof ToolBar) {
            int index = (((ToolBar)container).getItems()).indexOf(node);
            if (index > 0) {
                left = ((ToolBar)container).getItems().get(index - 1);
            }
            if (index < ((ToolBar)container).getItems().size() - 1) {
                right = ((ToolBar)container).getItems().get(index + 1);
            }
        } else {
            int index = container.getChildrenUnmodifiable().indexOf(node);
            if (index > 0) {
                left = container.getChildrenUnmodifiable().get(index - 1);
            }
            if (index < container.getChildrenUnmodifiable().size() - 1) {
                right = container.getChildrenUnmodifiable().get(index + 1);
            }
        }
        if (left instanceof Separator) {
            left.setVisible(true);
            left.setManaged(true);
        } else if (right instanceof Separator) {
            right.setVisible(true);
            right.setManaged(true);
        }
        node.setVisible(true);
        node.setManaged(true);
        node.setDisable(false);
    }

    /**
     * State is saved and the stream source shut down first. The reader threads are then joined
     * before the canvases are shut down, so they have exited by then.
     */
    public void shutdown() {
        closeThreads();
        saveColors(false);
        saveAnnotations();
        saveWindowProperties();
        Globals.annotations = null;
        if (getStreamSource() != null) {
            getStreamSource().shutdown();
        }
        shutdownStatsGridWindow();

        shutdownTasks.forEach(Runnable::run);

        if (mainChartDataReadTask != null) {
            try {
                // A shutdown group is queued so the reader can leave its loop. The queue is
                // unbounded, so put does not wait for space.
                mainChartDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
                mainChartDataReadTask.join();
            } catch (InterruptedException e) {
                LOGGER.error("Interrupt in shutdown");
            }
        }
        if (timelineDataReadTask != null) {
            try {
                timelineDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
                timelineDataReadTask.join();
            } catch (InterruptedException e) {
                LOGGER.error("Interrupt in shutdown");
            }
        }

        clearAnnotations(true);
        if (timeline2dCanvas != null) {
            timeline2dCanvas.shutdown();
        }
        if (mainChart2dCanvas != null) {
            mainChart2dCanvas.shutdown();
        }
    }

    /**
     * Pending colour changes are always committed. A copy goes to the user-chosen file only when
     * asked for and a location is set; shutdown passes false.
     */
    private void saveColors(boolean saveTraceColorFile) {
        if (colorPropertyProvider != null) {
            if (colorPropertyProvider.hasUncommittedChanges()) {
                colorPropertyProvider.commit();
            }
            if (saveTraceColorFile && colorPropertiesFileLocation != null) {
                colorPropertyProvider.commit(colorPropertiesFileLocation, true);
            }
        }
    }

    /**
     * Clears the grid on the FX thread and waits at most about 190 ms, 19 polls of 10 ms. Called
     * on the FX thread, it waits the full time, because the posted task cannot run until this
     * returns.
     */
    private void clearStatsGridWindow(){
        if (getStatsGridWindow() != null) {
            clearStatsGridWindowDone = false;
            Platform.runLater(() -> {
                getStatsGridWindow().clear();
                clearStatsGridWindowDone = true;
            });
            int timeout = 20;
            while(!clearStatsGridWindowDone && --timeout > 0){
                try{
                    Thread.sleep(10);
                } catch (InterruptedException e){
                    LOGGER.error("Interrupt in clearStatsGridWindow", e);
                }
            }
        }
    }

    /**
     * Same bounded wait as clearStatsGridWindow, here until the FX thread has cleared the field.
     */
    private void shutdownStatsGridWindow() {
        if(getStatsGridWindow() != null){
            Platform.runLater(() -> {
                getStatsGridWindow().shutDown();
                setStatsGridWindow(null);
            });
            int timeout = 20;
            while(getStatsGridWindow() != null && --timeout > 0){
                try{
                    Thread.sleep(10);
                } catch (InterruptedException e){
                    LOGGER.error("Interrupt in shutdownStatsGridWindow", e);
                }
            }
        }
    }

    @Override
    public ReadOnlyBooleanProperty canSave() {
        // True while Save As is disabled. Saving and CSV export share the button's disabled state.
        return btnSaveAs.disabledProperty();
    }

    @Override
    public ReadOnlyBooleanProperty canExportToCSV() {
        return btnSaveAs.disabledProperty();
    }

    @Override
    public ReadOnlyBooleanProperty isLiveConnection() {
        return isLiveConnection;
    }

    @Override
    public ReadOnlyBooleanProperty getIsStreamRunningProperty() {
        return isStreamRunningProperty;
    }

    @Override
    public ReadOnlyBooleanProperty getIsChartDataAvailableProperty() {
        return isChartDataAvailableProperty;
    }

    @Override
    public void iStartStream() {
        startStream(true);
    }

    @Override
    public void iStopStream(boolean saveData) {
        stopStream();
    }

    /**
     * Delegates to streamControlProperties, which must be set before any stream call.
     */
    public StreamSource getStreamSource() {
        return streamControlProperties.getStreamSource();
    }

    void setStreamSource(StreamSource streamSource) {
        streamControlProperties.setStreamSource(streamSource);
    }

    /**
     * Returns the Annotation and Stats Grid window
     * @return StatsGrid
     */
    StatsGrid getStatsGridWindow() {
        return statsGridWindow;
    }

    void setStatsGridWindow(StatsGrid sgw) {
        statsGridWindow = sgw;
    }

    static class DeviceValue<T>
    {
        /**
         * isError starts true and isValid false, and both stay that way until the first setValue.
         */
        public T value;
        public boolean isError = true;
        public boolean isValid = false;

        private final String[] validValues;
        private String[] mapValues = null;

        public DeviceValue(String[] validValues, String[] mapValues)
        {
            this.validValues = validValues;
            this.mapValues = mapValues;
        }

        public DeviceValue(String[] validValues)
        {
            this.validValues = validValues;
        }

        /**
         * setValue never checks the value against validValues, and it marks the value valid and
         * error-free on every call; callers that need checking use isStringValid first.
         */
        public void setValue(T value)
        {
            // We may need to map the values so they are useful to the program.
            if (mapValues != null)
            {
                // A value matching no map entry leaves idx at mapValues.length and is kept as it
                // is.
                int idx = 0;
                for (String strValid : mapValues)
                {
                    if (strValid.equals(value)) break;
                    idx++;
                }

                // The mapped value is taken from validValues at the index of the matching map value.
                if (idx < mapValues.length)
                {
                    @SuppressWarnings("unchecked")
                    T temp = (T) validValues[idx];

                    value = temp;
                }
            }

            this.value = value;

            isError = false;
            isValid = true;
        }

        public boolean isStringValid(String s)
        {
            boolean retVal = false;

            if (validValues != null)
            {
                // The match trims and ignores case only on the input, so " on " matches "ON"; s
                // must not be null. With no validValues, every string is accepted.
                s = s.trim().toLowerCase();

                for (String strValid : validValues)
                {
                    if (strValid.toLowerCase().equals(s))
                    {
                        retVal = true;
                        break;
                    }
                }
            }
            else
            {
                retVal = true;
            }
            return retVal;
        }
    }

    public DeviceChannels getDeviceChannelsRef()
    {
        return obvDeviceChannelsRef.get();
    }

    private void setDeviceChannelsRef(DeviceChannels deviceChannelsRef)
    {
        obvDeviceChannelsRef.set(deviceChannelsRef);
    }


    /**
     * Requests a snapshot from the command line.
     * @param params the snapshot parameters.
     * @param filePath the file path of the snapshot.
     * @return "OK".
     */
    public static String commandTakeSnapshot(String[] params, String filePath)
    {
        // These fields are static, so a command line request is shared by every controller
        // instance. The request is only stored here, and "OK" is returned whether or not a
        // snapshot is ever taken.
        wantComandLineSnapshot = true;
        wantComandLineSnapshot_params = params;
        wantComandLineSnapshot_filePath = filePath;
        return "OK";
    }

    private boolean isGuiNotInitialized()
    {
        // streamControlProperties must be set before this is called, or it throws.
        return !streamControlProperties.isGuiInitialiseComplete();
    }

    private void setGuiInitialiseComplete(boolean guiInitialiseComplete)
    {
        if (guiInitialiseComplete)
        {
            streamControlProperties.setGuiInitialiseComplete();
        }
        else
        {
            streamControlProperties.resetGuiInitialiseComplete();
        }
    }

    public StatsGridProperties getStatsGridProperties()
    {
        return statsGridProperties;
    }

    public void setStatsGridProperties(StatsGridProperties statsGridProperties)
    {
        this.statsGridProperties = statsGridProperties;
    }

    public StreamControlProperties getStreamControlProperties()
    {
        return streamControlProperties;
    }

    @Override
    public FXChart2d getMainChart2dCanvas()
    {
        return mainChart2dCanvas;
    }

    public SampleTimeController getSampleTimeController()
    {
        return sampleTimeController;
    }

    public VBox getChartAndTimelineSplitPane()
    {
        return chartAndTimelineSplitPane;
    }

    public Pane getInnerChartWinChartPane()
    {
        return innerChartWinChartPane;
    }

    public Pane getInnerChartWinTimelinePane()
    {
        return innerChartWinTimelinePane;
    }

    public MainChartTimelineContextMenu getMainChartContextMenu()
    {
        return mainChart2dContextMenu;
    }

    public MainChartTimelineContextMenu getTimelineContextMenu()
    {
        return timelineContextMenu;
    }

    public VirtualDevice getVirtualDevice()
    {
        return virtualDevice;
    }

    public ChartWindowHighlightRegion getChartWindowHighlightRegion()
    {
        return chartWindowHighlightRegion;
    }

    public void setWantSnapshot(boolean wantSnapshot)
    {
        this.wantSnapshot = wantSnapshot;
    }

    /**
     * Gets the scale manager
     * @return The scale manager.
     * @see ScaleManager
     */
    public ScaleManager getScaleManager()
    {
        return scaleManager;
    }

    /**
     * Gets Map for zoom To fit to work on individual channels.
     * @return Map&lt;String, List&lt;String&gt;&gt;
     */
    public Map<String, List<String>> getQuickZoomAxisSeriesMap()
    {
        // The returned map is a Collections.synchronizedMap, so iterating over it, or over its key
        // or value views, must be done while synchronized on the map itself.
        return quickZoomAxisSeriesMap;
    }

    /**
     * Gets the hover highlight property.
     * @return The hover highlight property.
     * @see #hoverHighlight
     */
    public BooleanProperty hoverHighlightProperty()
    {
        return hoverHighlight;
    }

    /**
     * Registers a shutdown task that will be performed just before shutdown.
     * @param runnable The shutdown task.
     */
    public void registerOnShutdownTask(Runnable runnable)
    {
        // Tasks are added to a plain ArrayList with no locking, so registration must not run
        // concurrently.
        shutdownTasks.add(runnable);
    }

    /**
     * Gets the color property provider.
     * @return The color property provider.
     */
    public MutableColorPropertyProvider getColorPropertyProvider()
    {
        return colorPropertyProvider;
    }

    /**
     * Gets the channel manager.
     * @return The channel manager.
     */
    public ChannelManager getChannelManager()
    {
        return channelManager;
    }

    /**
     * Highlights a channel on the main chart, unless hover highlighting is off,
     * only one channel is enabled or the channel is not enabled.
     * @param groupId the group of the channel.
     * @param channelId the channel.
     */
    public void onHighlightChannel(String groupId, String channelId)
    {
        // The canvas is null until the views are created, so hover events that arrive before that
        // are ignored.
        if (mainChart2dCanvas == null)
        {
            return;
        }
        if (!hoverHighlightProperty().get())
        {
            return;
        }
        // When only one channel is enabled, no highlighting is done.
        if (channelManager.enabledChannelCount() == 1)
        {
            return;
        }
        if (!channelManager.isChannelEnabled(groupId, channelId))
        {
            return;
        }
        mainChart2dCanvas.yAxisList.highlightOn(groupId, channelId);
    }

    public void onStopHighlightChannel()
    {
        if (mainChart2dCanvas == null)
        {
            return;
        }
        mainChart2dCanvas.yAxisList.highlightOff();
    }

    /**
     * Highlights a group on the main chart, unless hover highlighting is off,
     * only one channel is enabled or the group is not enabled.
     * @param groupId the group.
     */
    public void onHighlightGroup(String groupId)
    {
        if (mainChart2dCanvas == null)
        {
            return;
        }
        if (!hoverHighlightProperty().get())
        {
            return;
        }
        if (channelManager.enabledChannelCount() == 1)
        {
            return;
        }
        if (!channelManager.isGroupEnabled(groupId))
        {
            return;
        }
        mainChart2dCanvas.yAxisList.highlightOn(groupId);
    }

    @Override
    public TabManager getTabManager()
    {
        return tabManager;
    }

    @Override
    public ChartSplitManager getChartSplitManager()
    {
        return chartSplitManager;
    }

    public void resetTabPositions()
    {
        tabManager.resetPositions();
        chartSplitManager.resetPositions();
    }


    //##################################################


    public void setVirtualDevice(VirtualDevice virtualDevice)
    {
        // virtualDevice must not be null, since it is queried right after being stored.
        this.virtualDevice = virtualDevice;

        if (virtualDevice.isDeviceResponding())
        {
            initialiseVirtualDeviceState();

            initialiseToolbarSampleTimeControl();

            initializePowerControl();

            // Disable the stream button while the fixture has no valid connection.
            if (virtualDevice.getFixture() != null)
            {
                virtualDevice.getFixture().addListener((fixture) ->
                                                       {
                                                           // The connection state is read on the listener's
                                                           // thread, and only the button change is moved to the
                                                           // FX thread.
                                                           boolean disable = !fixture.getFixtureProperties().isValidConnection();

                                                           JavaFXUtilities.runOnFxThread(() ->
                                                                                             streamToggleButton.setDisable(disable));
                                                       });
            }
        }
        else
        {
            // A device that is not responding gets no live stream controls on the toolbar, and
            // none of the setup steps above are run for it.
            mainToolbar.getItems().remove(liveStreamControlContainer);
        }

    }


    private void onStreamStatusTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue)
    {
        streamStateStr = newValue;
    }

    /**
     * Displays the Recording Properties.
     * Run on the JavaFX Application Thread when clicking Recording Properties from the UI.
     *
     * @param e is not used
     */
    private void showRecordingProperties(ActionEvent e)
    {
        RecordingProperties recordingProperties = new RecordingProperties(this);
        recordingProperties.show();
    }




    private static void showDeviceProperties(ActionEvent e)
    {
        Globals.qpsMainController.getDevice().deviceProperties();
    }


    /**
     * When button with text = Save All Data  (on display) is pressed.
     * @param e is not used.
     */
    private void onSaveAllDataAction(ActionEvent e)
    {
        saveAllData();
    }

    private void onSnapshotAction(ActionEvent e)
    {
        SnapshotPopup snapshotPopup = new SnapshotPopup(snapshot);
        snapshotPopup.show(btnSnapshot);
    }

    private void onDiskSpaceAction(ActionEvent event)
    {
        displayFreeDiskSpace();
    }

    private void onCsvSaveFinished(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal)
    {
        // Only the change to true is handled. The dialog and the timer must both be set when it
        // arrives, because they are used without null checks and then cleared.
        if (newVal)
        {
            Platform.runLater(() ->
                              {
                                  showSaveStatusDialog.close();
                                  showSaveStatusDialog = null ;
                                  saveAsAnimationTimer.stop();
                                  saveAsAnimationTimer = null;
                                  // The in-progress flag is cleared last, after the dialog is
                                  // closed and the timer is stopped.
                                  csvSaveInProgress2.set(false);
                              });
        }
    }

    private void onLastFileNameChanged(ObservableValue<? extends String> observable, String oldVal, String newVal)
    {
        Platform.runLater(() ->
                          {
                              // The dialog may already have been closed and cleared by
                              // onCsvSaveFinished by the time this runs.
                              if (showSaveStatusDialog != null)
                              {
                                  showSaveStatusDialog.updateLastFileName(newVal);
                              }
                          });

        // This sleep blocks whichever thread fired the change for 200 ms after the dialog update
        // is queued. An interrupt is logged and the method then returns.
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            LOGGER.error("Interrupt in initUIFeedback", e);
        }
    }

    private void onRefreshModeChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
    {
        if (newValue)
        {
            // 1/30 is about 0.033 s between updates.
            updateMinDelayPeriodSeconds.set(1.0/30); // up to 30 fps
        }
        else
        {
            updateMinDelayPeriodSeconds.set(200d/1000); // a maximum of 5 fps
        }
    }

    private void onRefreshIntervalChanged(ObservableValue<? extends Number> observable, Number oldVal, Number newVal)
    {
        // displayUpdateTimer must exist before the refresh interval changes.
        displayUpdateTimer.setTimeInterval(newVal.doubleValue());
    }


    /**
     * Fixture change handler implementation.
     * This handles updating on changes in the Fixture state.
     *
     * @param fixChange is the Fixture which changed.
     */
    private void fixtureChange(Fixture fixChange)
    {
        // All four updates run together on the FX thread in this order, whatever thread reported
        // the fixture change.
        JavaFXUtilities.runOnFxThread(() ->
        {
            fixtureChange_title(fixChange);
            fixtureChange_sampleTime(fixChange);
            fixtureChangeSyntheticChannelControls(fixChange);
            fixtureChangeShuntControls(fixChange);
        });
    }

    private void fixtureChange_title(Fixture fixChange)
    {
        // Update the title to indicate when a valid instrument in being accessed.
        if (fixChange.getFixtureProperties().isValidConnection())
        {
            // Part number of the connected fixture
            String fixPartNo = fixChange.getFixtureProperties().fixturePropertyValue("Part#");

            String fixName = fixChange.getFixtureChannels().getFixtureName();

            if (fixName == null)
            {
                Globals.primaryStage.setTitle(Globals.windowTitleBase);
            }
            else
            {
                // The title becomes windowTitleBase + " (<part> <name>)". If "Part#" has no value,
                // the word "null" appears in its place.
                String fixtureString = fixPartNo + " " + fixName;
                Globals.primaryStage.setTitle(Globals.windowTitleBase + " (" + fixtureString + ")");
            }
        }
        else
        {
            Globals.primaryStage.setTitle(Globals.windowTitleBase);
        }
    }

    private void fixtureChange_sampleTime(Fixture fixChange)
    {
        // Fixture AVAILABLE to read back 'CurrentSampleTime' call.
        if (fixChange.getFixtureProperties().isValidConnection())
        {
            initialiseToolbarSampleTimeControl();
        }
    }

    private void fixtureChangeSyntheticChannelControls(Fixture fixture)
    {
        RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
        recordingTabPane.fixtureChangeSyntheticChannelControls(fixture);
    }

    private void fixtureChangeShuntControls(Fixture fixture)
    {
        RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
        recordingTabPane.fixtureChangeShuntControls(fixture);
    }



    private void onTimelineRereadRequested(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
    {
        if (newValue)
        {
            forceMainChartReread.set(true);
            forceTimelineReread.set(true);

            repositionChartCenterLabel();
        }
    }

    /**
     * This is executed when the user clicks a hidden record.
     * Calls gotoRecNumber(clickRecNo) to make this record visible.
     * @param observable  is not used.
     * @param oldNoIgnored   is not used (old record index).
     * @param clickRecNo   record number in archive of recording.
     */
    private void onHiddenStatsGridRecordClicked(ObservableValue<? extends Number> observable, Number oldNoIgnored, Number clickRecNo)
    {
        // The record number is passed on as a long without any range check.
        long recordNo = clickRecNo.longValue();
        gotoRecNumber(recordNo);
    }

    /**
     * When the user clicks on data (snapshot) record link in the StatsGrid.
     * @param observable    is not used.
     * @param oldNoIgnored           is not used.
     * @param clickRecNo record number to go to.
     */
    private void onStatsGridRecordClicked(
            ObservableValue<? extends Number> observable, Number oldNoIgnored, Number clickRecNo)
    {
        long recordNo = clickRecNo.longValue();
        gotoRecNumber(recordNo);
    }

    //#########################################################################################################
    // Handle updating UI States

    /**
     * Executes when the stream running state is modified.
     * @param observable as passed to listener/notifier.
     * @param oldRunning last running state.
     * @param isRunning current running state.
     */
    private void onStreamRunningChangedForReread(ObservableValue<? extends Boolean> observable, Boolean oldRunning, Boolean isRunning)
    {
        // When the stream stops, any pending reread or draw block set by onRecordIndexChanged is
        // cleared, so it cannot carry over into the next stream.
        if (!isRunning)
        {
            forceMainChartRereadAfterNextUpdate.set(false);
            blockMainChartDataDrawUntilReread.set(false);

            forceTimelineRereadAfterNextUpdate.set(false);
            blockTimelineDataDrawUntilReread.set(false);
        }
    }

    /**
     * Requests a reread of the main chart and timeline after the next update
     * and blocks data drawing until then.
     * Executes when stream recordIndex is modified.
     * @param observable as passed to listener/notifier.
     * @param oldIndex old index of record number.
     * @param recordNumber current record number.
     */
    private void onRecordIndexChanged(ObservableValue<? extends Number> observable, Number oldIndex, Number recordNumber)
    {
        // Negative record numbers are ignored. Any other value asks both charts to reread after
        // their next update and holds back data drawing until that reread.
        if (recordNumber.intValue() >= 0)
        {
            forceMainChartRereadAfterNextUpdate.set(true);
            blockMainChartDataDrawUntilReread.set(true);

            forceTimelineRereadAfterNextUpdate.set(true);
            blockTimelineDataDrawUntilReread.set(true);
        }
    }


    //#########################################################################################################
    // Event Handling methods

    // Called when the stream state changes. This event can come from any thread.
    private void onStreamStateChanged(StreamSource liveSource,
                                      ObservableValue<? extends StreamStates> observable, StreamStates oldValue, StreamStates newValue)
    {

        // Single state machine for the recording window
        switch (newValue)
        {
            case RUNNING -> // Stream running
            {
                // This state is set on the calling thread, which can be any thread, while the
                // running property and the file locations below are updated on the FX thread.
                streamControlProperties.setStreamControlState(StreamControlState.RECORDING);

                JavaFXUtilities.runOnFxThread(() -> isStreamRunningProperty.set(true));

                Platform.runLater(this::createAnnotations);

                Platform.runLater(() ->
                                  {
                                      // These locations stay null until the first RUNNING state.
                                      windowPropertiesFileLocation = new File(getStreamSource().getLiveFileBasePath(), "window.properties");

                                      colorPropertiesFileLocation = new File(getStreamSource().getLiveFileBasePath(), "trace-colors.properties");

                                  });

            }
            case WAITHEADER -> setStreamControlsToRunningState();
            case HEADERREAD ->
            {
                // As the stream header is populated we'll prepare the UI controls.

                createViews();

                // Clearing to null first makes the property report a change even when the source
                // returns the same or an equal DeviceChannels object. Listeners therefore see a
                // null value before the new one.
                setDeviceChannelsRef(null);
                setDeviceChannelsRef(getStreamSource().getDeviceChannels());

                Platform.runLater(() ->
                                  {
                                      getDeviceChannelsRef();
                                      initLocationManagerAsRolling();
                                  });

                // streamFilePath is set only here, so a STOPPED that arrives without a HEADERREAD
                // passes the previous path, or null, to removeFromRunningList.
                streamFilePath = liveSource.getRwFileSource().fullArchivePath;

                addToRunningList(streamFilePath);

                headerIsValid = true;
            }
            case STOPPED ->
            {
                JavaFXUtilities.runOnFxThread(() -> isStreamRunningProperty.set(false));

                streamControlProperties.setStreamControlState(StreamControlState.STOPPED);

                setStreamControlsToStoppedState();

                removeFromRunningList(streamFilePath);

                // For a BreakerMeasureDevice the sample time control is left as it is when the
                // stream stops.
                if (!(virtualDevice instanceof BreakerMeasureDevice))
                {
                    sampleTimeController.getSampleTimeControl().setDisable(false);
                }

                saveAnnotations();

                saveWindowProperties();

                setPollEnabled(true);

                resetStreamUI();
            }
            // States other than these four are ignored.
            default ->
            {
                // do nothing
            }
        }
    }

    /**
     * All three arguments are ignored. Any call clears the user type objects held by the shared
     * AnnotationData instance.
     */
    private static void clearUserTypeObjects(ObservableValue<? extends Number> observable, Number oldNoIgnored, Number clickRecNo)
    {
        AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
    }


    private void onDeviceChannelsChanged(ObservableValue<? extends DeviceChannels> value, DeviceChannels deviceChannels, DeviceChannels newValue)
    {
        // When channels are changed we configure the channel manager.
        channelManager.setDeviceChannels(newValue);

        // The stats cache is rebuilt from the new channels after the record enable control has
        // been linked.
        // For a recording this runs before layoutTabs builds the Recording tab, which links the
        // channels itself when it is built.
        RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
        if (recordingTabPane != null) {
            RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
            recordEnableControl.linkDeviceChannels();
        }
        initialiseStatsCache(newValue);
    }


    private void onTimeUnitsChanged(ObservableValue<? extends TimeUnit.TimeUnits> observable, TimeUnit.TimeUnits oldValue, TimeUnit.TimeUnits newValue)
    {
        // The main chart and the timeline always take the same time units.
        mainfxChart2dOptions.timeFormatDuration.setTimeUnits(newValue);
        timelinefxChart2dOptions.timeFormatDuration.setTimeUnits(newValue);
    }

    private void onSimultaneousReadsModeChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
    {
        // Both canvases must already exist. Their mainView may still be null before the views are
        // created, and in that case that chart is skipped.
        if (mainChart2dCanvas.mainView != null)
        {
            mainChart2dCanvas.mainView.setAllowSimultaneousReads(newValue);
        }

        if (timeline2dCanvas.mainView != null)
        {
            timeline2dCanvas.mainView.setAllowSimultaneousReads(newValue);
        }
    }


    private void onStreamRunningShowSummary(ObservableValue<? extends Boolean> value, Boolean wasRunning, Boolean isRunning)
    {
        // The Summary tab is shown only when the stream starts, not when it stops.
        if (isRunning)
        {
            tabManager.showTab("Summary");
        }
    }

    // Sets the poll status of the virtual device, if there is one.
    private void setPollEnabled(boolean enable)
    {
        // With no virtual device, polling is left untouched.
        if (virtualDevice != null)
        {
            virtualDevice.setPollEnable(enable);
        }
    }


    /**
     * The implementation of the onDataAvailableEventListener.
     * These distribute the data available to the Record and Trigger Tabs.
     */
    @Override
    public void onDataAvailableEventListener(SourceDataGroupList dataGroupList)
    {
        // Both tabs receive the same list, the recording tab first and then the triggering tab.
        RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
        recordingTabPane.dataAvailableCallback(dataGroupList);
        TriggeringTabPane triggeringTabPane = tabManager.triggeringTabPane();
        triggeringTabPane.dataAvailableCallback(dataGroupList);
    }


    private void onStatsGridButtonAction(ActionEvent event)
    {
        showStatsGridWindow();
    }

    @Override
    public FXChart2d getTimelineCanvas()
    {
        return timeline2dCanvas;
    }
}
