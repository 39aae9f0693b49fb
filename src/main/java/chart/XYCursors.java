/*
 * Builds two X cursors (labelled A and B) and two Y cursors (C and D) on the chart's content pane,
 * colors them from the chart's color provider and wires their mouse handlers. Dragging an X cursor
 * turns its position into a record number through the chart and stores it on the widget, and a
 * change of that number asks for a redraw. Dragging a Y cursor turns its vertical offset into one
 * value per Y axis group, and any change of that offset asks for a full redraw. The shared common
 * Y axis identifier is checked again before each Y update.
 */
package chart;

import cursorValues.XWidget;
import cursorValues.YWidget;

import axis.ChAxis;
import axis.ChYAxis;

import color.ColorPropertyProvider;
import color.ColoredElement;

import guiUtility.Chart2dInnerRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import utils.javafx.QTooltip;

/**
 * Create and manage the XY Cursor {@link #XYCursors(FXChart2d)}.<br>
 * <br>
 */
public class XYCursors {
  private final FXChart2d chart2d;
  private final List<XWidget> xCursors = new ArrayList<>();
  private final List<YWidget> yCursors = new ArrayList<>();
  /**
   * Empty means no axis group is selected, and updateCursorAxisValues then stores no values.
   */
  private final StringProperty commonYAxisIdentifier = new SimpleStringProperty("");
  private final ColorPropertyProvider colorPropertyProvider;


  /**
   * The color provider must be assigned before the create methods run, because both read it.
   */
  public XYCursors(FXChart2d chart2d) {
    this.chart2d = chart2d;
    colorPropertyProvider = chart2d.getColorPropertyProvider();
    createXCursors();
    createYCursors();
  }

