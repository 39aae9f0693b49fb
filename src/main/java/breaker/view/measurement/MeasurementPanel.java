/*
 * Shows one name and value row for each measurement the module describes, keyed by measurement
 * type. The values are filled on the FX thread from a LiveMeasurementWorker's readings. The worker
 * is either the one passed in or a new one polling at the module's measurement period, and
 * onChangeVisible starts and stops it. The pop-over is built on first request; it hides or shows
 * rows and changes the worker's period.
 */
package breaker.view.measurement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.controlsfx.control.PopOver;

import com.quarch.jfxutils.JavaFXUtilities;

import breaker.controller.BreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.model.support.Measurement;
import breaker.view.BreakerPanelSupport;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * The live readings of the breaker's measurements, updated while the panel is visible. The
 * settings pop-over chooses the readings shown and how often they are read.
 */
public class MeasurementPanel {

	private final LiveMeasurementWorker worker;
	private final GridPane grid = BreakerPanelSupport.grid();
	private final Map<String, Label> valueLabels = new LinkedHashMap<>();
	private final Map<String, Node[]> rows = new LinkedHashMap<>();
	private PopOver popOver;

	/**
	 * @param worker the device's measurement worker, or null for the panel to read on its own
	 */
	public MeasurementPanel(BreakerController breakerController, LiveMeasurementWorker worker) {
		// The fallback worker polls at the period from the module's description, which is 100 ms
		// unless the file sets it.
		this.worker = worker != null ? worker
				: new LiveMeasurementWorker(breakerController, breakerController.getBreakerSupport().getMeasurementPeriodMs());
		int row = 0;
		for (Measurement measurement : breakerController.getBreakerSupport().getMeasurementsAsList()) {
			Label name = BreakerPanelSupport.label(measurement.getName());
			Label value = BreakerPanelSupport.label("-");
			valueLabels.put(measurement.getType(), value);
			// Both nodes of a row are kept so the pop-over can hide the whole row.
			rows.put(measurement.getType(), new Node[] { name, value });
			grid.addRow(row++, name, value);
		}
		this.worker.addListener(readings -> JavaFXUtilities.runOnFxThread(() -> readings.forEach((type, reading) -> {
			Label label = valueLabels.get(type);
			if (label != null) {
				// An empty reading shows as a dash, the same as before any reading arrives.
				label.setText(reading.isEmpty() ? "-" : reading);
			}
		})));
	}

	public Node getNode() {
		return grid;
	}

	public PopOver getMeasurementPanelPopOver() {
		if (popOver == null) {
			VBox content = new VBox(6);
			content.setStyle("-fx-padding: 10;");
			for (Map.Entry<String, Node[]> entry : rows.entrySet()) {
				// Each check box takes its text from the row's name label, so it matches the name
				// shown in the grid.
				CheckBox shown = BreakerPanelSupport.checkBox(((Label) entry.getValue()[0]).getText());
				shown.setSelected(true);
				shown.setOnAction(event -> {
					for (Node node : entry.getValue()) {
						node.setVisible(shown.isSelected());
						// Clearing managed as well as visible lets the grid close up the gap left
						// by a hidden row.
						node.setManaged(shown.isSelected());
					}
				});
				content.getChildren().add(shown);
			}
			// The spinner starts at the worker's current period and accepts 10 to 60000 ms.
			Spinner<Integer> period = BreakerPanelSupport.spinner(10, 60000, (int) worker.getPeriodMs(), 10);
			Button apply = new Button("Apply");
			apply.setOnAction(event -> {
				if (BreakerPanelSupport.refused(period)) {
					return;
				}
				worker.setPeriodMs(period.getValue());
				// Only a running worker is stopped and started again, so applying a period does
				// not start reading while the panel is hidden.
				if (worker.isRunning()) {
					worker.stop();
					worker.start();
				}
			});
			content.getChildren().addAll(BreakerPanelSupport.label("Read every (ms)"), period, apply);
			popOver = new PopOver(content);
			popOver.setTitle("Breaker Measurements");
		}
		return popOver;
	}

	/**
	 * Reads only while visible.
	 */
	public void onChangeVisible(boolean visible) {
		if (visible) {
			worker.start();
		} else {
			worker.stop();
		}
	}

	public void doStopCycle() {
		// Stops the worker whether it was passed in or created here.
		worker.stop();
	}
}
