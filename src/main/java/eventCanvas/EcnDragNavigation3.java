package eventCanvas;

import guiUtility.Chart2dInnerRect;

import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The box on the timeline that marks the main chart's window; it can be dragged to move the window
 * and its edges dragged to resize it. Coordinates are in pixels of the data area.
 */
public class EcnDragNavigation3 extends Rectangle {

    public EcnDragNavigation3(Chart2dInnerRect irect, Color color) {
        layoutXProperty().bind(irect.leftProperty());
        layoutYProperty().bind(irect.topProperty());
        setFill(color.deriveColor(0, 1, 1, 0.18));
        setStroke(color);
        setStrokeWidth(1.5);
        setCursor(Cursor.MOVE);
    }

    public void setDimensions(Point2D corner, Point2D oppositeCorner) {
        setX(Math.min(corner.getX(), oppositeCorner.getX()));
        setY(Math.min(corner.getY(), oppositeCorner.getY()));
        setWidth(Math.max(2, Math.abs(oppositeCorner.getX() - corner.getX())));
        setHeight(Math.abs(oppositeCorner.getY() - corner.getY()));
    }
}
