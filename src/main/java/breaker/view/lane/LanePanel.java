/*
 * Offers the module's lane widths in a combo box, sends the chosen one to the controller on a
 * background thread, and sets the box from the controller's state after each change.
 */
package breaker.view.lane;

import breaker.controller.BreakerController;
import breaker.view.BreakerPanelSupport;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * The number of lanes the breaker connects.
 */
public class LanePanel {

	private final GridPane pane = BreakerPanelSupport.grid();
	/**
	 * True while the state listener sets the box. setValue fires the combo box's action, and this
	 * flag stops that action from being sent back as a command.
	 */
	private boolean updating;

	public LanePanel(BreakerController breakerController) {
		ComboBox<String> laneWidth = new ComboBox<>();
		laneWidth.getItems().addAll(breakerController.getBreakerSupport().getLaneWidths());
		laneWidth.setOnAction(event -> {
			String value = laneWidth.getValue();
			if (!updating && value != null) {
				BreakerPanelSupport.send(() -> breakerController.setLaneWidth(value));
			}
		});
		pane.addRow(0, BreakerPanelSupport.label("Lane width"), laneWidth);
		BreakerPanelSupport.onStateChange(breakerController, () -> {
			updating = true;
			laneWidth.setValue(breakerController.getState().laneWidth);
			updating = false;
		});
	}

	public Pane getPane() {
		return pane;
	}
}
