/*
 * Tracks the mouse over the main chart's data canvas and turns a primary-button drag into a zoom.
 * The press, drag and release handlers keep dragStart and dragEnd, drawHighlightRegion draws the
 * box between them as a translucent rectangle, and release hands the box to zoomTo, which sets a
 * fixed window location through the main chart's location manager. Drags are ignored until
 * setDisabled(false) is called, and only while the chart's dragGesture option is on.
 */
package timeline;

import chart.FXChart2d;

import application.ChartWindowController;

import color.ColoredElement;

import java.time.Duration;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import scale.ScaleMode;

/**
 * Mouse handling over the main chart's data: the point under the mouse (for the values shown at
 * it), and drag-to-zoom: the dragged box becomes the window (its height the vertical bounds too,
 * when scaled to all-time limits).
 */
public class ChartWindowHighlightRegion {
    /**
     * Smallest drag in pixels that counts as a box; anything narrower is treated as a click and
     * leaves the window unchanged.
     */
    private static final double MIN_DRAG = 4;

    private final ChartWindowController chartWindowController;
    private final FXChart2d chart;
    private final Rectangle region = new Rectangle();
    private volatile Point2D mouseMovedPoint = new Point2D(0, 0);
    private Point2D dragStart = null;
    private Point2D dragEnd = null;
    /**
     * Starts true, so drags do nothing until the owner enables them.
     */
    private boolean disabled = true;

    public ChartWindowHighlightRegion(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        this.chart = chartWindowController.getMainChart2dCanvas();
        Color axis = chart.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.AXIS).get();
        // The fill is the axis colour at 20% opacity, so the data stays visible under the box.
        region.setFill(axis.deriveColor(0, 1, 1, 0.2));
        region.setStroke(axis);
        // Mouse-transparent so the rectangle never takes events away from the data canvas beneath
        // it.
        region.setMouseTransparent(true);
        region.setVisible(false);
        // Bound to the inner plot rectangle's corner so coordinates taken from the data canvas
        // line up with the drawn box.
        region.layoutXProperty().bind(chart.getChart2dInnerRect().leftProperty());
        region.layoutYProperty().bind(chart.getChart2dInnerRect().topProperty());
        chart.getContent().getChildren().add(region);

        chart.getDataCanvas().setOnMouseMoved(event -> mouseMovedPoint = new Point2D(event.getX(), event.getY()));
        chart.getDataCanvas().setOnMousePressed(event -> {
            if (!disabled && chart.getOptions().dragGesture && event.getButton() == MouseButton.PRIMARY) {
                dragStart = new Point2D(event.getX(), event.getY());
                dragEnd = dragStart;
            }
        });
        chart.getDataCanvas().setOnMouseDragged(event -> {
            // The hover point follows drags too, unclamped, while the box end is held inside the
            // canvas.
            mouseMovedPoint = new Point2D(event.getX(), event.getY());
            if (dragStart != null) {
                dragEnd = new Point2D(clamp(event.getX(), chart.getDataCanvas().getWidth()),
                        clamp(event.getY(), chart.getDataCanvas().getHeight()));
            }
        });
        chart.getDataCanvas().setOnMouseReleased(event -> {
            if (dragStart != null && dragEnd != null) {
                zoomTo(dragStart, dragEnd);
            }
            // Cleared after every release, zoomed or not, so drawHighlightRegion hides the box on
            // its next call.
            dragStart = null;
            dragEnd = null;
        });
    }

    private static double clamp(double value, double max) {
        return Math.max(0, Math.min(max, value));
    }

    /** Makes the dragged box the window, if it is wide enough. */
    private void zoomTo(Point2D start, Point2D end) {
        double left = Math.min(start.getX(), end.getX());
        double right = Math.max(start.getX(), end.getX());
        if (right - left < MIN_DRAG) {
            return;
        }
        WindowLocationManager locationManager = chartWindowController.getMainChartWindowLocationManager();
        WindowLocation location = locationManager.getCurrentWindowLocation();
        VerticalBounds bounds = location.getVerticalBounds();
        double top = Math.min(start.getY(), end.getY());
        double bottom = Math.max(start.getY(), end.getY());
        // The box height is applied only in all-time scale mode and when it is at least MIN_DRAG
        // tall; otherwise the current vertical bounds are kept.
        if (bottom - top >= MIN_DRAG && chartWindowController.getScaleManager().getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
            double height = chart.getDataCanvas().getHeight();
            double span = bounds.getUpper() - bounds.getLower();
            // Pixel rows run downward while values run upward, hence 1 - y / height: with a 200 px
            // canvas, bounds 0 to 10 and a box from y 50 to 150, the new bounds are 2.5 to 7.5.
            bounds = VerticalBounds.fraction(bounds.getLower() + (1 - bottom / height) * span,
                    bounds.getLower() + (1 - top / height) * span);
        }
        Duration startTime = chart.xToTime(left);
        Duration endTime = chart.xToTime(right);
        locationManager.setFixedLocation(startTime, endTime, bounds);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            // Dropping the start cancels a drag in progress, since the drag and release handlers
            // both need it.
            dragStart = null;
        }
    }

    /** Shows the box being dragged. */
    public void drawHighlightRegion() {
        if (dragStart == null || dragEnd == null) {
            region.setVisible(false);
            return;
        }
        // Min and abs let the box be dragged in any direction.
        region.setX(Math.min(dragStart.getX(), dragEnd.getX()));
        region.setY(Math.min(dragStart.getY(), dragEnd.getY()));
        region.setWidth(Math.abs(dragEnd.getX() - dragStart.getX()));
        region.setHeight(Math.abs(dragEnd.getY() - dragStart.getY()));
        region.setVisible(true);
    }

    /** The last mouse point over the data area, in data-area pixels. */
    public Point2D getMouseMovedPoint() {
        return mouseMovedPoint;
    }
}
