package properties;

import javafx.scene.text.Font;

/**
 * A change of the application fonts: either all fonts reset, or one control's font replaced.
 */
public class ControlFont {

	private final boolean allReset;
	private final String control;
	private final Font font;

	public ControlFont(boolean allReset) {
		this.allReset = allReset;
		this.control = null;
		this.font = null;
	}

	public ControlFont(String control, Font font) {
		this.allReset = false;
		this.control = control;
		this.font = font;
	}
}
