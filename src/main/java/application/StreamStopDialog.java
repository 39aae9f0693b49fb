package application;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Asked at the end of a stream when the end-of-recording preference is "prompt": keep the
 * recording, or delete it when it is closed. It is modal; the constructor returns once the user
 * has chosen, with the choice in the data.
 */
public class StreamStopDialog {

	public StreamStopDialog(Stage owner, StreamStopDialogData data) {
		Stage stage = new Stage();
		stage.setTitle("Recording Stopped");
		stage.getIcons().addAll(Globals.applicationIcons);
		if (owner != null) {
			stage.initOwner(owner);
		}
		stage.initModality(Modality.APPLICATION_MODAL);

		Label stateLabel = new Label();
		if (data.streamState != null) {
			stateLabel.textProperty().bind(data.streamState);
		}
		Label locationLabel = new Label("Recording: " + data.recordingLocation);
		locationLabel.setWrapText(true);
		Label questionLabel = new Label("Keep this recording?");

		Button keepButton = new Button("Keep Recording");
		keepButton.setDefaultButton(true);
		keepButton.setOnAction(event -> {
			data.deleteOnClose = false;
			stage.hide();
		});
		Button deleteButton = new Button("Delete Recording");
		deleteButton.setOnAction(event -> {
			data.deleteOnClose = true;
			stage.hide();
		});
		HBox buttons = new HBox(10, deleteButton, keepButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		VBox content = new VBox(10, stateLabel, locationLabel, questionLabel, buttons);
		content.setPadding(new Insets(16));
		content.setPrefWidth(420);
		stage.setScene(new Scene(content));
		stage.showAndWait();
	}
}
