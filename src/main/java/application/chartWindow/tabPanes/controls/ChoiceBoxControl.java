/*
 * Binds a choice box to one device setting through ExecuteCommand. The constructor shows the
 * initial value and adds the send listener when actions are enabled. It then polls once, so a
 * responding device's value replaces the initial one. updatingFromDevice is raised around every
 * selection made from device data, which keeps those selections from being sent back as set
 * commands.
 */
package application.chartWindow.tabPanes.controls;

import command.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import javafx.scene.control.ChoiceBox;

import device.virtualDevice.VirtualDevice;

/**
 * Keeps a choice box in step with one device setting: polling reads it with the query command,
 * and a user choice sends the set command followed by the chosen value.
 */
public class ChoiceBoxControl {

    private final VirtualDevice virtualDevice;
    private final ChoiceBox<String> choiceBox;
    private final String queryCommand;
    private final String setCommand;
    /**
     * When true and the box has no items, a value the device reports is added as the only item
     * instead of being ignored.
     */
    private final boolean populateIfInitiallyEmpty;
    private final boolean isPollEnabled;
    private boolean updatingFromDevice = false;

    public ChoiceBoxControl(VirtualDevice virtualDevice, ChoiceBox<String> choiceBox, String initialValue,
                            String queryCommand, String setCommand, boolean populateIfInitiallyEmpty,
                            boolean isPollEnabled, boolean isActionEnabled) {
        this.virtualDevice = virtualDevice;
        this.choiceBox = choiceBox;
        this.queryCommand = queryCommand;
        this.setCommand = setCommand;
        this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
        this.isPollEnabled = isPollEnabled;

        if (initialValue != null)
            showValue(initialValue);

        if (isActionEnabled) {
            choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                // The value is null when the selection is cleared, and null is never sent.
                if (!updatingFromDevice && newValue != null)
                    sendValue(newValue);
            });
        }

        pollDevice();
    }

    /**
     * Reads the device's current value and shows it.
     */
    public void pollDevice() {
        // Polling is skipped when it is disabled for this control or when the device is not
        // responding, and the choice box is left as it is.
        if (!isPollEnabled || !virtualDevice.isDeviceResponding())
            return;
        DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, queryCommand);
        if (response.isSUCCESS && response.responseString != null)
            showValue(response.responseString.trim());
    }

    private void sendValue(String value) {
        DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, setCommand + " " + value);
        // A refused value is replaced by what the device really holds.
        if (!response.isSUCCESS)
            pollDevice();
    }

    private void showValue(String value) {
        // Matching ignores case, so a reply of "external" selects the item "EXTERNAL". A value
        // with no matching item leaves the selection unchanged.
        String match = choiceBox.getItems().stream().filter(item -> item.equalsIgnoreCase(value)).findFirst().orElse(null);
        if (match == null && populateIfInitiallyEmpty && choiceBox.getItems().isEmpty() && !value.isEmpty()) {
            choiceBox.getItems().add(value);
            match = value;
        }
        if (match == null)
            return;
        updatingFromDevice = true;
        try {
            choiceBox.getSelectionModel().select(match);
        } finally {
            updatingFromDevice = false;
        }
    }
}
