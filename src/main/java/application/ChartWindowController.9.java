package application;

import RenlaTra.CmdStruct;

import ElraVio.FXChart2d;
import ElraVio.XYCursors;

import BrireBex.XWidget;
import BrireBex.YWidget;

import quataLio.QuataLio;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.StreamModeResampleParser;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;

import gartaLin.GartaLinControls;
import color.MutableColorPropertyProvider;
import com.quarch.qc.utils.UnitConverter;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;

import deviceUIControllerInterface.DeviceInfoBase;
import fixtures.FixtureGroups;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.EndRecordingAction;
import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class ChartWindowController
        implements ChartWindowInterface,
        TimelineMenuInterface,
        SaveAsInterface,
        ExportToCSVInterface,
        StreamingInterface,
        StreamingPreferences,
        StreamSource.OnDataAvailableEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);
    // non-ui:
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    // bound values for TabPane children to update:
    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    // statistics:
    private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
    private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
    private final UIWriteStats writeStats = new UIWriteStats(DebugUtil.isShowPerformanceControls(), statSampleCount);

    private MutableColorPropertyProvider colorPropertyProvider;
    private TabManager tabManager;
    @FXML
    private Pane innerChartWinChartPane;
    @FXML
    private Button btnSaveAs;
    @FXML
    private HBox hboxStreamingControls;

    private GartaLinControls gartaLinControls;
    private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);

    // any user specified location of the color properties file is kept here - or null if not specified
    private File colorPropertiesFileLocation = null;

    private StreamControlProperties streamControlProperties;

    private final Label chartCenterLabel = new Label();

    private final List<Runnable> shutdownTasks = new ArrayList<>();

    /**
     * Volatile because it is set to null on the FX thread while another thread polls it.
     */
    private volatile QuataLio statsGridWindow;

    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
    private Thread mainChartDataReadTask = null;
    private Thread timelineDataReadTask = null;

    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);

    private DeviceInfoBase deviceInfo;

    Label txtOverlay = new Label();

    private final InitialDataValues initialDataValues = new InitialDataValues();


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
            gartaLinControls.setLiveSource(true);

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
            gartaLinControls.setLiveSource(false);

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
        gartaLinControls.setLiveSource(true);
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
        gartaLinControls.setLiveSource(false);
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
     * Volatile because it is written on the FX thread and polled by the waiting thread.
     */
    volatile boolean clearStatsGridWindowDone = true;

    private VirtualDevice virtualDevice = null;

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
     * @return QuataLio
     */
    QuataLio getStatsGridWindow() {
        return statsGridWindow;
    }

    void setStatsGridWindow(QuataLio sgw) {
        statsGridWindow = sgw;
    }
}
