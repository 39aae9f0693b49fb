package application.userMessages;

import application.Globals;
import application.qpsMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The notification centre: errors, warnings and information for the user, kept in one list until
 * dismissed, shown in one window.
 */
public final class UserMessageDialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserMessageDialog.class);

	/**
	 * What happens to a message with the same header and text as one already listed.
	 */
	public enum DuplicateBehaviour {
		/**
		 * The new message takes the place of the old one.
		 */
		REPLACE
	}

	/**
	 * Whether the message window is brought up for a new message.
	 */
	public enum DialogShowBehaviour {
		ALWAYS_SHOW,
		SHOW_IF_NOT_DUPLICATE,
		DO_NOT_SHOW
	}

	/**
	 * ACTIVE messages ask for attention (they are counted by the indicator buttons); PASSIVE ones
	 * are only listed.
	 */
	public enum NotificationBehaviour {
		ACTIVE,
		PASSIVE
	}

	/**
	 * One message of the list.
	 */
	static final class UserMessage {
		final String header;
		final String content;
		final String type;
		final Map<String, EventHandler<ActionEvent>> buttonActions;
		final NotificationBehaviour notificationBehaviour;
		final Runnable onDismiss;

		UserMessage(String header, String content, String type, Map<String, EventHandler<ActionEvent>> buttonActions,
				NotificationBehaviour notificationBehaviour, Runnable onDismiss) {
			this.header = header;
			this.content = content;
			this.type = type;
			this.buttonActions = buttonActions == null ? Collections.emptyMap() : buttonActions;
			this.notificationBehaviour = notificationBehaviour;
			this.onDismiss = onDismiss;
		}

		boolean sameAs(String otherHeader, String otherContent) {
			return header.equals(otherHeader) && content.equals(otherContent);
		}
	}

	private static UserMessageDialog instance;

	private final ObservableList<UserMessage> messages = FXCollections.observableArrayList();
	private volatile boolean showUserMessages = true;
	private Stage stage;
	private VBox messageBox;

	private UserMessageDialog() {
	}

	public static synchronized UserMessageDialog getInstance() {
		if (instance == null) {
			instance = new UserMessageDialog();
		}
		return instance;
	}

	public static void showError(String header, String content) {
		showError(header, content, DuplicateBehaviour.REPLACE, DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
				NotificationBehaviour.ACTIVE);
	}

	public static void showError(String header, String content, DuplicateBehaviour duplicateBehaviour,
			DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
		show(header, content, "error", null, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour, null);
	}

	public static void showError(String header, String content, Map<String, EventHandler<ActionEvent>> buttonActions,
			DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour,
			NotificationBehaviour notificationBehaviour) {
		show(header, content, "error", buttonActions, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour, null);
	}

	public static void showWarning(String header, String content) {
		showWarning(header, content, DuplicateBehaviour.REPLACE, DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
				NotificationBehaviour.ACTIVE);
	}

	public static void showWarning(String header, String content, DuplicateBehaviour duplicateBehaviour,
			DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
		show(header, content, "warning", null, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour, null);
	}

	public static void showInfo(String header, String content, DuplicateBehaviour duplicateBehaviour,
			DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
		show(header, content, "information", null, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour, null);
	}

	/**
	 * Adds a message to the list, on the JavaFX thread.
	 *
	 * @param type "error", "warning" or "information"
	 * @param buttonActions extra buttons of the message, by label, in order (may be null)
	 * @param onDismiss run when the user dismisses the message (may be null)
	 */
	public static void show(String header, String content, String type, Map<String, EventHandler<ActionEvent>> buttonActions,
			DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour,
			NotificationBehaviour notificationBehaviour, Runnable onDismiss) {
		LOGGER.info("User message ({}): {} - {}", type, header, content);
		UserMessage message = new UserMessage(header, content, type, buttonActions, notificationBehaviour, onDismiss);
		runOnFxThread(() -> getInstance().addMessage(message, duplicateBehaviour, dialogShowBehaviour));
	}

	/**
	 * Removes the error with this header and text, if listed.
	 */
	public static void removeError(String header, String content) {
		runOnFxThread(() -> getInstance().messages.removeIf(m -> m.type.equals("error") && m.sameAs(header, content)));
	}

	private static void runOnFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	private void addMessage(UserMessage message, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour) {
		boolean duplicate = messages.stream().anyMatch(m -> m.sameAs(message.header, message.content));
		if (duplicate && duplicateBehaviour == DuplicateBehaviour.REPLACE) {
			messages.removeIf(m -> m.sameAs(message.header, message.content));
		}
		messages.add(message);

		boolean showDialog = dialogShowBehaviour == DialogShowBehaviour.ALWAYS_SHOW
				|| (dialogShowBehaviour == DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE && !duplicate);
		if (showDialog) {
			showWindow();
		}
	}

	/**
	 * Brings up the message window showing the listed message with this header and text, without
	 * listing it again.
	 */
	public void showPassiveAlerts(String header, String content, String type, NotificationBehaviour notificationBehaviour) {
		runOnFxThread(() -> {
			if (messages.stream().noneMatch(m -> m.sameAs(header, content))) {
				messages.add(new UserMessage(header, content, type, null, notificationBehaviour, null));
			}
			showWindow();
		});
	}

	/**
	 * With messages turned off (-shownotifications OFF) messages are still listed, but the window
	 * is not brought up by them.
	 */
	public void setShowUserMessages(boolean showUserMessages) {
		this.showUserMessages = showUserMessages;
	}

	public void clearAll() {
		runOnFxThread(messages::clear);
	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	/**
	 * @return the text of every listed message
	 */
	public List<String> getAllContent() {
		List<String> allContent = new ArrayList<>();
		for (UserMessage message : new ArrayList<>(messages)) {
			allContent.add(message.content);
		}
		return allContent;
	}

	ObservableList<UserMessage> getMessages() {
		return messages;
	}

	private void showWindow() {
		if (!showUserMessages) {
			return;
		}
		openWindow();
	}

	/**
	 * Shows the window, whatever the setting (the user asked for it).
	 */
	void openWindow() {
		if (stage == null) {
			createStage();
		}
		stage.show();
		stage.toFront();
	}

	private void createStage() {
		stage = new Stage();
		stage.setTitle("Notifications");
		if (Globals.primaryStage != null) {
			stage.getIcons().addAll(Globals.applicationIcons);
			// Messages listed before the main window first shows stay in view above it.
			Globals.primaryStage.showingProperty().addListener((observable, wasShowing, isShowing) -> {
				if (isShowing && stage.isShowing()) {
					Platform.runLater(stage::toFront);
				}
			});
		}

		messageBox = new VBox(8);
		messageBox.setPadding(new Insets(8));
		ScrollPane scrollPane = new ScrollPane(messageBox);
		scrollPane.setFitToWidth(true);
		VBox.setVgrow(scrollPane, Priority.ALWAYS);

		Button clearAllButton = new Button("Clear All");
		clearAllButton.setOnAction(event -> clearAll());
		Button closeButton = new Button("Close");
		closeButton.setOnAction(event -> stage.hide());
		HBox bottomBar = new HBox(8, clearAllButton, closeButton);
		bottomBar.setAlignment(Pos.CENTER_RIGHT);
		bottomBar.setPadding(new Insets(8));

		messages.addListener((ListChangeListener<UserMessage>) change -> fillMessageBox());
		fillMessageBox();

		Scene scene = new Scene(new VBox(scrollPane, bottomBar), 480, 360);
		scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
		stage.setScene(scene);
	}

	private void fillMessageBox() {
		messageBox.getChildren().clear();
		for (UserMessage message : messages) {
			Label headerLabel = new Label(message.header);
			headerLabel.setFont(Font.font(null, FontWeight.BOLD, 13));
			headerLabel.getStyleClass().add("user-message-" + message.type);
			Label contentLabel = new Label(message.content);
			contentLabel.setWrapText(true);

			HBox buttons = new HBox(6);
			buttons.setAlignment(Pos.CENTER_RIGHT);
			message.buttonActions.forEach((label, action) -> {
				Button button = new Button(label);
				button.setOnAction(action);
				buttons.getChildren().add(button);
			});
			Button dismissButton = new Button("Dismiss");
			dismissButton.setOnAction(event -> {
				messages.remove(message);
				if (message.onDismiss != null) {
					message.onDismiss.run();
				}
			});
			buttons.getChildren().add(dismissButton);

			VBox entry = new VBox(4, headerLabel, contentLabel, buttons);
			entry.getStyleClass().add("user-message");
			messageBox.getChildren().add(entry);
		}
		if (messages.isEmpty()) {
			messageBox.getChildren().add(new Label("No notifications"));
		}
	}
}
