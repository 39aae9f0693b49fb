/*
 * Builds a text label led by a colour swatch: a 14-pixel line, 3 pixels thick, inside a padded
 * label with rounded corners. Both colours are bound, so the swatch recolours whenever either
 * property changes.
 */
package color;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * A label whose graphic is a short line in a channel's trace colour on the chart background colour.
 */
public class ChannelIndicatorLabel {
    private ChannelIndicatorLabel() {
    }

    public static Label createChannelIndicatorLabel(String text, ObjectProperty<Color> backgroundColor,
                                                    ObjectProperty<Color> lineColor) {
        Line line = new Line(0, 0, 14, 0);
        line.setStrokeWidth(3);
        line.strokeProperty().bind(lineColor);
        Label swatch = new Label(null, line);
        swatch.setPadding(new Insets(4, 3, 4, 3));
        // The binding depends on backgroundColor, so each change builds a fresh Background in the
        // new colour with 3-pixel rounded corners.
        swatch.backgroundProperty().bind(javafx.beans.binding.Bindings.createObjectBinding(
                () -> new Background(new BackgroundFill(backgroundColor.get(), new CornerRadii(3), Insets.EMPTY)),
                backgroundColor));
        // The swatch is the graphic, so it sits before the text, with a 6-pixel gap.
        Label label = new Label(text, swatch);
        label.setGraphicTextGap(6);
        return label;
    }
}
