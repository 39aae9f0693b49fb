package guiUtility;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * The data area of a chart, in the coordinates of the pane holding the chart. Nodes placed over the
 * data (cursors, highlights) bind to these properties.
 */
public class Chart2dInnerRect {
    private final DoubleProperty left = new SimpleDoubleProperty();
    private final DoubleProperty top = new SimpleDoubleProperty();
    private final DoubleProperty width = new SimpleDoubleProperty();
    private final DoubleProperty height = new SimpleDoubleProperty();

    public void set(double left, double top, double width, double height) {
        this.left.set(left);
        this.top.set(top);
        this.width.set(width);
        this.height.set(height);
    }

    public double getLeft() {
        return left.get();
    }

    public double getTop() {
        return top.get();
    }

    public double getWidth() {
        return width.get();
    }

    public double getHeight() {
        return height.get();
    }

    public DoubleProperty leftProperty() {
        return left;
    }

    public DoubleProperty topProperty() {
        return top;
    }

    public DoubleProperty widthProperty() {
        return width;
    }

    public DoubleProperty heightProperty() {
        return height;
    }
}
