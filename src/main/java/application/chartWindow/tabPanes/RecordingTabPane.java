/*
 * Builds the Recording tab from its FXML layout and fills its VBox with a title, the
 * record-channel choices, the synthetic-channel controls and the loop-recording settings. For a
 * live device, a choice box is tied to the device's trigger mode. A read-only check box then
 * reports whether the trigger has fired: it is cleared when the stream starts running and ticked
 * by dataAvailableCallback when data arrives. With an archive or no device, the trigger and
 * loop-recording controls are disabled and no trigger control is created, so onSetToDefaultState
 * has nothing to poll.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;

import com.quarch.jfxutils.JavaFXUtilities;

import dataSource.SourceDataGroupList;

import fixtures.Fixture;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;

import device.virtualDevice.VirtualDevice;

/**
 * Recording tab: the channels to record, how a recording starts (manual or external trigger),
 * windowed (loop) recording and the synthetic channels.
 */
public class RecordingTabPane implements TabContent {

    protected RecordingTabPaneUI controller;
    private final RecordEnableControl recordEnableControl;
    private final SyntheticChannelsControl syntheticChannelsControl;
    /**
     * Stays null when the device is not live; its use in onSetToDefaultState checks for that.
     */
    private ChoiceBoxControl recordTriggerControl;

    public RecordingTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
        final URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/RecordingTabPaneUI.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // FXMLLoader uses this class loader to resolve the controller and classes named in the
        // layout; this class's loader is installed only when none is set, so a loader set
        // elsewhere is kept.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        // Try-with-resources closes the stream after loading, and the location set above still
        // lets relative references in the layout resolve. A load failure is rethrown unchecked, so
        // no half-built tab is returned.
        try (InputStream fxmlStream = url.openStream()) {
            fxmlLoader.load(fxmlStream);
            this.controller = fxmlLoader.getController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        controller.anchorPaneVBox.setStyle("-fx-background-color: -fx-quarch-color-002;");
        // addFirst puts the title above any nodes the FXML already placed in the VBox.
        controller.anchorPaneVBox.getChildren().addFirst(new TabTitleBox("Recording", "Settings for the next recording").titleBorderPane());

        // A null device counts as not live, so the tab can be built without a device.
        final boolean isLive = virtualDevice != null && virtualDevice.isLiveConnection();

        recordEnableControl = new RecordEnableControl(chartWindowController, virtualDevice);
        controller.anchorPaneVBox.getChildren().add(new TitledPane("Record Channels", recordEnableControl.getNode()));

        syntheticChannelsControl = new SyntheticChannelsControl(chartWindowController, virtualDevice);
        controller.anchorPaneVBox.getChildren().add(syntheticChannelsControl.getNode());

        new LoopRecording(this);

        // The check box is only an indicator, and disabling it keeps the user from ticking it.
        controller.recordTriggerStateCB.setDisable(true);
        if (isLive) {
            controller.recordTriggerSelectorCB.getItems().setAll("MANUAL", "EXTERNAL");
            // Shows "MANUAL" first. The constructor's poll then replaces it with the device's mode
            // if the device responds, and a user choice is sent with "conf:run:trig:mode".
            recordTriggerControl = new ChoiceBoxControl(virtualDevice, controller.recordTriggerSelectorCB, "MANUAL",
                    "conf:run:trig:mode?", "conf:run:trig:mode", false, true, true);
            // Cleared at each start; the first data of the recording shows the trigger came.
            chartWindowController.getIsStreamRunningProperty().addListener((observable, wasRunning, running) -> {
                // Only the change to running clears the box; stopping leaves the last trigger
                // state showing.
                if (running)
                    JavaFXUtilities.runOnFxThread(() -> controller.recordTriggerStateCB.setSelected(false));
            });
        } else {
            // Nothing of an archive can be recorded again.
            controller.tpRecordTrigger.setDisable(true);
            controller.cbEnableLoopRecording.setDisable(true);
        }
    }

    public RecordEnableControl getRecordEnableControl() {
        return recordEnableControl;
    }

    /**
     * True unless the device waits for an external trigger to start recording.
     */
    public boolean isManualTrigger() {
        // A null selection counts as manual, since equalsIgnoreCase(null) is false.
        return !"EXTERNAL".equalsIgnoreCase(controller.recordTriggerSelectorCB.getValue());
    }

    public void fixtureChangeSyntheticChannelControls(Fixture fixture) {
        syntheticChannelsControl.fixtureChange(fixture);
    }

    /**
     * The channels of the new fixture replace the record choices.
     */
    public void fixtureChangeShuntControls(Fixture fixture) {
        // Relinks the record choices from the device's channels; the fixture argument is not read
        // here.
        recordEnableControl.linkDeviceChannels();
    }

    public void dataAvailableCallback(SourceDataGroupList dataGroupList) {
        // Checking first means an FX-thread update is queued only while the box reads unticked,
        // not once per data group.
        if (!controller.recordTriggerStateCB.isSelected())
            JavaFXUtilities.runOnFxThread(() -> controller.recordTriggerStateCB.setSelected(true));
    }

    @Override
    public String getName() {
        return "Recording";
    }

    @Override
    public Node getContentNode() {
        return controller.anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {
        // Re-reads the trigger mode from a live device; otherwise there is nothing to poll.
        if (recordTriggerControl != null)
            recordTriggerControl.pollDevice();
    }

    @Override
    public void onTabSelected(boolean selected) {
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
        // The enable type is not distinguished: the whole tab's content is enabled or disabled
        // together.
        controller.anchorPaneVBox.setDisable(disabled);
    }

    @Override
    public void disableAll() {
        controller.anchorPaneVBox.setDisable(true);
    }
}
