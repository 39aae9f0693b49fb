/*
 * Offers the module's trigger modes in a combo box, sends the chosen mode to the controller on a
 * background thread, and sets the box from the controller's state after each change.
 */
package breaker.view.triggering;

import breaker.controller.BreakerController;
import breaker.view.BreakerPanelSupport;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Which breaker actions drive the trigger output.
 */
public class TriggeringPanel {

	private final GridPane pane = BreakerPanelSupport.grid();
	/**
	 * Set around the state refresh, because setValue fires the combo box's action; without it,
	 * each refresh would send the mode straight back.
	 */
	private boolean updating;

	public TriggeringPanel(BreakerController breakerController) {
		ComboBox<String> mode = new ComboBox<>();
		mode.getItems().addAll(breakerController.getBreakerSupport().getTriggerModes());
		mode.setOnAction(event -> {
			String value = mode.getValue();
			if (!updating && value != null) {
				BreakerPanelSupport.send(() -> breakerController.setTriggerMode(value));
			}
		});
		pane.addRow(0, BreakerPanelSupport.label("Trigger mode"), mode);
		BreakerPanelSupport.onStateChange(breakerController, () -> {
			updating = true;
			mode.setValue(breakerController.getState().triggerMode);
			updating = false;
		});
	}

	public Pane getPane() {
		return pane;
	}
}
