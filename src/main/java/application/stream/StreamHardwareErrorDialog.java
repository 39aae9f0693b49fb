package application.stream;

import application.Globals;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Shown when a stream cannot start because the device or QIS is already streaming: the user may
 * take the stream over or cancel.
 */
public class StreamHardwareErrorDialog extends Dialog<StreamHardwareErrorDialog.StreamErrorDialogResponse> {

	public enum StreamErrorDialogResponse {
		ATTEMPT_TAKEOVER,
		CANCEL
	}

	public StreamHardwareErrorDialog(String errorMessage) {
		setTitle("Unable to Start Stream");
		setHeaderText(errorMessage);
		setContentText("Another stream is using the device. Take it over (the other stream is stopped) or cancel?");
		if (Globals.primaryStage != null && Globals.primaryStage.isShowing()) {
			initOwner(Globals.primaryStage);
		}
		ButtonType takeOver = new ButtonType("Take Over Stream", ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(takeOver, ButtonType.CANCEL);
		setResultConverter(buttonType -> buttonType == takeOver
				? StreamErrorDialogResponse.ATTEMPT_TAKEOVER
				: StreamErrorDialogResponse.CANCEL);
	}
}