  private void createXCursors() {
    Chart2dInnerRect irect = chart2d.getChart2dInnerRect();
    Pane pane = chart2d.getContent();

    ObjectProperty<Color> axisColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS);
    XWidget xCursorWidget_1 = new XWidget(irect, -5., 4., "A");
    xCursorWidget_1.setLineColor(axisColorProperty);
    xCursorWidget_1.setColor(colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_A));
    final QTooltip cursor1Tooltip = new QTooltip("A");
    QTooltip.install(xCursorWidget_1, cursor1Tooltip);
    xCursors.add(xCursorWidget_1);
    XWidget xCursorWidget_2 = new XWidget(irect, -5., -1., "B");
    xCursorWidget_2.setLineColor(axisColorProperty);
    xCursorWidget_2.setColor(colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_B));
    final QTooltip cursor2Tooltip = new QTooltip("B");
    QTooltip.install(xCursorWidget_2, cursor2Tooltip);
    xCursors.add(xCursorWidget_2);
    // Handlers are attached only after both widgets are in the list, so each X cursor gets the
    // same wiring.
    for (XWidget xw : xCursors) {
      setXCursorEvents(xw);
      xw.addToPane(pane);
    }
  }

  private void setXCursorEvents(XWidget xCursor) {
    xCursor.setOnMousePressed(t -> {
      // A press with the secondary button down starts no drag, so later drag events only move a
      // cursor whose drag was begun with another button.
      if (!t.isSecondaryButtonDown()) {
        xCursor.beginDrag(t);
      }
    });
    xCursor.setOnMouseDragged(t -> {
      //set dragging
      final double xPos = t.getSceneX();
      // The dragging flag stays true until the release handler clears it.
      xCursor.setDragging(true);
      xCursor.doDrag(xPos);

      //calculate record number.
      double position = xCursor.getPosition();
      // This reads the position after doDrag has moved the widget, so the record number matches
      // where the cursor now is.
      long calculatedRecNumber = chart2d.xToRecNumber(position);
      xCursor.setCalculatedRecNumber(calculatedRecNumber);
    });
    //on release.
    xCursor.setOnMouseReleased(t -> {
      xCursor.setDragging(false);
    });
    //redraw when the calculated record number changes
    xCursor.getCalculatedRecNumberProperty().addListener((observable, oldValue, newValue) -> {
      // A change listener is called only when the record number actually changes, so small drags
      // inside one record cause no redraw.
      chart2d.setNeedRedraw();
    });
  }

  private void createYCursors() {
    Chart2dInnerRect irect = chart2d.getChart2dInnerRect();
    Pane pane = chart2d.getContent();
    ObjectProperty<Color> axisColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS);
    // Both Y cursors start at the same place, half a widget height above the top of the inner
    // rectangle.
    YWidget yCursorWidget_1 = new YWidget(irect, -10., irect.getTop() - YWidget.getHalfHeight());
    yCursorWidget_1.setLineColor(axisColorProperty);
    yCursorWidget_1.setColor(colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_C));
    final QTooltip cursor1Tooltip = new QTooltip("C");
    QTooltip.install(yCursorWidget_1, cursor1Tooltip);
    yCursors.add(yCursorWidget_1);
    YWidget yCursorWidget_2 = new YWidget(irect, -10., irect.getTop() - YWidget.getHalfHeight());
    yCursorWidget_2.setLineColor(axisColorProperty);
    yCursorWidget_2.setColor(colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_D));
    final QTooltip cursor2Tooltip = new QTooltip("D");
    QTooltip.install(yCursorWidget_2, cursor2Tooltip);
    yCursors.add(yCursorWidget_2);
    for (YWidget yw : yCursors) {
      setYCursorEvents(yw);
      // Y widgets go straight into the pane's children, while X widgets add themselves through
      // addToPane.
      pane.getChildren().add(yw);
    }
  }

  private void setYCursorEvents(YWidget yCursor) {
    //on press
    yCursor.setOnMousePressed(t -> {
      if (!t.isSecondaryButtonDown()) {
        yCursor.beginDrag(t);
      }
    });
    //on drag
    yCursor.setOnMouseDragged(t -> {
      yCursor.doDrag(t.getSceneY());
      //calculate Y position.
      double position = yCursor.getTranslateY();
      updateCursorAxisValues(yCursor, position);
    });
    //no action on release; a full redraw is needed whenever the cursor moves.
    yCursor.translateYProperty().addListener((observable, oldValue, newValue) -> {
      // This fires on any change of translateY, not only while dragging, so moving a cursor from
      // code also causes a full redraw.
      chart2d.fullRedrawNeeded();
    });
  }

  /**
   * For each Y axis, the value at the given offset comes from the axis scale and the height of the
   * axis bounding box, and it is stored under the axis group name.
   */
  public void updateCursorAxisValues(YWidget yCursor, double position) {
    String selectedAxisIdentifier = validateSelectedAxisIdentifier();
    // When no axis group has series to show, no values are stored, but a redraw is still
    // requested.
    if (!selectedAxisIdentifier.isEmpty()) {
      // store the cursor value for every Y axis group.
      chart2d.yAxisList.getOrderedAxisList().stream()
              .filter(chAxis -> chAxis instanceof ChYAxis)
              .forEach(chAxis -> {
                String axisIdentifier = chAxis.getGroupName();
                if (chAxis.hasAnySeriesToShow()) {
                  double axisValue = chAxis.getScale().getValue(position, chAxis.getBoundingBox().getHeight());
                  yCursor.putAxisValue(axisIdentifier, axisValue);
                } else {
                  // Clearing the value for an axis with nothing to show keeps an old value from
                  // staying stored on the cursor.
                  yCursor.clearAxisValue(axisIdentifier);
                }
              });
    }
    chart2d.setNeedRedraw();
  }

  /**
   * Keeps the current identifier if some axis with series to show has that group name. Otherwise
   * it picks the group of the first Y axis with series, or "" if there is none, and writes the
   * result back to the property.
   */
  private String validateSelectedAxisIdentifier() {
    // first get the existing, then test if an axis with this group name is shown
    String selectedAxisIdentifier = getCommonYAxisIdentifier();
    // The lambda below needs an effectively final copy, because selectedAxisIdentifier may be
    // reassigned later.
    String testIdentifier = selectedAxisIdentifier;
    final boolean invalidIdentifier = selectedAxisIdentifier == null || selectedAxisIdentifier.isEmpty() ||
            chart2d.yAxisList.getOrderedAxisList().stream()
                    .noneMatch(chAxis -> chAxis.hasAnySeriesToShow() && chAxis.getGroupName().equals(testIdentifier));
    if (invalidIdentifier) {
      final Optional<String> selectedAxisIdentifierOptional = chart2d.yAxisList.getOrderedAxisList()
              .stream()
              .filter(chAxis -> chAxis instanceof ChYAxis && chAxis.hasAnySeriesToShow())
              .map(ChAxis::getGroupName)
              .findFirst();
      selectedAxisIdentifier = selectedAxisIdentifierOptional.orElse("");
      setCommonYAxisIdentifier(selectedAxisIdentifier);
    }
    return selectedAxisIdentifier;
  }

  public List<XWidget> getXCursors() {
    // Returns the live list, so callers share the cursor instances and the list itself.
    return xCursors;
  }

  public List<YWidget> getYCursors() {
    return yCursors;
  }

  public void hideXCursors() {
    for (XWidget xCursor : xCursors) {
      xCursor.hide();
    }
  }

  public void hideYCursors() {
    for (YWidget yCursor : yCursors) {
      yCursor.hide();
    }
  }

  public void showAllCursors() {
    for (XWidget xCursor : xCursors) {
      xCursor.show();
    }
    for (YWidget yCursor : yCursors) {
      yCursor.show();
    }
  }

  public String getCommonYAxisIdentifier() {
    return commonYAxisIdentifier.get();
  }

  /**
   * Exposed so other code can bind to or listen for changes of the selected axis group.
   */
  public StringProperty commonYAxisIdentifierProperty() {
    return commonYAxisIdentifier;
  }

  public void setCommonYAxisIdentifier(String commonYAxisIdentifier) {
    this.commonYAxisIdentifier.set(commonYAxisIdentifier);
  }
}
