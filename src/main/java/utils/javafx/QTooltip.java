package utils.javafx;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * A tooltip that shows quickly and stays until the mouse leaves.
 */
public class QTooltip extends Tooltip {

	public QTooltip(String text) {
		super(text);
		setShowDelay(Duration.millis(300));
		setShowDuration(Duration.INDEFINITE);
		setWrapText(true);
		setMaxWidth(400);
	}
}
