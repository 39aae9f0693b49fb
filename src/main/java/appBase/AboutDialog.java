/*
 * Keeps one About window for the whole application. The stage is built on the first showWindow
 * call and hidden, not discarded, by OK. Later calls show it again and bring it to the front.
 */
package appBase;

import application.Globals;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Help > About: the application name and version, with the Java and JavaFX versions it runs on.
 */
public final class AboutDialog {

	/**
	 * Created lazily by getInstance.
	 */
	private static AboutDialog instance;

	private Stage stage;

	private AboutDialog() {
	}

	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized AboutDialog getInstance() {
		if (instance == null) {
			instance = new AboutDialog();
		}
		return instance;
	}

	public static void showWindow() {
		getInstance().show();
	}

	private void show() {
		// Built once; later calls reuse the same stage and labels.
		if (stage == null) {
			createStage();
		}
		stage.show();
		stage.toFront();
	}

	private void createStage() {
		stage = new Stage();
		stage.setTitle("About " + AppVersion.getAppName());
		stage.getIcons().addAll(Globals.applicationIcons);
		if (Globals.primaryStage != null) {
			stage.initOwner(Globals.primaryStage);
		}
		// Modality must be set before the stage is first shown, which createStage ensures.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setResizable(false);

		Label nameLabel = new Label(AppVersion.getAppName());
		nameLabel.setFont(Font.font(null, FontWeight.BOLD, 16));
		Label versionLabel = new Label("Version " + AppVersion.getQualifiedAppVersion());
		Label qisLabel = new Label("For QIS " + AppVersion.getExpectedQisVersion());
		Label javaLabel = new Label("Java " + System.getProperty("java.version")
				+ ", JavaFX " + System.getProperty("javafx.runtime.version"));
		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		// Hides rather than closes, so the stage can be shown again.
		okButton.setOnAction(event -> stage.hide());

		VBox content = new VBox(8, nameLabel, versionLabel, qisLabel, javaLabel, okButton);
		content.setAlignment(Pos.CENTER);
		content.setPadding(new Insets(16));
		stage.setScene(new Scene(content));
	}
}
