package application.chartWindow.tabPanes.controls;

import java.util.List;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

import device.controller.CommonController;

/**
 * Toolbar switch for the power the device supplies to its fixture. It shows the device's power
 * state and switches it; the tooltip names the supply channels the switch affects.
 */
public class PowerControl {

    private final CommonController commonController;
    private final Supplier<List<String>> linkedChannels;
    private final ToggleButton powerButton = new ToggleButton("Power");

    public PowerControl(CommonController commonController, Supplier<List<String>> linkedChannels) {
        this.commonController = commonController;
        this.linkedChannels = linkedChannels;
        powerButton.setMinHeight(28);
        powerButton.setOnAction(event -> {
            commonController.setPowerState(powerButton.isSelected());
            refresh();
        });
        refresh();
    }

    /**
     * Shows the power state the device reports; "PLUGGED" counts as on.
     */
    private void refresh() {
        String state = commonController.getPowerState();
        boolean on = state != null && (state.trim().equalsIgnoreCase("ON") || state.trim().equalsIgnoreCase("PLUGGED"));
        powerButton.setSelected(on);
        powerButton.setText(on ? "Power On" : "Power Off");
        List<String> channels = linkedChannels.get();
        powerButton.setTooltip(new Tooltip("Switch the supply power" + (channels == null || channels.isEmpty() ? "" : ": " + String.join(", ", channels))));
    }

    public Node getNode() {
        return powerButton;
    }
}
