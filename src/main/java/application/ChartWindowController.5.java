package application;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import ElraVio.PanDirection;
import ElraVio.ZoomDirection;

import quataLio.QuataLio;
import quataLio.StatsGridController;
import gartaLin.MainChartTimelineContextMenu;
import gartaLin.TimelineHighlightRegion;

import csvUtils.CSVOptions;
import dataSource.DeviceChannels;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import eventCanvas.EcnDragNavigation3;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.StatsGridProperties;

import scale.ScaleManager;
import scale.ScaleMode;

/**
 * Controller for the main chart and its timeline. It handles key navigation, keeps the timeline
 * highlight in step with the main chart, and runs save, CSV export and the stats grid.
 */
public class ChartWindowController
        implements
        ChartWindowInterface,
        TimelineMenuInterface,
        SaveAsInterface,
        ExportToCSVInterface,
        StreamingInterface,
        StreamingPreferences,
        StreamSource.OnDataAvailableEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    // When the main chart or timeline location is changed, then
    // the variable associated with the canvas is set to true
    // to indicate that it needs updating.
    private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);

    // Minimum delay between canvas updates, in seconds
    private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);

    private Node snapshotChannelComponent;

    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    private final ScaleManager scaleManager = new ScaleManager(10);

    @FXML
    private AnchorPane chartWin;

    /**
     * Public, and holds the statsGridController used by every stats grid method below.
     */
    public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
    private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

    private TimelineHighlightRegion timelineHighlightRegion;

    private MainChartTimelineContextMenu mainChart2dContextMenu;
    private MainChartTimelineContextMenu timelineContextMenu;

    private StatsGridProperties savedStatsGridPropertiesRef;

    private SaveAsProgressDialog showSaveStatusDialog;

    // Record number range handed to the stats grid controller
    protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();
    protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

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
                (observable, oldValue, newValue) -> _lambda$showStatsGridWindow$0(observable,
                        (Number) oldValue, (Number) newValue)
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
                (observable, oldValue, newValue) -> _lambda$hiddenStatsGridWindow$0(observable,
                        (Number) oldValue, (Number) newValue)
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
        setStatsGridWindow(new QuataLio(Globals.primaryStage));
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
                Node focusedNode = (Node) scene.focusOwnerProperty().get();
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
                (observable, oldValue, newValue) -> _lambda$initTimelineHandlers$0(observable,
                        (Boolean) oldValue, (Boolean) newValue)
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
                (observable, oldValue, newValue) -> _lambda$initCanvasRefreshRate$0(observable,
                        (Number) oldValue, (Number) newValue)
        );

        isStreamRunningProperty.addListener(
                (observable, oldValue, newValue) -> _lambda$initCanvasRefreshRate$1(observable,
                        (Boolean) oldValue, (Boolean) newValue)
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
        //record last directory so the file dialog opens there next time
        appProperties.setPreviousUserDirectory(targetDir.getAbsolutePath());
        // Returns the chosen .qps path. Null means the dialog was cancelled or the folder could
        // not be created.
        return selectedFileName.getAbsolutePath();
    }
}
