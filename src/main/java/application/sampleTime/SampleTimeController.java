/*
 * Builds the toolbar's sample-time controls into a given HBox and records them in two holder
 * objects that callers read through the getters. With a live connection it makes one
 * RecordingStreamSampling per fixture group, each with its own combo box. Otherwise it shows a
 * read-only box with the stream's recorded period, plus a pop-over button when the recording has
 * several sample-time channels. initializeControlListeners walks the controls that
 * initializeGuiControls filled, so it does nothing useful until a build has run.
 */
package application.sampleTime;

import application.chartWindow.tabPanes.controls.MultirateArchivePopOver;
import application.chartWindow.tabPanes.controls.MultirateDummyLabelControl;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;

import dataSource.StreamSource;

import fixtures.FixtureGroups;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import device.virtualDevice.VirtualDevice;

/**
 * The toolbar's sample-time control. For a live device it offers the sample times of each channel
 * group (base period x averaging) and sets the device's averaging; for a recording it shows the
 * recorded sample time, or "Multi-Rate" with a pop-over listing each rate group.
 */
public class SampleTimeController {

    /** Base rate assumed when the device names no fixture groups. */
    private static final int DEFAULT_BASE_RATE_HZ = 250000;

    /**
     * The holders are final and are cleared and refilled on each rebuild, so references handed out
     * by the getters stay valid after initializeGuiControls runs again.
     */
    private final VirtualDevice virtualDevice;
    private final StreamSource streamSource;
    private final SampleTimeState sampleTimeState = new SampleTimeState();
    private final SampleTimeControl sampleTimeControl = new SampleTimeControl();

    public SampleTimeController(VirtualDevice virtualDevice, StreamSource streamSource) {
        this.virtualDevice = virtualDevice;
        this.streamSource = streamSource;
    }

    /**
     * A null device counts as not live, so the recording branch is taken.
     */
    private boolean isLive() {
        return virtualDevice != null && virtualDevice.isLiveConnection();
    }

    /**
     * Builds the controls into the container, replacing any built before.
     */
    public void initializeGuiControls(HBox container) {
        // Both holders are reset along with the container, so a rebuild leaves no stale boxes, and
        // a null fixedTime lets getSelectedTime fall back to the combo boxes.
        container.getChildren().clear();
        sampleTimeState.controls.clear();
        sampleTimeControl.comboBoxes.clear();
        sampleTimeControl.otherNodes.clear();
        sampleTimeControl.fixedTime = null;

        Label title = new Label("Sample Time");
        title.setMaxHeight(Double.MAX_VALUE);
        container.getChildren().add(title);

        if (isLive()) {
            FixtureGroups fixtureGroups = virtualDevice.getFixture() == null ? null : virtualDevice.getFixture().getFixtureGroups();
            // At least one group is always built: a missing fixture, or one reporting zero groups,
            // still yields a single box at the 250000 Hz default.
            int numberGroups = fixtureGroups == null ? 1 : Math.max(1, fixtureGroups.numberGroups());
            for (int i = 0; i < numberGroups; i++) {
                int baseRate = fixtureGroups == null || fixtureGroups.numberGroups() == 0 ? DEFAULT_BASE_RATE_HZ : fixtureGroups.getFixtureGroup(i).baseRate();
                RecordingStreamSampling sampling = new RecordingStreamSampling(virtualDevice, i, numberGroups, baseRate);
                sampleTimeState.controls.add(sampling);
                sampleTimeControl.comboBoxes.add(sampling.getComboBox());
                // Group labels G0, G1, … appear only when there are two or more groups.
                if (numberGroups > 1)
                    container.getChildren().add(new Label("G" + i));
                container.getChildren().add(sampling.getComboBox());
            }
            // Returning here keeps a live device from also getting the recorded-time box.
            return;
        }

        // With neither a live device nor a stream source, only the title is shown.
        if (streamSource == null)
            return;
        ComboBox<String> recordedTime = new ComboBox<>();
        recordedTime.setPrefWidth(100);
        // Mouse transparency and no focus make this box display-only; its single item is the
        // recorded time.
        recordedTime.setMouseTransparent(true);
        recordedTime.setFocusTraversable(false);
        // The period is converted from nanoseconds to seconds before formatting, e.g. 16000 nS
        // becomes 1.6e-5 s.
        sampleTimeControl.fixedTime = RecordingStreamSampling.formatTime(streamSource.getSamplePeriod_nS() / 1e9);
        recordedTime.getItems().add(sampleTimeControl.fixedTime);
        recordedTime.getSelectionModel().select(0);
        sampleTimeControl.comboBoxes.add(recordedTime);
        container.getChildren().add(recordedTime);

        // Multi-rate means the file set lists more than one sample-time channel.
        boolean multiRate = streamSource.getRwFileSource() != null && streamSource.getRwFileSource().fileSet.sampleTimeChannels().size() > 1;
        if (multiRate) {
            Button settingsButton = new Button("...");
            Label groupSampleTimesLabel = new Label();
            groupSampleTimesLabel.setMaxHeight(Double.MAX_VALUE);
            MultirateArchivePopOver popOver = new MultirateArchivePopOver(settingsButton, groupSampleTimesLabel, streamSource);
            settingsButton.setOnAction(event -> popOver.show(settingsButton));
            MultirateDummyLabelControl dummy = new MultirateDummyLabelControl(recordedTime, Color.BLACK);
            // The real box stays in comboBoxes but hidden, while the dummy control takes its
            // visible place.
            recordedTime.setVisible(false);
            container.getChildren().addAll(dummy.dummyControl(), settingsButton, groupSampleTimesLabel);
            // Only the settings button joins otherNodes, so setDisable reaches it but not the
            // dummy control or the group label.
            sampleTimeControl.otherNodes.add(settingsButton);
        }
    }

    /**
     * A live device's choices start sending averaging commands, after showing the device's
     * current averaging.
     */
    public void initializeControlListeners() {
        // A recording, or a device that is not responding, gets no polling and no listeners.
        if (!isLive() || !virtualDevice.isDeviceResponding())
            return;
        for (RecordingStreamSampling sampling : sampleTimeState.controls) {
            sampling.pollDevice();
            sampling.addListener();
        }
    }

    public SampleTimeControl getSampleTimeControl() {
        return sampleTimeControl;
    }

    public SampleTimeState getSampleTimeState() {
        return sampleTimeState;
    }

    /**
     * The per-group sample-time controls of a live device, fastest group first.
     */
    public static final class SampleTimeState {
        private final List<RecordingStreamSampling> controls = new ArrayList<>();

        /**
         * Returns the live list, not a copy; it is empty for a recording.
         */
        public List<RecordingStreamSampling> getControls() {
            return controls;
        }
    }

    /**
     * The shown sample-time boxes as one control.
     */
    public static final class SampleTimeControl {
        private final List<ComboBox<String>> comboBoxes = new ArrayList<>();
        private final List<javafx.scene.Node> otherNodes = new ArrayList<>();
        private String fixedTime;

        public List<ComboBox<String>> comboBoxes() {
            return comboBoxes;
        }

        /**
         * The sample time of the fastest group, e.g. "16uS".
         */
        public String getSelectedTime() {
            // A recording's fixed time wins; for a live device the first box, built for group 0,
            // is read, and null comes back when nothing has been built.
            if (fixedTime != null)
                return fixedTime;
            return comboBoxes.isEmpty() ? null : comboBoxes.getFirst().getValue();
        }

        public void setDisable(boolean disable) {
            comboBoxes.forEach(comboBox -> comboBox.setDisable(disable));
            otherNodes.forEach(node -> node.setDisable(disable));
        }
    }
}
