/*
 * Builds a non-modal window on first show, with one delay spinner and Set button for each timing
 * source, numbered 1 up to the module's source count. Each Set sends that source's delay to the
 * controller on a background thread. A state listener writes the delays the controller reports
 * back into the spinners, so the fields follow the module.
 */
package breaker.view;

import java.util.HashMap;
import java.util.Map;

import breaker.controller.BreakerController;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The window with the delays of the breaker's timing sources, opened from the sources and
 * hot-swap panels.
 */
public class BreakerControlsWindow {

	private final BreakerController breakerController;
	private final Stage owner;
	/**
	 * Created on the first show and reused afterwards, so the spinners and the state listener are
	 * set up only once.
	 */
	private Stage stage;
	/**
	 * Keyed by source number 1..sources. Delays the state reports for any other number find no
	 * spinner and are ignored.
	 */
	private final Map<Integer, Spinner<Integer>> delaySpinners = new HashMap<>();

	public BreakerControlsWindow(BreakerController breakerController, Stage owner) {
		this.breakerController = breakerController;
		this.owner = owner;
	}

	private Stage createStage() {
		GridPane grid = BreakerPanelSupport.grid();
		grid.addRow(0, BreakerPanelSupport.label("Source"), BreakerPanelSupport.label("Delay (ms)"));
		int sources = breakerController.getBreakerSupport().getSources();
		for (int source = 1; source <= sources; source++) {
			Spinner<Integer> spinner = BreakerPanelSupport.spinner(0, 100000, 0, 1);
			delaySpinners.put(source, spinner);
			final int sourceNumber = source;
			Button apply = new Button("Set");
			apply.setOnAction(event -> {
				// Refused red text leaves the spinner's old value in place, so nothing is sent
				// rather than sending that stale value.
				if (BreakerPanelSupport.refused(spinner)) {
					return;
				}
				int delay = spinner.getValue();
				BreakerPanelSupport.send(() -> breakerController.setSourceDelay(sourceNumber, delay));
			});
			grid.addRow(source, BreakerPanelSupport.label(String.valueOf(source)), spinner, apply);
		}
		// Runs once now and again after each state change. The window is built once, so this
		// listener is added once.
		BreakerPanelSupport.onStateChange(breakerController, () -> breakerController.getState().sourceDelays
				.forEach((source, delay) -> {
					Spinner<Integer> spinner = delaySpinners.get(source);
					if (spinner != null) {
						spinner.getValueFactory().setValue(delay);
					}
				}));
		Stage newStage = new Stage();
		if (owner != null) {
			newStage.initOwner(owner);
		}
		newStage.initModality(Modality.NONE);
		newStage.setTitle("Breaker Source Delays");
		newStage.setScene(new Scene(grid));
		return newStage;
	}

	public void show() {
		if (stage == null) {
			stage = createStage();
		}
		stage.show();
		stage.toFront();
	}

	public void close() {
		if (stage != null) {
			stage.close();
		}
	}
}
