/*
 * Lays out name/value pairs as a two-column grid, one row per entry in the map's iteration order,
 * inside an information alert that is shown without waiting for it to close.
 */
package deviceUI;

import java.util.Map;

import application.Globals;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * A plain window listing name/value pairs, shared by the device, stream and recording
 * properties.
 */
class PropertiesDialog {

	static void show(String title, String header, Map<String, String> values) {
		GridPane grid = new GridPane();
		grid.setHgap(12);
		grid.setVgap(4);
		int row = 0;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Label name = new Label(entry.getKey());
			name.setStyle("-fx-font-weight: bold;");
			// A null value shows as an empty label rather than the text null.
			grid.addRow(row++, name, new Label(entry.getValue() == null ? "" : entry.getValue()));
		}
		Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.OK);
		// Without a primary stage the alert opens without an owner window.
		if (Globals.primaryStage != null) {
			alert.initOwner(Globals.primaryStage);
		}
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.getDialogPane().setContent(grid);
		alert.show();
	}
}
