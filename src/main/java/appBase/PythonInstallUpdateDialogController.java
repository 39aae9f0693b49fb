/*
 * Wires the FXML controls after loading. OK hides the owning dialog's stage, which requires
 * setDialog to have been called first, and the hyperlink opens a downloads page in the system
 * browser.
 */
package appBase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Border;

import utils.Utilities;

public class PythonInstallUpdateDialogController {
	
	private PythonInstallUpdateDialog dialog;

	@FXML
	private Hyperlink hlink;
	
	@FXML
	private Button bOK;
	
	@FXML
	protected void initialize() {

		bOK.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				dialog.getStage().hide();
			}
		});

		hlink.setOnAction( event -> {
    		Utilities.startBrowser("http://www.vendor.example/downloads");
    	});
		
		hlink.setBorder(Border.EMPTY);
	}

	public Button getOKButton() {
		return bOK;
	}

	public void setDialog(PythonInstallUpdateDialog dialog) {
		this.dialog = dialog;
	}
}
