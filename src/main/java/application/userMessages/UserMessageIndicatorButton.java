package application.userMessages;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/**
 * A toolbar button showing how many messages ask for attention; it opens the message window.
 */
public class UserMessageIndicatorButton {

	private final Button button = new Button();

	private UserMessageIndicatorButton(String styleClass) {
		UserMessageDialog dialog = UserMessageDialog.getInstance();
		button.textProperty().bind(Bindings.createStringBinding(
				() -> Long.toString(dialog.getMessages().stream()
						.filter(m -> m.notificationBehaviour == UserMessageDialog.NotificationBehaviour.ACTIVE)
						.count()),
				dialog.getMessages()));
		button.getStyleClass().add(styleClass);
		button.setTooltip(new Tooltip("Notifications"));
		button.setOnAction(event -> dialog.openWindow());
	}

	/**
	 * The button of the main window and the breaker window.
	 */
	public static UserMessageIndicatorButton createInstance() {
		return new UserMessageIndicatorButton("user-message-indicator");
	}

	/**
	 * The button of the connection screen.
	 */
	public static UserMessageIndicatorButton createCCSInstance() {
		return new UserMessageIndicatorButton("user-message-indicator-ccs");
	}

	public Node getNode() {
		return button;
	}
}
