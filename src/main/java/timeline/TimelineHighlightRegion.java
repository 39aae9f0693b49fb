/*
 * Lets the user move and resize the main chart's window from the timeline. Handlers on the
 * timeline's drag navigation box pick a drag mode at press, keep the press position and the window
 * location at that moment, and on each drag rebuild the location from that snapshot and set it on
 * the main chart's location manager. A still click on the timeline's data canvas pans the window
 * to the clicked time. Nothing reacts until toggleUserInteractionEnabled(true).
 */
package timeline;

import chart.FXChart2d;

import application.ChartWindowController;

import eventCanvas.EcnDragNavigation3;

import java.time.Duration;

import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;

import location.WindowLocation;
import location.WindowLocationManager;

/**
 * Navigation on the timeline: dragging the box of the main chart's window moves the window,
 * dragging one of its edges resizes it, and clicking elsewhere on the timeline centres the window
 * there.
 */
public class TimelineHighlightRegion {
    /**
     * Pixel width of the grab zone at each edge of the box.
     */
    private static final double EDGE = 5;

    private enum DragMode { NONE, MOVE, LEFT_EDGE, RIGHT_EDGE }

    private final FXChart2d timeline;
    private final WindowLocationManager mainLocationManager;
    private boolean userInteractionEnabled = false;
    private DragMode dragMode = DragMode.NONE;
    private double pressX;
    private WindowLocation pressLocation;

    public TimelineHighlightRegion(ChartWindowController chartWindowController) {
        this.timeline = chartWindowController.getTimelineCanvas();
        this.mainLocationManager = chartWindowController.getMainChartWindowLocationManager();
        EcnDragNavigation3 box = timeline.getDragNavigationHighlight();

        // The cursor shows what a press here would do: a move cursor inside the box, a resize
        // cursor near an edge.
        box.setOnMouseMoved(event -> box.setCursor(edgeAt(event.getX(), box) == DragMode.MOVE ? Cursor.MOVE : Cursor.H_RESIZE));
        box.setOnMousePressed(event -> {
            if (userInteractionEnabled && event.getButton() == MouseButton.PRIMARY) {
                dragMode = edgeAt(event.getX(), box);
                pressX = event.getX();
                pressLocation = mainLocationManager.getCurrentWindowLocation();
                event.consume();
            }
        });
        box.setOnMouseDragged(event -> {
            if (dragMode != DragMode.NONE) {
                drag(event.getX());
                event.consume();
            }
        });
        box.setOnMouseReleased(event -> dragMode = DragMode.NONE);
        timeline.getDataCanvas().setOnMouseClicked(event -> {
            // isStillSincePress keeps the end of a drag from counting as a click.
            if (userInteractionEnabled && event.getButton() == MouseButton.PRIMARY && event.isStillSincePress()) {
                mainLocationManager.panToTime(timeline.xToTime(event.getX()));
            }
        });
    }

    private static DragMode edgeAt(double x, EcnDragNavigation3 box) {
        // Edges can be grabbed only when the box is wider than 15 px, so a narrow box can still be
        // moved from any point.
        if (x - box.getX() <= EDGE && box.getWidth() > 3 * EDGE) {
            return DragMode.LEFT_EDGE;
        }
        if (box.getX() + box.getWidth() - x <= EDGE && box.getWidth() > 3 * EDGE) {
            return DragMode.RIGHT_EDGE;
        }
        return DragMode.MOVE;
    }

    private void drag(double x) {
        // The shift is measured from the press point and applied to the press snapshot, so
        // repeated drag events do not add up errors.
        Duration shift = timeline.xToTime(x).minus(timeline.xToTime(pressX));
        Duration start = pressLocation.getStartTime();
        Duration end = pressLocation.getEndTime();
        switch (dragMode) {
            case MOVE -> {
                start = start.plus(shift);
                end = end.plus(shift);
            }
            // An edge moves only while start stays before end; a step that would cross leaves that
            // edge at its press time.
            case LEFT_EDGE -> start = start.plus(shift).compareTo(end) < 0 ? start.plus(shift) : start;
            case RIGHT_EDGE -> end = end.plus(shift).compareTo(start) > 0 ? end.plus(shift) : end;
            default -> {
                return;
            }
        }
        // the window stays inside the recording
        Duration length = end.minus(start);
        Duration minimum = mainLocationManager.getMinimumExtent();
        Duration maximum = mainLocationManager.getMaximumExtent();
        // A moved window keeps its length when pushed back inside: 10 s to 20 s shifted by 3 s
        // against a maximum of 21 s becomes 11 s to 21 s. An edge drag only sets the crossing edge
        // to the limit.
        if (end.compareTo(maximum) > 0) {
            end = maximum;
            start = dragMode == DragMode.MOVE ? maximum.minus(length) : start;
        }
        if (start.compareTo(minimum) < 0) {
            start = minimum;
            end = dragMode == DragMode.MOVE ? minimum.plus(length) : end;
        }
        mainLocationManager.setFixedLocation(start, end, pressLocation.getVerticalBounds());
    }

    public void toggleUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
        if (!enabled) {
            // Disabling also ends any drag in progress.
            dragMode = DragMode.NONE;
        }
    }

    public boolean isDragging() {
        return dragMode != DragMode.NONE;
    }
}
