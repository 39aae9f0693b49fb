package application;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import ElraVio.FXChart2d;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.sampleTime.SampleTimeController;
import application.stream.StreamHardwareErrorDialog;
import application.userMessages.UserMessageDialog;

import color.ColorManager;
import color.MutableColorPropertyProvider;
import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.TimeUnit;
import dataSource.DeviceChannels;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;

import deviceUI.DeviceConfiguration;

import deviceUIControllerInterface.DeviceInfoBase;
import fixtures.FixtureChannelProperty;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.DeviceStream;
import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;
import utils.pairs.StringPair;
import utils.stats.CacheStats;

/**
 * The main application controller class for the ChartWindow.fxml file. This
 * class is also responsible for managing the QPS ChartWindow GUI and provides
 * an interface for other classes to access its public methods.
 *
 */
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface,
        ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;
    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
    private final UIWriteStats writeStats = new UIWriteStats(DebugUtil.isShowPerformanceControls(), statSampleCount);
    private MutableColorPropertyProvider colorPropertyProvider;
    private TabManager tabManager;
    @FXML
    private Button btnSaveAs;
    private SampleTimeController sampleTimeController;
    private final DeviceChannels preLoadedDeviceChannels = new DeviceChannels();
    private StreamControlProperties streamControlProperties;
    private final AtomicBoolean sourceLinked = new AtomicBoolean(false);
    private boolean userRecording = false;
    private volatile boolean pollDoStartStream = false;
    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

    private String streamStateStr = "Stopped";

    private TreeFileEntry treeFileEntry;
    private TreeDeviceEntry treeDeviceEntry;
    private DeviceInfoBase deviceInfo;
    private VirtualDevice virtualDevice = null;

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
                boolean takeoverResult = terminateTask.get(5, java.util.concurrent.TimeUnit.SECONDS);
                return takeoverResult;
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                LOGGER.warn("Exception thrown while attempting stream takeover", e);
            }
        }

        return false;
    }

    @Override
    public void stopStream() {
        // Nothing changes unless a stream is running and the stop command is accepted.
        // userRecording is cleared in every case.
        if (isStreamRunningProperty.get()) {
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
}
