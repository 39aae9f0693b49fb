/*
 * A draggable vertical time cursor, built as a JavaFX group that is anchored to the data-area
 * rectangle. The group's layout follows the rectangle's left and top edges, and its horizontal
 * position is kept in translateX. A drag works in steps: beginDrag records the gap between the
 * pointer and the cursor, doDrag unparks the cursor and clamps it to the data width, and
 * setDragging(false) clears the gap. Parking snaps translateX back to the x given at construction
 * and hides the line. The record number is a plain property that callers keep in step with the
 * position.
 */
package cursorValues;

import guiUtility.Chart2dInnerRect;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A time cursor: a vertical line over the data area with a lettered handle above it. Its position
 * is in pixels from the left of the data area; its record number is the one under it. A parked
 * cursor shows only its handle, left of the data area.
 */
public class XWidget extends Group {
    private static final double HANDLE_SIZE = 12;

    private final Chart2dInnerRect irect;
    private final double parkPosition;
    private final Line line = new Line();
    /**
     * Spans local x from -6 to 6, so the handle is centred on the line.
     */
    private final Rectangle handle = new Rectangle(-HANDLE_SIZE / 2, 0, HANDLE_SIZE, HANDLE_SIZE);
    private final Text text;
    private final LongProperty calculatedRecNumber = new SimpleLongProperty(0);
    private final BooleanProperty parked = new SimpleBooleanProperty(true);
    private final BooleanProperty dragging = new SimpleBooleanProperty(false);
    private double dragOffset = 0;

    public XWidget(Chart2dInnerRect irect, double x, double y, String label) {
        this.irect = irect;
        // The constructor's x is both the starting offset and the park offset, measured from the
        // data area's left edge.
        this.parkPosition = x;
        // With layout bound to the rectangle's corner, translateX 0 is the data area's left edge
        // and translateX equal to the width is its right edge.
        layoutXProperty().bind(irect.leftProperty());
        layoutYProperty().bind(irect.topProperty());
        // Puts the handle's bottom 4 px above y; with y = 0 the handle spans -16 to -4.
        handle.setY(y - HANDLE_SIZE - 4);
        // A baseline at y - 7 falls inside the handle's span (y - 16 to y - 4), so the label is
        // drawn over the handle.
        text = new Text(-3.5, y - 7, label);
        text.setFont(Font.font("SansSerif", 10));
        // Clicks on the letter pass through to the handle and group beneath, so grabbing the label
        // still starts a drag.
        text.setMouseTransparent(true);
        // The line runs from local y 0 down to the data height and stretches when the rectangle
        // resizes.
        line.endYProperty().bind(irect.heightProperty());
        line.visibleProperty().bind(parked.not());
        setCursor(Cursor.H_RESIZE);
        getChildren().addAll(line, handle, text);
        setTranslateX(x);
        // The listener reacts only when the value changes to parked; unparking leaves the position
        // alone, and setting an already parked cursor to parked fires nothing.
        parked.addListener((observable, wasParked, isParked) -> {
            if (isParked) {
                setTranslateX(parkPosition);
            }
        });
    }

    public void setLineColor(ObjectProperty<Color> color) {
        line.strokeProperty().bind(color);
    }

    public void setColor(ObjectProperty<Color> color) {
        handle.fillProperty().bind(color);
    }

    public void addToPane(Pane pane) {
        pane.getChildren().add(this);
    }

    public void beginDrag(MouseEvent event) {
        // Example: pointer at sceneX 250 with translateX 100 gives an offset of 150, so a later
        // doDrag(300) places the cursor at 150.
        dragOffset = event.getSceneX() - getTranslateX();
    }

    /** Moves the cursor to a scene x (less the offset taken by beginDrag), inside the data area. */
    public void doDrag(double sceneX) {
        setParked(false);
        // Clamp example for a width of 400: 450 becomes 400, and -20 becomes 0.
        setPosition(Math.max(0, Math.min(irect.getWidth(), sceneX - dragOffset)));
    }

    public double getPosition() {
        return getTranslateX();
    }

    /**
     * Neither clamps nor unparks; the caller must keep the position within 0 to the data width.
     */
    public void setPosition(double position) {
        setTranslateX(position);
    }

    public void setDragging(boolean value) {
        if (!value) {
            // After a drag ends, a doDrag without a fresh beginDrag uses the raw scene x.
            dragOffset = 0;
        }
        dragging.set(value);
    }

    public boolean isDragging() {
        return dragging.get();
    }

    public BooleanProperty draggingProperty() {
        return dragging;
    }

    public LongProperty getCalculatedRecNumberProperty() {
        return calculatedRecNumber;
    }

    /**
     * The number is not derived from the position here; it holds whatever the caller last set.
     */
    public void setCalculatedRecNumber(long recNumber) {
        calculatedRecNumber.set(recNumber);
    }

    public long getCalculatedRecNumber() {
        return calculatedRecNumber.get();
    }

    public BooleanProperty getIsParkedProperty() {
        return parked;
    }

    public void setParked(boolean value) {
        parked.set(value);
    }

    public boolean isParked() {
        return parked.get();
    }

    public void hide() {
        setVisible(false);
    }

    public void show() {
        setVisible(true);
    }
}
