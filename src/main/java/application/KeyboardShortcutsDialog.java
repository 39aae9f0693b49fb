/*
 * Builds the whole dialog once in the constructor: a grid with a header row and then one row per
 * entry of SHORTCUTS, inside a stage that lives as long as this object. show and Close only show
 * and hide that stage, so one instance can be shown again.
 */
package application;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * Help > Keyboard Shortcuts: the keys the chart window answers to.
 */
public class KeyboardShortcutsDialog {

	/**
	 * Each entry is {key text, action text}, and only the text is shown. Adding an entry adds a
	 * row to the dialog but binds no key.
	 */
	private static final String[][] SHORTCUTS = {
			{"Left / A", "Pan the chart left"},
			{"Right / D", "Pan the chart right"},
			{"Up / W", "Pan the chart up (Fit to All Time Limits scale)"},
			{"Down / S", "Pan the chart down (Fit to All Time Limits scale)"},
			{"+ / =", "Zoom in on time"},
			{"-", "Zoom out on time"},
			{"Shift + / Shift =", "Zoom in vertically (not with the Fit to Local Limits scale)"},
			{"Shift -", "Zoom out vertically (not with the Fit to Local Limits scale)"},
	};

	private final Stage stage = new Stage();

	public KeyboardShortcutsDialog() {
		GridPane grid = new GridPane();
		grid.setHgap(16);
		grid.setVgap(6);
		Label keyHeader = new Label("Key");
		keyHeader.setFont(Font.font(null, FontWeight.BOLD, 12));
		Label actionHeader = new Label("Action");
		actionHeader.setFont(Font.font(null, FontWeight.BOLD, 12));
		grid.addRow(0, keyHeader, actionHeader);
		for (int i = 0; i < SHORTCUTS.length; i++) {
			// Row 0 holds the headers, so entry i goes to row i + 1; the first entry goes to row
			// 1.
			grid.addRow(i + 1, new Label(SHORTCUTS[i][0]), new Label(SHORTCUTS[i][1]));
		}
		Button closeButton = new Button("Close");
		// Hides instead of closing, so a later show reuses the same stage.
		closeButton.setOnAction(event -> stage.hide());
		VBox content = new VBox(12, grid, closeButton);
		content.setPadding(new Insets(16));

		stage.setTitle("Keyboard Shortcuts");
		stage.getIcons().addAll(Globals.applicationIcons);
		// initOwner must come before the stage is shown. It is skipped when the main stage is
		// missing or hidden, and the dialog then has no owner.
		if (Globals.primaryStage != null && Globals.primaryStage.isShowing()) {
			stage.initOwner(Globals.primaryStage);
		}
		stage.setScene(new Scene(content));
	}

	public void show() {
		stage.show();
		stage.toFront();
	}
}
