/*
 * Builds a grey "?" inside a circle outline, 14 pixels across, that shows the help text as a
 * tooltip on hover.
 */
package utils.javafx;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A small "?" in a circle that shows a help text as its tooltip.
 */
public class LabelInCircle {

	private static final double RADIUS = 7;

	private final String helpText;

	public LabelInCircle(String helpText) {
		this.helpText = helpText;
	}

	public Node createNode() {
		Circle circle = new Circle(RADIUS, Color.TRANSPARENT);
		circle.setStroke(Color.GRAY);
		Label label = new Label("?");
		label.setTextFill(Color.GRAY);
		StackPane stackPane = new StackPane(circle, label);
		// Capping the size at the diameter stops a parent layout from stretching the pane beyond
		// the circle.
		stackPane.setMaxSize(2 * RADIUS, 2 * RADIUS);
		Tooltip.install(stackPane, new QTooltip(helpText));
		return stackPane;
	}
}
