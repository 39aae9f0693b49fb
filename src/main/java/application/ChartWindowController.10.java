package application;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import annotations.AnnotationData;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.TriggeringTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.sampleTime.SampleTimeController;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.MainChartTimelineContextMenu;
import color.MutableColorPropertyProvider;

import com.quarch.channels.ChannelManager;
import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.TimeUnit;
import dataSource.DeviceChannels;
import dataSource.SourceDataGroupList;
import dataSource.StreamSource;
import dataSource.StreamStates;
import deviceUI.RecordingProperties;

import fixtures.Fixture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.StatsGridProperties;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import utils.javafx.QAnimationTimer;
import utils.listeners.QChangeListener;

/**
 * This is the entry point for the GUI of the Charting Window.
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


    /**
     * The initial period between major chart/display update operations.
     * This value can be updated dynamically by the system.
     */
    private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);

    /**
     * Snapshot, bound to Snapshot button.
     */
    private final Snapshot snapshot = new Snapshot(this);

    /**
     * File location for color properties.
     */
    private File colorPropertiesFileLocation = null;

    private StreamControlProperties streamControlProperties;

    private static boolean wantComandLineSnapshot               = false;
    private static String[] wantComandLineSnapshot_params       = null;
    private static String wantComandLineSnapshot_filePath = null;
    /**
     * This is per instance, unlike the static command line snapshot request above.
     */
    private boolean wantSnapshot                                = false;

    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

    private String streamFilePath = null;
    boolean headerIsValid = false;

    private String streamStateStr = "Stopped";


    private StatsGridProperties statsGridProperties;

    /**
     * Backing instance variable for virtualDevice property
     */
    private VirtualDevice virtualDevice = null;


    static class ChartUpdateHelper
    {
        boolean isFree         = false;
        boolean isArchiveReady = false;
    }

    public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions(); // Options for the main chart
    private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions(); // Options for the timeline


    /**
     * This will store the the initial settings from the Quarch device when on a power up
     * event. They will be redistributed by the power control Gui...
     */
    static class InitialDataValues
    {
        // Trigger mode
        DeviceValue<String> enableTriggerMode = new DeviceValue<>(new String[]{"MANUAL", "EXTERNAL"});

        // PWR state
        DeviceValue<String> runPowerState = new DeviceValue<>(new String[]{"ON", "OFF", "PLUGGED", "PULLED"}, new String[]{ "PLUGGED" , "PULLED" });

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
                // A value matching no map entry leaves idx at mapValues.length, so it takes the
                // entry just past the mapped range; for runPowerState that is validValues[2],
                // "PLUGGED".
                int idx = 0;
                for (String strValid : mapValues)
                {
                    if (strValid.equals(value)) break;
                    idx++;
                }

                // The mapped value is taken from validValues at the index of the matching map value.
                @SuppressWarnings("unchecked")
                T temp = (T) validValues[idx];

                value = temp;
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


    @FXML
    private VBox chartAndTimelineSplitPane;

    @FXML
    private Pane innerChartWinChartPane;

    @FXML
    private Pane innerChartWinTimelinePane;


    @FXML
    public ToolBar  mainToolbar;

    @FXML
    private Button btnSnapshot;

    public HBox liveStreamControlContainer;

    // Used to manage interactivity for the menus, charts, etc.
    private TabManager tabManager;

    // Handles logical and GUI relationships between the main
    // stream views/components.
    private ChartSplitManager chartSplitManager;


    private StreamToggleButton streamToggleButton;

    /**
     * Whether channels are highlighted on the main chart when hovered.
     **/
    private final BooleanProperty hoverHighlight= new SimpleBooleanProperty(true);

    /**
     * Collections.synchronizedMap(new HashMap) mapping containing axis names
     * for main chart plus a list of attached series names per axis
     * which allows axes to be zoomed together.
     */
    private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Manages data, controls, bindings in the context of scale selection changes.
     *
     */
    private final ScaleManager scaleManager = new ScaleManager(10);

    private final ChannelManager channelManager = new ChannelManager();

    private SampleTimeController sampleTimeController;

    // Timer that drives the display updates.
    private QAnimationTimer displayUpdateTimer;

    //#########################################################################################################
    // Stream handling and Dialogs

    // The channels for the device. Provides meta information for the current channel set.

    // Access via getter/setter
    private final SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<>(new DeviceChannels());

    public DeviceChannels getDeviceChannelsRef()
    {
        return obvDeviceChannelsRef.get();
    }

    private void setDeviceChannelsRef(DeviceChannels deviceChannelsRef)
    {
        obvDeviceChannelsRef.set(deviceChannelsRef);
    }

    private final List<Runnable> shutdownTasks = new ArrayList<>();




    //##################################################
    //Options Pane Controls

    private final AtomicBoolean forceMainChartReread        = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineReread         = new AtomicBoolean(false);

    private final AtomicBoolean forceMainChartRereadAfterNextUpdate    = new AtomicBoolean(false);
    private final AtomicBoolean blockMainChartDataDrawUntilReread      = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineRereadAfterNextUpdate     = new AtomicBoolean(false);
    private final AtomicBoolean blockTimelineDataDrawUntilReread       = new AtomicBoolean(false);

    // Dialog for Save As (progress). Only defined to update progress on Saves.
    private SaveAsProgressDialog  showSaveStatusDialog;


    private QAnimationTimer saveAsAnimationTimer;
    // Set while a CSV save is in progress. Set to false when the export is finished.
    public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);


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
     * The color property provider.
     */
    private MutableColorPropertyProvider colorPropertyProvider;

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

    /**
     * Part of TimelineMenuInterface
     */
    private MainChartTimelineContextMenu  mainChart2dContextMenu;

    /**
     * Part of TimelineMenuInterface
     */
    private MainChartTimelineContextMenu  timelineContextMenu;

    // Highlight region of the chart window.
    private ChartWindowHighlightRegion chartWindowHighlightRegion;

    // Main chart and timeline canvases.
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    private File windowPropertiesFileLocation = null;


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

    private class FixtureChangeHandler implements QChangeListener<Fixture>
    {
        @Override
        public void changedSimple(Fixture fixChange)
        {
            fixtureChange(fixChange);
        }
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

    private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties>
    {
        protected boolean isValidConnection;


        @Override
        public void changedSimple(DeviceProperties devProps)
        {
            if (devProps.getIsValidConnection() != isValidConnection)
            {
                isValidConnection = devProps.getIsValidConnection();
            }
        }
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
        RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
        RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
        recordEnableControl.linkDeviceChannels();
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
