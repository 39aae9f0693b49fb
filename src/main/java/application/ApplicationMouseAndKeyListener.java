/*
 * setEnabled(true) adds one input filter to every open window and listens to Window.getWindows(),
 * so windows opened later get the filter and closed ones lose it. setEnabled(false) removes the
 * listener and then the filters. Event filters run before the scene's nodes handle an event, so
 * clicks and keys that a control consumes are logged too.
 */
package application;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the user's clicks and key presses in every window of the application in the log (at
 * DEBUG), so a log shows what the user did before a fault.
 */
public class ApplicationMouseAndKeyListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationMouseAndKeyListener.class);

	/**
	 * A single handler instance, so removeEventFilter finds exactly the one that attach added.
	 */
	private final EventHandler<InputEvent> inputFilter = this::logInput;
	private final ListChangeListener<Window> windowListener = change -> {
		while (change.next()) {
			change.getAddedSubList().forEach(this::attach);
			change.getRemoved().forEach(this::detach);
		}
	};
	private boolean enabled = false;

	public void setEnabled(boolean enable) {
		// Repeated calls with the same value return here, so no window gets the filter twice.
		if (enable == enabled) {
			return;
		}
		enabled = enable;
		if (enable) {
			// Windows already open are attached before the listener starts, because the listener
			// sees only later changes.
			Window.getWindows().forEach(this::attach);
			Window.getWindows().addListener(windowListener);
		} else {
			Window.getWindows().removeListener(windowListener);
			Window.getWindows().forEach(this::detach);
		}
	}

	private void attach(Window window) {
		window.addEventFilter(MouseEvent.MOUSE_CLICKED, inputFilter);
		window.addEventFilter(KeyEvent.KEY_PRESSED, inputFilter);
	}

	private void detach(Window window) {
		window.removeEventFilter(MouseEvent.MOUSE_CLICKED, inputFilter);
		window.removeEventFilter(KeyEvent.KEY_PRESSED, inputFilter);
	}

	private void logInput(InputEvent event) {
		// When DEBUG is off the filters stay attached, but each event returns here without
		// building any message.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		if (event instanceof MouseEvent mouseEvent) {
			LOGGER.debug("Mouse {} click on {}", mouseEvent.getButton(), mouseEvent.getTarget());
		} else if (event instanceof KeyEvent keyEvent) {
			LOGGER.debug("Key {} pressed on {}", keyEvent.getCode(), keyEvent.getTarget());
		}
	}
}
