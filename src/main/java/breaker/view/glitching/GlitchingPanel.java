/*
 * Lays out one check box per module signal, a glitch length with its own Set, a Glitch Once
 * button, and a cycle period with Start and Stop buttons. Every command goes to the controller on
 * a background thread through BreakerPanelSupport.send. A state listener brings the check boxes,
 * the length and the enablement of the buttons back in line with the controller's state after each
 * change.
 */
package breaker.view.glitching;

import java.util.HashMap;
import java.util.Map;

import breaker.controller.BreakerController;
import breaker.model.BreakerState;
import breaker.view.BreakerPanelSupport;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Glitches: which signals take part, how long a glitch lasts, one glitch or a repeating cycle.
 */
public class GlitchingPanel {

	private final GridPane pane = BreakerPanelSupport.grid();
	private final Map<String, CheckBox> signalBoxes = new HashMap<>();

	public GlitchingPanel(BreakerController breakerController) {
		int row = 0;
		for (String signal : breakerController.getBreakerSupport().getSignals()) {
			CheckBox box = BreakerPanelSupport.checkBox(signal);
			box.setOnAction(event -> {
				// The selection is read here on the FX thread and captured, so the background
				// command carries the state the user clicked.
				boolean enabled = box.isSelected();
				BreakerPanelSupport.send(() -> breakerController.setSignalGlitch(signal, enabled));
			});
			signalBoxes.put(signal, box);
			pane.add(box, 0, row++, 2, 1);
		}
		Spinner<Integer> length = BreakerPanelSupport.spinner(1, 100000, 10, 1);
		Button setLength = new Button("Set");
		setLength.setOnAction(event -> {
			if (BreakerPanelSupport.refused(length)) {
				return;
			}
			int lengthMs = length.getValue();
			BreakerPanelSupport.send(() -> breakerController.setGlitchLength(lengthMs));
		});
		pane.addRow(row++, BreakerPanelSupport.label("Length (ms)"), length, setLength);
		Button once = new Button("Glitch Once");
		once.setOnAction(event -> BreakerPanelSupport.send(breakerController::glitchOnce));
		pane.add(once, 0, row++, 2, 1);
		// The period has no Set of its own: it is read and checked only when Start Cycle is
		// pressed.
		Spinner<Integer> period = BreakerPanelSupport.spinner(1, 3600000, 1000, 100);
		pane.addRow(row++, BreakerPanelSupport.label("Cycle period (ms)"), period);
		Button start = new Button("Start Cycle");
		start.setOnAction(event -> {
			if (BreakerPanelSupport.refused(period)) {
				return;
			}
			int periodMs = period.getValue();
			BreakerPanelSupport.send(() -> breakerController.startGlitchCycle(periodMs));
		});
		Button stop = new Button("Stop Cycle");
		stop.setOnAction(event -> BreakerPanelSupport.send(breakerController::stopGlitchCycle));
		pane.addRow(row, start, stop);
		BreakerPanelSupport.onStateChange(breakerController, () -> {
			BreakerState state = breakerController.getState();
			state.signalGlitch.forEach((signal, enabled) -> {
				CheckBox box = signalBoxes.get(signal);
				if (box != null) {
					box.setSelected(enabled);
				}
			});
			// A length of zero or less counts as not reported and leaves the field as the user set
			// it.
			if (state.glitchLengthMs > 0) {
				length.getValueFactory().setValue(state.glitchLengthMs);
			}
			// Start and Stop are enabled oppositely, so only the one that fits the current cycle
			// state can be pressed.
			start.setDisable(state.glitchCycleRunning);
			stop.setDisable(!state.glitchCycleRunning);
		});
	}

	public Pane getPane() {
		return pane;
	}
}
