/*
 * Holds one modal stage, created on first use and then reused, with one tab per preference page.
 * Each showing calls every page's onShow so the pages note their current values. Cancel and the
 * window's close box call every page's onCancel and then hide the stage. OK asks each page in tab
 * order to accept through onClose. Defaults reaches only the selected page. The stage is hidden,
 * never closed, so the same pages and tabs come back on the next showWindow.
 */
package appPreferences;

import application.Globals;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * File > Preferences: the General, Display, Export and Logging pages. Changes apply as they are
 * made; Cancel (or closing the window) puts back the values the pages had when the window opened,
 * OK keeps them.
 */
public final class PreferencesWindow {

	/**
	 * Created by the first showWindow and kept from then on; showWindow is synchronized so only
	 * one is ever built.
	 */
	private static PreferencesWindow instance;

	private final Stage stage = new Stage();
	private final TabPane tabPane = new TabPane();
	private final List<PreferencePane> panes;

	private PreferencesWindow() {
		// The list order is the tab order, and onOK relies on list index i being tab index i when
		// it selects the page that refused.
		panes = List.of(new GeneralPrefs(), new DisplayPrefs(), new ExportPrefs(), new LoggingPrefs());
		for (PreferencePane pane : panes) {
			Tab tab = new Tab(pane.getTitle(), pane);
			tab.setClosable(false);
			tabPane.getTabs().add(tab);
		}

		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		okButton.setOnAction(event -> onOK());
		Button cancelButton = new Button("Cancel");
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(event -> onCancel());
		Button defaultsButton = new Button("Defaults");
		// Only the visible page is reset; the other pages keep their current values.
		defaultsButton.setOnAction(event -> selectedPane().onDefault());
		ButtonBar.setButtonData(okButton, ButtonBar.ButtonData.OK_DONE);
		ButtonBar.setButtonData(cancelButton, ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonBar.setButtonData(defaultsButton, ButtonBar.ButtonData.LEFT);
		ButtonBar buttonBar = new ButtonBar();
		buttonBar.getButtons().addAll(defaultsButton, okButton, cancelButton);
		buttonBar.setPadding(new Insets(10));

		BorderPane root = new BorderPane(tabPane);
		root.setBottom(buttonBar);
		BorderPane.setAlignment(buttonBar, Pos.CENTER_RIGHT);

		stage.setTitle("Preferences");
		stage.getIcons().addAll(Globals.applicationIcons);
		// initOwner must be called before the stage is first shown. Without a main stage the
		// window has no owner, and a WINDOW_MODAL stage with no owner blocks no window.
		if (Globals.primaryStage != null) {
			stage.initOwner(Globals.primaryStage);
		}
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setScene(new Scene(root));
		stage.setOnCloseRequest(event -> {
			// Consuming the request stops the window system from closing the stage; onCancel
			// restores the values and hides it, so the close box acts as Cancel.
			event.consume();
			onCancel();
		});
	}

	public static synchronized void showWindow() {
		if (instance == null) {
			instance = new PreferencesWindow();
		}
		instance.show();
	}

	private void show() {
		// Runs on every showing, not only the first, so a later Cancel restores the values of this
		// showing.
		for (PreferencePane pane : panes) {
			pane.onShow();
		}
		stage.show();
		stage.toFront();
	}

	private PreferencePane selectedPane() {
		// Assumes a tab is selected; the tabs cannot be closed, so one always is.
		return (PreferencePane) tabPane.getSelectionModel().getSelectedItem().getContent();
	}

	private void onCancel() {
		for (PreferencePane pane : panes) {
			pane.onCancel();
		}
		stage.hide();
	}

	/**
	 * Closes only when every page accepts; the first page that refuses is shown with its reason.
	 */
	private void onOK() {
		for (int i = 0; i < panes.size(); i++) {
			PreferencePane pane = panes.get(i);
			// Stops at the first refusal, so later pages' onClose is not called. Earlier pages
			// have already run theirs.
			if (!pane.onClose()) {
				tabPane.getSelectionModel().select(i);
				Alert alert = new Alert(Alert.AlertType.ERROR, pane.getErrorMsg());
				alert.initOwner(stage);
				alert.setHeaderText(pane.getTitle() + " preferences");
				// Blocks until the alert is dismissed; the return then leaves the preferences
				// window open.
				alert.showAndWait();
				return;
			}
		}
		stage.hide();
	}
}
