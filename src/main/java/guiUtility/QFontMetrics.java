/*
 * Measures text by setting the font on a fresh JavaFX Text node and reading its layout bounds.
 */
package guiUtility;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Text measurements for drawing on canvases.
 */
public final class QFontMetrics {
    /**
     * Only static helpers, so the private constructor prevents instances.
     */
    private QFontMetrics() {
    }

    public static double computeStringWidth(Font font, String text) {
        Text measure = new Text(text);
        measure.setFont(font);
        return measure.getLayoutBounds().getWidth();
    }

    public static double getLineHeight(Font font) {
        Text measure = new Text("Ag");
        measure.setFont(font);
        return measure.getLayoutBounds().getHeight();
    }
}
