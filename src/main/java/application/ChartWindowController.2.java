package application;

import FileIO.StoredCursorProperties;
import FileIO.StreamFileSet;

import ElraVio.FXChart2d;
import ElraVio.XYCursors;

import BrireBex.XWidget;
import BrireBex.YWidget;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.BreakerMeasureTabPane;
import application.chartWindow.tabPanes.ChannelsTabPane;
import application.chartWindow.tabPanes.CursorsTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.SummaryTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.PowerControl;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UILongStat;
import application.sampleTime.SampleTimeController;
import telvaLio.ChYAxis;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.TimelineHighlightRegion;
import dataSource.FileSource;
import dataSource.StreamSource;

import eventCanvas.ChartCustomDraw;

import fixtures.Fixture;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import zenteRix.controller.CommonController;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import scale.ScaleMode;

import utils.DebugUtil;
import utils.javafx.QAnimationTimer;
import utils.listeners.QChangeListener;

public class ChartWindowController implements
		ChartWindowInterface,
		TimelineMenuInterface,
		SaveAsInterface,
		ExportToCSVInterface,
		StreamingInterface,
		StreamingPreferences,
		StreamSource.OnDataAvailableEventListener {

	public HBox liveStreamControlContainer;
	public HBox voltageControlContainer;
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
	private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
	private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
	private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);
	/**
	 * This is read once, when the timer is built, so later changes to the property do not retune
	 * the running timer. 0.2 s allows at most 5 updates per second.
	 */
	private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);
	private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(),
			statSampleCount, 0.75);
	private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(),
			statSampleCount, 0.75);
	private final UILongStat overallUpdateLoop = new UILongStat(DebugUtil.isShowPerformanceControls(), statSampleCount);
	private TabManager tabManager;
	private ChartSplitManager chartSplitManager;
	private StoredCursorProperties storedCursorProperties = null;
	private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());
	private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
	private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null,
			TimeLocationMode.MAXIMIZED);
	private final ScaleManager scaleManager = new ScaleManager(10);
	@FXML
	private HBox mainSplitContainer;
	@FXML
	private TabPane leftTabPane;
	@FXML
	private Pane dividerLeft;
	@FXML
	private VBox chartAndTimelineSplitPane;
	@FXML
	private Pane innerChartWinChartPane;
	@FXML
	private Pane dividerChart;
	@FXML
	private Pane innerChartWinTimelinePane;
	@FXML
	private Pane dividerRight;
	@FXML
	private TabPane rightTabPane;
	@FXML
	private HBox hboxSampleTime;
	private SampleTimeController sampleTimeController;
	private QAnimationTimer displayUpdateTimer;
	private ChartWindowHighlightRegion chartWindowHighlightRegion;
	private TimelineHighlightRegion timelineHighlightRegion;
	public IntegerProperty notifyAnnotationMarkersClear = new SimpleIntegerProperty(0);
	private final ChartUpdateHelper mainViewHelper = new ChartUpdateHelper();
	private final ChartUpdateHelper timelineViewHelper = new ChartUpdateHelper();
	protected String recordingName = "";
	private StreamControlProperties streamControlProperties;
	private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);
	private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);
	private final AtomicBoolean forceMainChartRereadAfterNextUpdate = new AtomicBoolean(false);
	private final AtomicBoolean forceTimelineRereadAfterNextUpdate = new AtomicBoolean(false);
	private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);
	private final AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);
	private static boolean wantComandLineSnapshot = false;
	private static String[] wantComandLineSnapshot_params = null;
	private boolean wantSnapshot = false;
	private Thread mainChartDataReadTask = null;
	private Thread timelineDataReadTask = null;
	private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
	private String streamStateStr = "Stopped";
	private String streamStateLabel = "";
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

		Globals.mnuStatsGridWin.setOnAction(event -> handleStatsGridAction(event));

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

		notifyAnnotationMarkersClear.addListener((value, oldValue, newValue) -> handleAnnotationMarkersCleared(value, oldValue, newValue));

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
		String recPath = streamFileSet.fullBaseDir;
		return recPath;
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

		isStreamRunningProperty.addListener((value, oldValue, running) -> handleStreamRunningChanged(value, oldValue, running));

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

}
