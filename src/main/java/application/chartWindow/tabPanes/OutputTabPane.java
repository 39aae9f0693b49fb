/*
 * Lets the user pick the power module output, "3v3" or "5v", in a choice box. The box is handed to
 * a ChoiceBoxControl together with the query command and the set command. Each new selection is
 * passed to the Triggering tab, when one exists, so that tab can switch to that output.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import device.virtualDevice.VirtualDevice;

/**
 * Output tab of a PPM: which supply output, 3v3 or 5v, the module drives. The Triggering tab shows
 * the threshold table of the chosen output.
 */
public class OutputTabPane implements TabContent {

    private final VBox content = new VBox(5);
    private final ChoiceBox<String> outputModeChoiceBox = new ChoiceBox<>();
    private final ChoiceBoxControl outputModeControl;

    public OutputTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
        content.setPadding(new Insets(5));
        content.setStyle("-fx-background-color: -fx-quarch-color-002;");
        outputModeChoiceBox.getItems().addAll("3v3", "5v");
        Label outputLabel = new Label("Output");
        outputLabel.getStyleClass().add("tab-text");
        HBox outputRow = new HBox(10, outputLabel, outputModeChoiceBox);
        content.getChildren().addAll(new TabTitleBox("Output", "Select the output of the power module").titleBorderPane(), outputRow);

        // A null selection, or a window without a Triggering tab, changes nothing.
        outputModeChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldMode, newMode) -> {
            TriggeringTabPane triggeringTabPane = chartWindowController.getTabManager().triggeringTabPane();
            if (newMode != null && triggeringTabPane != null)
                triggeringTabPane.setVisible(newMode);
        });
        // The control is built after the listener is attached, so any selection it makes while
        // being built already reaches the Triggering tab.
        outputModeControl = new ChoiceBoxControl(virtualDevice, outputModeChoiceBox, null,
                "conf:out:mode?", "conf:out:mode", false, true, true);
    }

    /**
     * "3v3", "5v", or null when the device has not said.
     */
    public String getOutputMode() {
        String mode = outputModeChoiceBox.getValue();
        // Lower-cased, so a value of "5V" would be returned as "5v".
        return mode == null ? null : mode.toLowerCase();
    }

    @Override
    public String getName() {
        return "Output";
    }

    @Override
    public Node getContentNode() {
        return content;
    }

    @Override
    public void onSetToDefaultState() {
        // Resetting hands over to the control's pollDevice rather than choosing a default here.
        outputModeControl.pollDevice();
    }

    @Override
    public void onTabSelected(boolean selected) {
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
        // Only the choice box is affected, for either EnableType reason.
        outputModeChoiceBox.setDisable(disabled);
    }

    @Override
    public void disableAll() {
        outputModeChoiceBox.setDisable(true);
    }
}
