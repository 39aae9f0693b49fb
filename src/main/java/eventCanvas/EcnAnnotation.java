package eventCanvas;

import annotations.Annotation;

import guiUtility.Chart2dInnerRect;

import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * An annotation marker over a chart's data area: a dashed line at the annotation's time with its
 * icon (at the annotation's height) and text. Clicking the icon goes to the annotation; when the
 * position is not locked the marker can be dragged to another time.
 */
public class EcnAnnotation extends Group {
    private final Annotation annotation;
    private final Chart2dInnerRect irect;
    private final Line line = new Line();
    private final ImageView icon;
    private final Label text;
    private boolean positionLocked = true;
    private double dragOffset;
    private boolean dragged;

    /**
     * @param xToRecordNumber gives the record number at a data-area x, for drags
     */
    public EcnAnnotation(Annotation annotation, Chart2dInnerRect irect, Image image, ObjectProperty<Color> color,
                         Consumer<Annotation> onGoToAnnotation, DoubleFunction<Long> xToRecordNumber) {
        this.annotation = annotation;
        this.irect = irect;
        layoutXProperty().bind(irect.leftProperty());
        layoutYProperty().bind(irect.topProperty());
        line.endYProperty().bind(irect.heightProperty());
        line.strokeProperty().bind(color);
        line.getStrokeDashArray().addAll(4d, 4d);
        line.setMouseTransparent(true);
        icon = new ImageView(image);
        text = new Label(annotation.getTextAsString());
        text.textFillProperty().bind(color);
        text.setMouseTransparent(true);
        icon.setCursor(Cursor.HAND);
        icon.setPickOnBounds(true);
        icon.setOnMousePressed(event -> {
            dragOffset = event.getSceneX() - getTranslateX();
            dragged = false;
            event.consume();
        });
        icon.setOnMouseDragged(event -> {
            if (!positionLocked) {
                dragged = true;
                setTranslateX(Math.max(0, Math.min(irect.getWidth(), event.getSceneX() - dragOffset)));
            }
            event.consume();
        });
        icon.setOnMouseReleased(event -> {
            if (dragged) {
                // a point annotation keeps its end of -1; a range keeps its length
                long end = annotation.getEndRecordNumber();
                long start = xToRecordNumber.apply(getTranslateX());
                if (end >= annotation.getStartRecordNumber()) {
                    annotation.setEndRecordNumber(start + end - annotation.getStartRecordNumber());
                }
                annotation.setStartRecordNumber(start);
            } else if (onGoToAnnotation != null) {
                onGoToAnnotation.accept(annotation);
            }
            event.consume();
        });
        getChildren().addAll(line, icon, text);
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * Places the marker at a data-area x; the icon goes to the annotation's height (a fraction of
     * the data area, 1 at the top).
     */
    public void place(double x) {
        setTranslateX(x);
        double yFraction = Math.max(0, Math.min(1, annotation.getyPosition()));
        double iconY = (1 - yFraction) * Math.max(0, irect.getHeight() - icon.getImage().getHeight());
        icon.setLayoutX(-icon.getImage().getWidth() / 2);
        icon.setLayoutY(iconY);
        text.setLayoutX(icon.getImage().getWidth() / 2 + 2);
        text.setLayoutY(iconY);
        text.setText(annotation.getTextAsString());
    }

    public void setPositionLocked(boolean positionLocked) {
        this.positionLocked = positionLocked;
    }

    public void setShowText(boolean showText) {
        text.setVisible(showText);
    }
}
