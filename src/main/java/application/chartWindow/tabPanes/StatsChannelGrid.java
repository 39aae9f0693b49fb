/*
 * Builds one channel's statistics panel as a two-column GridPane, with a full-width channel
 * indicator in row 0 and one name/value row per statistic beneath it. A label pair is created once
 * for every StatsTabStat in the constructor and reused; updateValues removes all of them, resets
 * the row constraints to the title row alone, then re-adds only the statistics in the given map,
 * or a "No statistics selected" row when the map is empty. Every row is fixed at rowH pixels.
 * Moving the mouse over the grid asks the controller to highlight the channel, and leaving it ends
 * the highlight.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import properties.AppProperties;

public final class StatsChannelGrid {

	private final ChannelInfoRecord channelInfoRecord;
	private final ChartWindowController chartWindowController;
	private final RowConstraints titleRowConstraint;
	private final int rowH;
	private final GridPane gridPane;
	/**
	 * Both maps get one entry per StatsTabStat constant in the constructor, so updateValues finds
	 * a label for any enum key it is given.
	 */
	private final Map<StatsTabStat, Label> titleLabels = new HashMap<>();
	private final Map<StatsTabStat, Label> valueLabels = new HashMap<>();
	private final Label noStatsLabel = new Label("No statistics selected");


	public StatsChannelGrid(final ChannelInfoRecord channelInfoRecord, final ChartWindowController chartWindowController) {

		this.channelInfoRecord = channelInfoRecord;
		this.chartWindowController = chartWindowController;

		// Creates the nested channel grid pane
		this.gridPane = new GridPane();

		this.gridPane.setHgap(5);
		this.gridPane.setVgap(2);
		// Insets are top 2, right 2, bottom 12, left 0, leaving a wider gap under the last row.
		this.gridPane.setPadding(new Insets(2, 2, 12, 0));
		this.gridPane.setStyle("-fx-background-color: -fx-quarch-color-002;");

		final Font font = AppProperties.getInstance().getAppFonts().getFont("Statistics Grid");
		final Color whiteColor = Color.color(1, 1, 1);

		// Grid pane column widths
		final ObservableList<ColumnConstraints> columnConstraints = this.gridPane.getColumnConstraints();

		final ColumnConstraints column1 = new ColumnConstraints();
		column1.setPercentWidth(50);
		columnConstraints.add(column1);

		final ColumnConstraints column2 = new ColumnConstraints();
		column2.setPercentWidth(50);
		// Two equal half-width columns; the right one is right-aligned so values sit flush against
		// the grid's right edge.
		column2.setHalignment(HPos.RIGHT);
		columnConstraints.add(column2);

		// Row height
		this.rowH = 22;

		final ObservableList<RowConstraints> rowConstraints = this.gridPane.getRowConstraints();

		// Channel indicator
		final ObjectProperty<Color> dataBackground = this.chartWindowController.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
		final ObjectProperty<Color> channelColor = this.chartWindowController.getColorPropertyProvider().getChannelColorAsProperty(this.channelInfoRecord.getGroup(), this.channelInfoRecord.getName());
		final Label gridPaneLabel= ChannelIndicatorLabel.createChannelIndicatorLabel(this.channelInfoRecord.getName(), dataBackground, channelColor);
		gridPaneLabel.setFont(font);
		gridPaneLabel.setTextFill(whiteColor);
		gridPaneLabel.setStyle("-fx-font-weight: bold;");
		// Spans both columns (column span 2, row span 1) in row 0, which updateValues never
		// touches.
		this.gridPane.add(gridPaneLabel, 0, 0, 2, 1);

		// Sets the row height for the channel name row
		this.titleRowConstraint = new RowConstraints();
		this.titleRowConstraint.setPrefHeight(rowH);
		this.titleRowConstraint.setMinHeight(rowH);
		this.titleRowConstraint.setMaxHeight(rowH);
		// Kept as a field because updateValues clears the constraint list and must put this first
		// entry back for row 0.
		rowConstraints.add(this.titleRowConstraint);

		// Create the stat labels (this may not be used - depends on user statistic selection)
		for (final StatsTabStat stat : StatsTabStat.values()) {
			// Gets the stat title label
			final Label nameLabel = new Label(stat.getDisplayName());
			nameLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			nameLabel.setTextFill(whiteColor);
			nameLabel.setFont(font);
			this.titleLabels.put(stat, nameLabel);

			// Gets the stat value label
			final Label valueLabel = new Label("---");
			valueLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			valueLabel.setAlignment(Pos.CENTER_RIGHT);
			valueLabel.setTextFill(whiteColor);
			valueLabel.setFont(font);
			this.valueLabels.put(stat, valueLabel);
		}
		// Do the same thing for the 'No Stats' label
		this.noStatsLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
		this.noStatsLabel.setAlignment(Pos.CENTER_RIGHT);
		this.noStatsLabel.setTextFill(whiteColor);
		this.noStatsLabel.setFont(font);

		// When the mouse enters/exits this stats information, the channel is highlighted/unhighlighted
		this.gridPane.setOnMouseEntered(e -> chartWindowController.onHighlightChannel(channelInfoRecord.getGroup(), channelInfoRecord.getName()));
		this.gridPane.setOnMouseExited(e -> chartWindowController.onStopHighlightChannel());

	}

	public boolean enabled() {
		// Read from the record on every call, so it follows later changes to the channel's enabled
		// state.
		return this.channelInfoRecord.isEnabled();
	}


	public ChannelInfoRecord getChannelInfoRecord() {
		return this.channelInfoRecord;
	}


	public GridPane getGridPane() {
		return this.gridPane;
	}


	/**
	 * Rows are filled in the map's iteration order; for a map with two stats, the first goes in
	 * row 1 and the second in row 2, leaving three row constraints including the title row.
	 */
	public void updateValues(final Map<StatsTabStat, String> stats) {

		// Removes all of the current labels from the grid pane
		this.gridPane.getChildren().removeAll(this.titleLabels.values());
		this.gridPane.getChildren().removeAll(this.valueLabels.values());
		this.gridPane.getChildren().remove(this.noStatsLabel);
		
		// Gets the grid pane row constraints
		final ObservableList<RowConstraints> rowConstraints = this.gridPane.getRowConstraints();
		// Without clearing, each update would add more fixed-height rows and the grid would keep
		// growing.
		rowConstraints.clear();
		rowConstraints.add(this.titleRowConstraint);

		// Starts at 1 because row 0 holds the channel indicator.
		int row = 1;
		if (stats.isEmpty()) {
			final RowConstraints nextRowConstraint = new RowConstraints();
			nextRowConstraint.setPrefHeight(this.rowH);
			nextRowConstraint.setMinHeight(this.rowH);
			nextRowConstraint.setMaxHeight(this.rowH);
			rowConstraints.add(nextRowConstraint);
			// With no statistics chosen, a single message row spans both columns in place of any
			// name/value pairs.
			this.gridPane.add(this.noStatsLabel, 0, row, 2, 1);
		} else {
			for (final Map.Entry<StatsTabStat, String> entry : stats.entrySet()) {
				final StatsTabStat key = entry.getKey();
				final Label titleLabel = this.titleLabels.get(key);
				final Label valueLabel = this.valueLabels.get(key);
				valueLabel.setText(entry.getValue());
				final RowConstraints nextRowConstraint = new RowConstraints();
				nextRowConstraint.setPrefHeight(this.rowH);
				nextRowConstraint.setMinHeight(this.rowH);
				nextRowConstraint.setMaxHeight(this.rowH);
				rowConstraints.add(nextRowConstraint);
				// addRow puts the stat name in column 0 and its value in the right-aligned column
				// 1.
				this.gridPane.addRow(row, titleLabel, valueLabel);
				row++;
			}
		}
	}
}
