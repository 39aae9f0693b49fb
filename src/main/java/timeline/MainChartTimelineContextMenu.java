/*
 * Builds the right-click menu for one chart of the chart window: a Between Times dialog, a choice
 * of scale mode, and saving or exporting the window range, each item calling into the
 * ChartWindowController or its ScaleManager. The menu marks the chart it takes in that chart's
 * properties, so the first instance goes to the main chart and a later one to the timeline.
 */
package timeline;

import chart.FXChart2d;

import application.ChartWindowController;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

import scale.ScaleManager;
import scale.ScaleMode;

/**
 * The right-click menu of a chart: choose the window between two times, choose the scale mode,
 * save or export the range shown. The controller makes one for the main chart and then one for
 * the timeline; each takes the first of the two charts that has none yet.
 */
public class MainChartTimelineContextMenu {
    private static final String MENU_KEY = "chartContextMenu";

    private final ContextMenu contextMenu = new ContextMenu();
    /**
     * Null until a dialog stores one.
     */
    private String timelineBetweenTimesPreviousSelection = null;

    public MainChartTimelineContextMenu(ChartWindowController chartWindowController) {
        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
        // The main chart's property entry is the marker: absent means this menu takes the main
        // chart, present means it takes the timeline.
        FXChart2d chart = mainChart.getProperties().containsKey(MENU_KEY) ? chartWindowController.getTimelineCanvas() : mainChart;
        chart.getProperties().put(MENU_KEY, this);

        MenuItem betweenTimes = new MenuItem("Show Between Times...");
        // A new dialog is made on each use and given this menu, which keeps the previous selection
        // between openings.
        betweenTimes.setOnAction(event -> new TimelineBetweenTimes(chartWindowController, this).show());

        ScaleManager scaleManager = chartWindowController.getScaleManager();
        ToggleGroup scaleGroup = new ToggleGroup();
        RadioMenuItem allTime = new RadioMenuItem("Scale To All Time Limits");
        RadioMenuItem local = new RadioMenuItem("Scale To Window Limits");
        allTime.setToggleGroup(scaleGroup);
        local.setToggleGroup(scaleGroup);
        allTime.setOnAction(event -> scaleManager.setScaleMode(ScaleMode.FIT_TO_ALL_TIME_LIMITS));
        local.setOnAction(event -> scaleManager.setScaleMode(ScaleMode.FIT_TO_LOCAL_LIMITS));

        MenuItem saveRange = new MenuItem("Save Window Range As...");
        saveRange.setOnAction(event -> chartWindowController.saveTimelineRangeAction());
        MenuItem exportRange = new MenuItem("Export Window Range To CSV...");
        exportRange.setOnAction(event -> chartWindowController.exportTimelineRangeAction());

        contextMenu.getItems().addAll(betweenTimes, new SeparatorMenuItem(), allTime, local, new SeparatorMenuItem(),
                saveRange, exportRange);
        // Refreshed on each opening because the scale mode and stream state can change while the
        // menu is closed; save and export are disabled while a stream runs.
        contextMenu.setOnShowing(event -> {
            boolean allTimeMode = scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS;
            allTime.setSelected(allTimeMode);
            local.setSelected(!allTimeMode);
            boolean live = chartWindowController.getIsStreamRunningProperty().get();
            saveRange.setDisable(live);
            exportRange.setDisable(live);
        });
        chart.getDataCanvas().setOnContextMenuRequested(event -> {
            contextMenu.show(chart.getDataCanvas(), event.getScreenX(), event.getScreenY());
            // Consumed so the request goes no further once this menu is shown.
            event.consume();
        });
    }

    public String getTimelineBetweenTimesPreviousSelection() {
        return timelineBetweenTimesPreviousSelection;
    }

    public void setTimelineBetweenTimesPreviousSelection(String selection) {
        this.timelineBetweenTimesPreviousSelection = selection;
    }
}
