/*
 * Offers Plug and Pull buttons, the plugged and pulled times of an automatic cycle with Start and
 * Stop, and, in the standalone window only, a button that opens the source-delays window. Commands
 * run on background threads through BreakerPanelSupport.send. A state listener shows Plugged or
 * Pulled, adds "(cycling)" while the cycle runs, and swaps which of Start and Stop is enabled.
 */
package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.model.BreakerState;
import breaker.view.BreakerControlsWindow;
import breaker.view.BreakerPanelSupport;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Plug and pull the device under test, and cycle between them automatically.
 */
public class HotSwapPanel {

	private final GridPane pane = BreakerPanelSupport.grid();

	/**
	 * @param standalone true in the standalone breaker window, where the source delays are also
	 *        reachable from here
	 */
	public HotSwapPanel(BreakerController breakerController, BreakerControlsWindow breakerControlsWindow, boolean standalone) {
		Label stateLabel = BreakerPanelSupport.label("");
		Button plug = new Button("Plug");
		plug.setOnAction(event -> BreakerPanelSupport.send(breakerController::plug));
		Button pull = new Button("Pull");
		pull.setOnAction(event -> BreakerPanelSupport.send(breakerController::pull));
		pane.addRow(0, BreakerPanelSupport.label("State"), stateLabel);
		pane.addRow(1, plug, pull);

		Spinner<Integer> plugTime = BreakerPanelSupport.spinner(1, 3600000, 1000, 100);
		Spinner<Integer> pullTime = BreakerPanelSupport.spinner(1, 3600000, 1000, 100);
		pane.addRow(2, BreakerPanelSupport.label("Plugged (ms)"), plugTime);
		pane.addRow(3, BreakerPanelSupport.label("Pulled (ms)"), pullTime);
		Button start = new Button("Start Cycle");
		start.setOnAction(event -> {
			// If either field shows refused text, the start is cancelled, so a cycle never starts
			// with one stale time.
			if (BreakerPanelSupport.refused(plugTime) || BreakerPanelSupport.refused(pullTime)) {
				return;
			}
			// Both times are read on the FX thread before sending. For example, 1000 and 2000 give
			// startAutoCycle(1000, 2000).
			int plugMs = plugTime.getValue();
			int pullMs = pullTime.getValue();
			BreakerPanelSupport.send(() -> breakerController.startAutoCycle(plugMs, pullMs));
		});
		Button stop = new Button("Stop Cycle");
		stop.setOnAction(event -> BreakerPanelSupport.send(breakerController::stopAutoCycle));
		pane.addRow(4, start, stop);
		// When standalone is false, breakerControlsWindow is never touched here.
		if (standalone) {
			Button delays = new Button("Source Delays...");
			delays.setOnAction(event -> breakerControlsWindow.show());
			pane.add(delays, 0, 5, 2, 1);
		}
		BreakerPanelSupport.onStateChange(breakerController, () -> {
			BreakerState state = breakerController.getState();
			stateLabel.setText((state.plugged ? "Plugged" : "Pulled") + (state.autoCycleRunning ? " (cycling)" : ""));
			start.setDisable(state.autoCycleRunning);
			stop.setDisable(!state.autoCycleRunning);
		});
	}

	public Pane getPane() {
		return pane;
	}
}
