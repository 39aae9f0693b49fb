/*
 * Holds the download dialog's text area, progress bar, feedback label and close and cancel
 * buttons, injected by FXMLLoader.
 */
package CCS.fw;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;

/**
 * Controller of FWUpdateDownloadDialog.fxml. FWUpdateDownloadDialog sets the handlers.
 */
public class FWUpdateDownloadDialogController {

	@FXML
	TextArea textArea;
	@FXML
	ProgressBar progressBar;
	@FXML
	Label feedbackLabel;
	@FXML
	Button closeButton;
	@FXML
	Button cancelButton;

	/**
	 * FXMLLoader calls this after injecting the fields; it is empty, so the controls keep their
	 * FXML settings until the owner configures them.
	 */
	@FXML
	void initialize() {
	}
}
