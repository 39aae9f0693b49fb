package color;

import javafx.scene.paint.Color;

/**
 * Chart elements that have a colour of their own, with their default colours.
 */
public enum ColoredElement {
    AXIS(Color.web("#d0d0d0")),
    DATA_BACKGROUND(Color.web("#202020")),
    CURSOR_A(Color.web("#ff5050")),
    CURSOR_B(Color.web("#50a0ff")),
    CURSOR_C(Color.web("#ffd040")),
    CURSOR_D(Color.web("#60e060")),
    ANNOTATIONS(Color.web("#ffa030")),
    COMMENTS(Color.web("#40c0c0"));

    private final Color defaultColor;

    ColoredElement(Color defaultColor) {
        this.defaultColor = defaultColor;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }
}
