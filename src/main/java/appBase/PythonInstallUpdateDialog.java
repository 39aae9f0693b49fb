/*
 * Warns on Ubuntu or Mint systems where the gdebi package is missing, and otherwise opens a window
 * built from an FXML layout. On those systems, a missing package and a failed check both produce
 * the same information alert, and the method returns without building the window. Otherwise the
 * layout is loaded, shown in a fixed-size stage, and the loaded controller gets a reference back
 * to this object so it can hide the stage. getStage and getController stay null until a load
 * succeeds.
 */
package appBase;

import com.quarch.jfxutils.Dialogs;
import com.quarch.qc.utils.OS;
import com.quarch.qc.utils.OSInfo;
import com.quarch.qc.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class PythonInstallUpdateDialog {
	
	private PythonInstallUpdateDialogController controller;
	private Stage stage;
	
	public PythonInstallUpdateDialogController getController () {
		return controller;
	}
	
	public Stage getStage() {
		return stage;
	}

	public void displayDialog(Stage primaryStage) {
		
		if (OS.isUnix()) {  		//Show a dialog with instruction on how to install gdebi and return
			
			OSInfo linuxInfo = OS.linuxInfo();
			if (linuxInfo != null && (linuxInfo.isUbuntu() || linuxInfo.isMint())) {
		    	
				try {
					boolean isGdebiInstalled = Utilities.checkDebianPackageInstalled("gdebi");
					// Turning "not installed" into an exception sends it through the same catch as
					// a failed check, so both cases show the alert and skip the window.
					if (!isGdebiInstalled) throw new IOException("gdebi not installed");
				
				} catch (IOException|InterruptedException e) {
			   
					Dialogs.alert(Alert.AlertType.INFORMATION, "Package Error", "Gdebi not installed", "It is recommended that you install 'gdebi' to handle the installation of .deb packages.\n\nYou can install 'gdebi' using the following command:\n\nsudo apt install gdebi");
					return;
				}
			} 
		}
		
		URL url = this.getClass().getResource("PythonInstallUpdateDialog.fxml");		
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		
		// A default class loader is set only when none exists, so the controller class named in
		// the FXML resolves through this class's loader without replacing one set elsewhere.
		if(FXMLLoader.getDefaultClassLoader() == null) 
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		// The location is also set above so relative references inside the FXML resolve against
		// this URL. The stream is closed by the try block.
		try (InputStream fxmlStream = url.openStream()) {
			Pane root = fxmlLoader.load(fxmlStream);
			Scene scene = new Scene(root);
			
			stage = new Stage();
			stage.setTitle("Non-Installed Update");
			stage.getIcons().add(new Image(PythonInstallUpdateDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
			stage.setScene(scene);
			stage.setResizable(false);
			stage.show();
			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// setDialog must run before the OK button is pressed, because the controller's handler
		// reads the dialog's stage.
		controller = (PythonInstallUpdateDialogController) fxmlLoader.getController();
		controller.setDialog(this);
	}
}
