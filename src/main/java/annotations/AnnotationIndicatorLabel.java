package annotations;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * A label whose graphic is the marker drawn on the chart for an annotation (a pennant) or a
 * comment (a square), in the line colour on the chart background colour. The graphic follows the
 * colour and type properties.
 */
public class AnnotationIndicatorLabel {
	private final Label label;

	/**
	 * @param small true for the 12 px indicator used in lists and choice boxes, false for 16 px
	 */
	public AnnotationIndicatorLabel(String text, ObservableValue<Color> backgroundColor, ObservableValue<Color> lineColor,
			ObservableValue<AnnotationTypes> annotationType, boolean small) {
		double size = small ? 12 : 16;
		StackPane graphic = new StackPane();
		Rectangle background = new Rectangle(size, size);
		background.fillProperty().bind(backgroundColor);
		graphic.getChildren().add(background);
		Runnable updateShape = () -> {
			graphic.getChildren().retainAll(background);
			graphic.getChildren().add(createShape(annotationType.getValue(), size, lineColor));
		};
		updateShape.run();
		annotationType.addListener((observable, oldValue, newValue) -> updateShape.run());
		label = new Label(text);
		label.setGraphic(graphic);
	}

	private static Shape createShape(AnnotationTypes type, double size, ObservableValue<Color> lineColor) {
		Shape shape;
		if (type == AnnotationTypes.COMMENT) {
			shape = new Rectangle(size * 0.6, size * 0.6);
		} else {
			double w = size * 0.7;
			shape = new Polygon(0, 0, w, w * 0.35, 0, w * 0.7);
		}
		shape.fillProperty().bind(Bindings.createObjectBinding(lineColor::getValue, lineColor));
		return shape;
	}

	public Label getLabel() {
		return label;
	}
}
