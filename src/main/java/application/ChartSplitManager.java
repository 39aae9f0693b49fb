/*
 * The timeline's min, pref and max height are all pinned to one value, so the VBox gives all the
 * remaining height to the chart, which is the only child set to grow. A press on the divider
 * records the pointer's screen Y and the timeline height, and each drag sets a new height from
 * that start.
 */
package application;

import javafx.scene.Cursor;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The split between the main chart (above) and the timeline (below): the divider between them can
 * be dragged, and reset puts the timeline back to its default height.
 */
public class ChartSplitManager {

	private static final double DEFAULT_TIMELINE_HEIGHT = 160;
	private static final double MIN_PANE_HEIGHT = 60;
	private static final double DIVIDER_HEIGHT = 6;

	private final VBox chartAndTimelineSplitPane;
	private final Pane timelinePane;

	private double dragStartY;
	private double dragStartHeight;

	public ChartSplitManager(VBox chartAndTimelineSplitPane, Pane chartPane, Pane divider, Pane timelinePane) {
		this.chartAndTimelineSplitPane = chartAndTimelineSplitPane;
		this.timelinePane = timelinePane;

		VBox.setVgrow(chartPane, Priority.ALWAYS);
		VBox.setVgrow(timelinePane, Priority.NEVER);
		divider.setMinHeight(DIVIDER_HEIGHT);
		divider.setPrefHeight(DIVIDER_HEIGHT);
		divider.setMaxHeight(DIVIDER_HEIGHT);
		divider.setCursor(Cursor.V_RESIZE);
		divider.setOnMousePressed(event -> {
			dragStartY = event.getScreenY();
			dragStartHeight = timelinePane.getHeight();
		});
		// Dragging up gives a negative offset and makes the timeline taller: start 160, pointer 40
		// px higher, 160 - (-40) = 200.
		divider.setOnMouseDragged(event -> setTimelineHeight(dragStartHeight - (event.getScreenY() - dragStartY)));

		setTimelineHeight(DEFAULT_TIMELINE_HEIGHT);
	}

	/**
	 * Gives the timeline its default height again.
	 */
	public void resetPositions() {
		setTimelineHeight(DEFAULT_TIMELINE_HEIGHT);
	}

	private void setTimelineHeight(double height) {
		double available = chartAndTimelineSplitPane.getHeight();
		// Before the first layout the height is 0, so there is no upper limit. With a 500 px pane
		// the maximum is 500 - 6 - 60 = 434, which leaves the chart at least 60.
		double maximum = available > 0 ? available - DIVIDER_HEIGHT - MIN_PANE_HEIGHT : Double.MAX_VALUE;
		// In a pane under 126 px the maximum drops below 60; the outer max then wins, and the
		// timeline stays at 60.
		double clamped = Math.max(MIN_PANE_HEIGHT, Math.min(height, maximum));
		timelinePane.setMinHeight(clamped);
		timelinePane.setPrefHeight(clamped);
		timelinePane.setMaxHeight(clamped);
	}
}
