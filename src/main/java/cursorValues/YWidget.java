/*
 * A draggable horizontal value cursor whose vertical offset inside the data area is kept in
 * translateY. The group's translateX is fixed at the handle's x, and the line is shifted by -x so
 * it still covers the whole data width. Dragging follows the same steps as the time cursor:
 * beginDrag takes an offset, and doDrag unparks and clamps to the data height. Parking snaps back
 * to a stored offset. A replaceable map holds one marked value per axis group.
 */
package cursorValues;

import guiUtility.Chart2dInnerRect;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * A value cursor: a horizontal line over the data area with a handle left of it. Its position is
 * in pixels down from the top of the data area. It keeps the value it marks on each axis group. A
 * parked cursor shows only its handle, above the data area.
 */
public class YWidget extends Group {
    private static final double HALF_HEIGHT = 5;
    private static final double HANDLE_WIDTH = 10;

    private final Chart2dInnerRect irect;
    private final double parkPosition;
    private final Line line = new Line();
    /**
     * Spans local y from -5 to 5, so the handle is centred vertically on the line.
     */
    private final Rectangle handle = new Rectangle(0, -HALF_HEIGHT, HANDLE_WIDTH, 2 * HALF_HEIGHT);
    private final BooleanProperty parked = new SimpleBooleanProperty(true);
    private ObservableMap<String, Double> axisValueMap = FXCollections.observableHashMap();
    private double dragOffset = 0;

    public YWidget(Chart2dInnerRect irect, double x, double y) {
        this.irect = irect;
        // The scene-level y becomes an offset from the data top, read once from the current top.
        // Example: y 20 with top 50 gives -30, i.e. 30 px above the data area.
        this.parkPosition = y - irect.getTop();
        layoutXProperty().bind(irect.leftProperty());
        layoutYProperty().bind(irect.topProperty());
        // With the group shifted right by x, a start at -x and an end at width - x make the line
        // run from 0 to the full width in data-area coordinates.
        line.setStartX(-x);
        line.endXProperty().bind(irect.widthProperty().subtract(x));
        line.visibleProperty().bind(parked.not());
        setCursor(Cursor.V_RESIZE);
        getChildren().addAll(line, handle);
        setTranslateX(x);
        // The cursor starts parked, so it begins at the park offset with its line hidden.
        setTranslateY(parkPosition);
        parked.addListener((observable, wasParked, isParked) -> {
            if (isParked) {
                // This runs only on a change to parked; unparking keeps the current offset.
                setTranslateY(parkPosition);
            }
        });
    }

    /**
     * The distance from the line to the handle's top or bottom edge.
     */
    public static double getHalfHeight() {
        return HALF_HEIGHT;
    }

    public void setLineColor(ObjectProperty<Color> color) {
        line.strokeProperty().bind(color);
    }

    public void setColor(ObjectProperty<Color> color) {
        handle.fillProperty().bind(color);
    }

    public void beginDrag(MouseEvent event) {
        // Example: pointer at sceneY 180 with translateY 60 gives 120, so doDrag(200) places the
        // cursor at 80.
        dragOffset = event.getSceneY() - getTranslateY();
    }

    /** Moves the cursor to a scene y (less the offset taken by beginDrag), inside the data area. */
    public void doDrag(double sceneY) {
        setParked(false);
        // Clamp example for a height of 300: 350 becomes 300, and -5 becomes 0.
        setPosition(Math.max(0, Math.min(irect.getHeight(), sceneY - dragOffset)));
    }

    public double getPosition() {
        return getTranslateY();
    }

    public void setPosition(double position) {
        // Neither clamps nor unparks.
        setTranslateY(position);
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

    public void parkCursor() {
        setParked(true);
    }

    public void setAxisValueMap(ObservableMap<String, Double> axisValueMap) {
        // The caller's map is used directly, so values put before this call stay in the previous
        // map.
        this.axisValueMap = axisValueMap;
    }

    public void putAxisValue(String group, double value) {
        // Each group holds one value; putting again replaces it.
        axisValueMap.put(group, value);
    }

    public void clearAxisValue(String group) {
        axisValueMap.remove(group);
    }

    public void clearAllAxisValues() {
        axisValueMap.clear();
    }

    public Optional<Double> getAxisValue(String group) {
        // A group with nothing stored gives an empty Optional.
        return Optional.ofNullable(axisValueMap.get(group));
    }

    public void hide() {
        setVisible(false);
    }

    public void show() {
        setVisible(true);
    }
}
