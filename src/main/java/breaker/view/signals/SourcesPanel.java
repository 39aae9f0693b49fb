/*
 * Lists each module signal with a combo box of sources from 0 up to the module's source count,
 * where 0 means the signal is not switched. Choosing a value sends setSignalSource on a background
 * thread. The state listener writes the controller's signal sources back into the boxes, and the
 * updating flag keeps those writes from being sent again. A button opens the shared source-delays
 * window.
 */
package breaker.view.signals;

import java.util.HashMap;
import java.util.Map;

import breaker.controller.BreakerController;
import breaker.view.BreakerControlsWindow;
import breaker.view.BreakerPanelSupport;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * The timing source each breaker signal switches with (0 = not switched), and the button to the
 * source delays.
 */
public class SourcesPanel {

	private final GridPane pane = BreakerPanelSupport.grid();
	private final Map<String, ComboBox<Integer>> sourceBoxes = new HashMap<>();
	private boolean updating;

	public SourcesPanel(BreakerController breakerController, BreakerControlsWindow breakerControlsWindow) {
		int row = 0;
		pane.addRow(row++, BreakerPanelSupport.label("Signal"), BreakerPanelSupport.label("Source"));
		for (String signal : breakerController.getBreakerSupport().getSignals()) {
			ComboBox<Integer> sourceBox = new ComboBox<>();
			// The bound is inclusive, so with 6 sources the box offers 0 through 6, seven entries.
			for (int source = 0; source <= breakerController.getBreakerSupport().getSources(); source++) {
				sourceBox.getItems().add(source);
			}
			sourceBox.setOnAction(event -> {
				Integer source = sourceBox.getValue();
				if (!updating && source != null) {
					BreakerPanelSupport.send(() -> breakerController.setSignalSource(signal, source));
				}
			});
			sourceBoxes.put(signal, sourceBox);
			pane.addRow(row++, BreakerPanelSupport.label(signal), sourceBox);
		}
		Button delays = new Button("Source Delays...");
		delays.setOnAction(event -> breakerControlsWindow.show());
		pane.add(delays, 0, row, 2, 1);
		BreakerPanelSupport.onStateChange(breakerController, () -> {
			updating = true;
			breakerController.getState().signalSources.forEach((signal, source) -> {
				ComboBox<Integer> box = sourceBoxes.get(signal);
				// A signal the state reports that this module's description does not list has no
				// box and is skipped.
				if (box != null) {
					box.setValue(source);
				}
			});
			updating = false;
		});
	}

	public Pane getPane() {
		return pane;
	}
}
