/*
 * Opens a new window on each showWindow call, showing "Checking for updates..." straight away. It
 * then runs the version fetch on a background thread. The result text, and a download link when a
 * newer version has a download page, are put back into the window on the FX thread.
 */
package appBase;

import application.Globals;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import utils.Utilities;

/**
 * Help > Check for Updates: asks for the latest version and shows whether this one is up to date.
 */
public final class CheckForUpdatesDialog {

	/**
	 * A new stage is made each time, so several check windows can be open at once.
	 */
	private final Stage stage = new Stage();
	private final Label statusLabel = new Label("Checking for updates...");
	private final Hyperlink downloadLink = new Hyperlink();

	private CheckForUpdatesDialog() {
		stage.setTitle("Check for Updates");
		stage.getIcons().addAll(Globals.applicationIcons);
		// Owned by the primary stage only while that stage is showing.
		if (Globals.primaryStage != null && Globals.primaryStage.isShowing()) {
			stage.initOwner(Globals.primaryStage);
		}
		statusLabel.setWrapText(true);
		// Hidden until a newer version with a download page is found.
		downloadLink.setVisible(false);
		Button closeButton = new Button("Close");
		closeButton.setOnAction(event -> stage.hide());
		HBox buttons = new HBox(closeButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		VBox content = new VBox(10,
				new Label("This is " + AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() + "."),
				statusLabel, downloadLink, buttons);
		content.setPadding(new Insets(16));
		content.setPrefWidth(380);
		stage.setScene(new Scene(content));
	}

	public static void showWindow() {
		CheckForUpdatesDialog dialog = new CheckForUpdatesDialog();
		dialog.stage.show();
		// Shown before checking, so the waiting text is visible while the request runs.
		dialog.check();
	}

	private void check() {
		// The fetch blocks for up to its timeout, so it runs off the FX thread.
		CompletableFuture.runAsync(() -> {
			String status;
			String downloadPage = null;
			try {
				AppVersionChecker.LatestVersion latest = AppVersionChecker.fetchLatestVersion();
				if (AppVersionChecker.isNewer(latest.version(), AppVersion.getAppVersion())) {
					status = "Version " + latest.version() + " is available.";
					downloadPage = latest.downloadPage();
				} else {
					status = "You have the latest version.";
				}
			} catch (IOException | RuntimeException e) {
				// Uses the exception's message, or the exception's own text when there is no
				// message.
				status = "Unable to check for updates: " + (e.getMessage() != null ? e.getMessage() : e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// On interruption the window keeps its "Checking" text.
				return;
			}
			// Copied into final locals so the FX-thread lambda can capture them.
			String finalStatus = status;
			String finalDownloadPage = downloadPage;
			// Labels and the link are changed only on the FX thread.
			Platform.runLater(() -> {
				statusLabel.setText(finalStatus);
				if (finalDownloadPage != null) {
					downloadLink.setText(finalDownloadPage);
					downloadLink.setOnAction(event -> Utilities.startBrowser(finalDownloadPage));
					downloadLink.setVisible(true);
				}
				// Resizes the window to fit the new, possibly wrapped, status and the link.
				stage.sizeToScene();
			});
		});
	}
}
