/*
 * Builds a two-column grid of labelled controls and read-outs over properties the caller owns, so
 * the window keeps no settings of its own. Check boxes are bound both ways, and spinners push
 * their value one way into their property. Statistic labels are bound to the summary text and
 * counters of the stats objects, so they change whenever those objects are updated. The
 * write-statistics rows are added only if the device is live when the window is built.
 */
package application.chartWindow.tabPanes.controls.performance;

import application.Globals;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Debug window (-perfcontrols): throttles and pauses the chart window's reads and shows its draw,
 * read and write statistics.
 */
public class PerformanceControlsWindow {

    private final Stage stage = new Stage();
    private final GridPane grid = new GridPane();
    /**
     * Next free grid row; addRow increments it, so rows appear in the order they are added.
     */
    private int row = 0;

    public PerformanceControlsWindow(DoubleProperty updateMinDelayPeriodSeconds, BooleanProperty pauseAllReads,
                                     BooleanProperty pauseMainChartReads, IntegerProperty mainChartReadMinDelayMs,
                                     BooleanProperty pauseTimelineReads, IntegerProperty timelineReadMinDelayMs,
                                     BooleanProperty allowSimultaneousReads, IntegerProperty statSampleCount,
                                     UIChartStats mainChartStats, UIChartStats timelineChartStats, UILongStat overallUpdateLoop,
                                     UIWriteStats writeStats, ReadOnlyBooleanProperty isLive, ReadOnlyBooleanProperty isRunning) {
        grid.setHgap(10);
        grid.setVgap(4);
        grid.setPadding(new Insets(10));

        // Range is 0 to 2 seconds in steps of 0.01, starting from the property's current value.
        Spinner<Double> updateDelay = new Spinner<>(0.0, 2.0, updateMinDelayPeriodSeconds.get(), 0.01);
        // One-way only: a later change made to the property elsewhere is not shown in this
        // spinner.
        updateDelay.valueProperty().addListener((observable, oldValue, value) -> updateMinDelayPeriodSeconds.set(value));
        addRow("Display update min period (s)", updateDelay);
        addRow("Pause all reads", checkBox(pauseAllReads));
        addRow("Pause main chart reads", checkBox(pauseMainChartReads));
        addRow("Main chart read min delay (ms)", spinner(mainChartReadMinDelayMs, 0, 5000));
        addRow("Pause timeline reads", checkBox(pauseTimelineReads));
        addRow("Timeline read min delay (ms)", spinner(timelineReadMinDelayMs, 0, 5000));
        addRow("Allow simultaneous reads", checkBox(allowSimultaneousReads));
        addRow("Statistics sample count", spinner(statSampleCount, 1, 1000));

        addRow("Update loop (ms)", label(overallUpdateLoop.summaryProperty()));
        addChartStats("Main chart", mainChartStats);
        addChartStats("Timeline", timelineChartStats);

        Label streamState = new Label();
        // map gives a derived binding, so the label follows start and stop without a listener.
        streamState.textProperty().bind(isRunning.map(running -> running ? "Running" : "Stopped"));
        addRow("Stream", streamState);
        // Only a live device writes a recording.
        if (isLive.get()) {
            addRow("Bytes written", label(writeStats.getBytesWrittenStat().summaryProperty()));
            addRow("Write time (ns)", label(writeStats.getWriteNanoTimeStat().summaryProperty()));
            addRow("Write rate", label(writeStats.getWriteRateStat().summaryProperty()));
            // Bound string concatenation, e.g. 12 completed writes and 3 created files show "12 /
            // 3", updated when either count changes.
            addRow("Writes / files", label(writeStats.completedWritesProperty().asString().concat(" / ").concat(writeStats.createdFilesProperty().asString())));
        }

        stage.setTitle("Performance Controls");
        stage.initOwner(Globals.primaryStage);
        stage.getIcons().addAll(Globals.applicationIcons);
        // The ScrollPane keeps every row reachable when the grid is taller than the 620 by 640
        // scene.
        stage.setScene(new Scene(new ScrollPane(grid), 620, 640));
    }

    /**
     * Adds six rows for one chart's stats; called once for the main chart and once for the
     * timeline, so both get the same layout with different name prefixes.
     */
    private void addChartStats(String name, UIChartStats stats) {
        addRow(name + " draw (ms)", label(stats.getDrawStat().summaryProperty()));
        addRow(name + " read time", label(stats.getReadStat().summaryProperty()));
        addRow(name + " bytes read", label(stats.getBytesReadStat().summaryProperty()));
        addRow(name + " read rate", label(stats.getReadRateStat().summaryProperty()));
        addRow(name + " window (ms)", label(stats.getWindowDurationStat().summaryProperty()));
        // The ratio is formatted to two decimals, e.g. 10 requests, 8 complete, 2 partial and a
        // ratio of 0.83 show as "10 / 8 / 2 (ratio 0.83)".
        addRow(name + " requests / complete / partial", label(stats.readRequestCountProperty().asString()
                .concat(" / ").concat(stats.completedReadsProperty().asString())
                .concat(" / ").concat(stats.partialReadCountProperty().asString())
                .concat(" (ratio ").concat(stats.completedReadRatioProperty().asString("%.2f")).concat(")")));
    }

    private void addRow(String name, Node control) {
        grid.addRow(row++, new Label(name), control);
    }

    private static Label label(ObservableValue<String> text) {
        Label label = new Label();
        label.textProperty().bind(text);
        return label;
    }

    /**
     * A bidirectional binding keeps the box and the property equal whichever side changes.
     */
    private static CheckBox checkBox(BooleanProperty property) {
        CheckBox checkBox = new CheckBox();
        checkBox.selectedProperty().bindBidirectional(property);
        return checkBox;
    }

    /**
     * The spinner holds values within min to max and is editable so a number can be typed; the
     * listener copies each new value into the property.
     */
    private static Spinner<Integer> spinner(IntegerProperty property, int min, int max) {
        Spinner<Integer> spinner = new Spinner<>(min, max, property.get());
        spinner.setEditable(true);
        spinner.valueProperty().addListener((observable, oldValue, value) -> property.set(value));
        return spinner;
    }

    /**
     * toFront raises a window that is already open, since show() on a showing stage does nothing
     * more.
     */
    public void show() {
        stage.show();
        stage.toFront();
    }

    public void close() {
        stage.close();
    }
}
