/*
 * A single check box sends power-injection sync on or off to the controller on a background
 * thread, and is set from the controller's state after each change.
 */
package breaker.view.powerinject;

import breaker.controller.BreakerController;
import breaker.view.BreakerPanelSupport;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Whether the breaker synchronises with a power injection module.
 */
public class PowerInjectionSyncPanel {

	private final GridPane pane = BreakerPanelSupport.grid();
	/**
	 * True while the state listener sets the box, so the action handler sends nothing during that
	 * refresh.
	 */
	private boolean updating;

	public PowerInjectionSyncPanel(BreakerController breakerController) {
		CheckBox enable = BreakerPanelSupport.checkBox("Power injection sync");
		enable.setOnAction(event -> {
			boolean enabled = enable.isSelected();
			if (!updating) {
				BreakerPanelSupport.send(() -> breakerController.setPowerInjectionSync(enabled));
			}
		});
		pane.add(enable, 0, 0);
		BreakerPanelSupport.onStateChange(breakerController, () -> {
			updating = true;
			enable.setSelected(breakerController.getState().powerInjectionSync);
			updating = false;
		});
	}

	public Pane getPane() {
		return pane;
	}
}
