/*
 * Builds a modal progress window for a save or CSV export. The caller shows it, then passes in the
 * current file name, that file's percentage and the file count through the setters while the work
 * runs, and hides it with close. Cancel sets the terminate flag of the shared SaveDataStruct.
 */
package application;

import dataSource.SaveDataStruct;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Progress of saving a recording or exporting it as CSV: the file being written, its progress, and
 * how many of the files are done. Cancel asks the save to stop.
 */
public class SaveAsProgressDialog {

	public enum ExportType {
		DATA_FILE,
		CSV_FILE
	}

	private final Stage stage = new Stage();
	private final Label fileNameLabel = new Label();
	private final Label filesLabel = new Label();
	private final ProgressBar fileProgressBar = new ProgressBar(0);

	public SaveAsProgressDialog(Stage owner, SaveDataStruct saveDataStruct, ExportType exportType) {
		stage.setTitle(exportType == ExportType.CSV_FILE ? "Exporting to CSV" : "Saving Recording");
		stage.getIcons().addAll(Globals.applicationIcons);
		if (owner != null) {
			stage.initOwner(owner);
		}
		// Window-modal: blocks input to the owner window, not to the whole application.
		stage.initModality(Modality.WINDOW_MODAL);
		fileProgressBar.setPrefWidth(360);

		Button cancelButton = new Button("Cancel");
		// With no SaveDataStruct the button stays disabled, so the handler below never
		// dereferences null.
		cancelButton.setDisable(saveDataStruct == null);
		cancelButton.setOnAction(event -> {
			saveDataStruct.terminate.set(true);
			// Disabled after one press; the terminate flag stays set.
			cancelButton.setDisable(true);
		});
		HBox buttons = new HBox(cancelButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		VBox content = new VBox(10, fileNameLabel, fileProgressBar, filesLabel, buttons);
		content.setPadding(new Insets(16));
		stage.setScene(new Scene(content));
		// Consuming the close request keeps the window's close button from dismissing it, so only
		// close() hides it.
		stage.setOnCloseRequest(event -> event.consume());
	}

	public void show() {
		stage.show();
	}

	public void close() {
		stage.hide();
	}

	/**
	 * @param percent progress of the file being written, 0 to 100
	 */
	public void setCurrentFilePercentage(double percent) {
		// Clamps to 0..100 and scales to the bar's 0..1 range: 42 gives 0.42, 150 gives 1.0 and -5
		// gives 0.
		fileProgressBar.setProgress(Math.max(0, Math.min(percent, 100)) / 100.0);
	}

	public void setFileProgress(int fileCount, int numberOfFiles) {
		filesLabel.setText("File " + fileCount + " of " + numberOfFiles);
	}

	public void updateLastFileName(String fileName) {
		fileNameLabel.setText(fileName);
	}
}
