/*
 * Shows channel statistics per section in a table. show() computes the grid text on a background
 * thread through QPSCommandHandlerStats and posts it to fill() on the FX thread, which reads the
 * first line as headers, the second as units and the rest as rows. A click on a row turns that
 * row's Start time into a record number on userSelectedRecordNumber. initBasicGUI and init must
 * both have run before show() or an export, since they set the stage, window, source and record
 * range those use; clear() marks the grid as needing init again.
 */
package statsGrid;

import annotations.Annotations;

import dataSource.DeviceChannels;
import dataSource.StreamSource;

import externalInterface.cmdparser.QPSCommandHandlerStats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.StatsGridProperties;

/**
 * The statistics grid: one row per annotated section of the recording (or one for the whole
 * recording), with min, max, mean (and RMS) of every channel, as the automation interface gives
 * them. Clicking a row selects the record its section starts at; the grid exports to CSV.
 */
public class StatsGridController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatsGridController.class);
    private static final String LINE_END = "\r\n";

    @FXML
    private TableView<List<String>> statsTable;
    @FXML
    private Label statusLabel;

    /** the record number of the section start the user clicked */
    public final LongProperty userSelectedRecordNumber = new SimpleLongProperty(-1);

    private Stage stage;
    private StatsGrid window;
    private StreamSource streamSource;
    private StatsGridProperties properties;
    private DeviceChannels deviceChannels;
    private Annotations annotations;
    private LongProperty datasetStartRecNo;
    private LongProperty datasetEndRecNo;
    private volatile boolean needInitialise = true;
    /**
     * Index of the Start column in the last grid filled, or 0 when it had none; selectRecordOf
     * reads each row at this index.
     */
    private int startColumn = 0;

    public void initBasicGUI(Stage stage) {
        this.stage = stage;
        // Rows come from a factory so each carries its own click handler; filler rows below the
        // data have no item and ignore clicks.
        statsTable.setRowFactory(table -> {
            TableRow<List<String>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty()) {
                    selectRecordOf(row.getItem());
                }
            });
            return row;
        });
    }

    public void init(StreamSource streamSource, StatsGridProperties properties, StatsGrid window, boolean unused,
                     DeviceChannels deviceChannels, Annotations annotations, LongProperty datasetStartRecNo,
                     LongProperty datasetEndRecNo) {
        this.streamSource = streamSource;
        this.properties = properties;
        this.window = window;
        this.deviceChannels = deviceChannels;
        this.annotations = annotations;
        this.datasetStartRecNo = datasetStartRecNo;
        this.datasetEndRecNo = datasetEndRecNo;
        needInitialise = false;
    }

    public StatsGridProperties getProperties() {
        return properties;
    }

    public boolean getNeedInitialise() {
        return needInitialise;
    }

    /** The grid as CSV: header, units, then one row per section. */
    private String statsGridText() {
        // Null annotations become an empty set, so the stats call never gets null.
        Annotations source = annotations != null ? annotations : new Annotations();
        return new QPSCommandHandlerStats(streamSource).getStatsGrid(source, datasetStartRecNo.get(), datasetEndRecNo.get());
    }

    /** Shows the window and refreshes the grid in the background. */
    public void show() {
        window.show();
        statusLabel.setText("Calculating...");
        // The grid is computed off the FX thread so the window stays responsive; every control
        // update is posted back with Platform.runLater, and a runtime failure leaves the status
        // saying no statistics are available.
        Thread thread = new Thread(() -> {
            try {
                String text = statsGridText();
                Platform.runLater(() -> fill(text));
            } catch (RuntimeException e) {
                LOGGER.error("Statistics grid failed", e);
                Platform.runLater(() -> statusLabel.setText("No statistics available"));
            }
        }, "StatsGrid");
        thread.setDaemon(true);
        thread.start();
    }

    private void fill(String text) {
        List<List<String>> rows = new ArrayList<>();
        // Lines split on CRLF with blank ones dropped; the -1 limit keeps trailing empty fields,
        // so a row ending in commas keeps its column count.
        for (String line : text.split(LINE_END)) {
            if (!line.isEmpty()) {
                rows.add(Arrays.asList(line.split(",", -1)));
            }
        }
        // Old columns and items go first, so a grid with fewer than two lines leaves an empty
        // table rather than stale data.
        statsTable.getColumns().clear();
        statsTable.getItems().clear();
        if (rows.size() < 2) {
            statusLabel.setText("No statistics available");
            return;
        }
        List<String> headers = rows.get(0);
        List<String> units = rows.get(1);
        // indexOf gives -1 when no header is called Start, which max turns into column 0.
        startColumn = Math.max(0, headers.indexOf("Start"));
        for (int i = 0; i < headers.size(); i++) {
            final int index = i;
            String unit = i < units.size() ? units.get(i) : "";
            // A unit is bracketed after the header unless it is empty or NA, so Mean over mA
            // becomes "Mean (mA)"; a units line shorter than the headers counts as empty.
            TableColumn<List<String>, String> column = new TableColumn<>(headers.get(i) + (unit.isEmpty() || unit.equals("NA") ? "" : " (" + unit + ")"));
            column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(index < cell.getValue().size() ? cell.getValue().get(index) : ""));
            statsTable.getColumns().add(column);
        }
        statsTable.getItems().addAll(rows.subList(2, rows.size()));
        statusLabel.setText("Click a row to go to its start");
    }

    /** Selects the first record of a row's section (its "Start" column, in microseconds). */
    private void selectRecordOf(List<String> row) {
        try {
            // Start is in microseconds and the period in nanoseconds, so the record is startUs *
            // 1000 / periodNs with integer division: 2500 uS at a 4000 nS period gives record 625.
            long startUs = Long.parseLong(row.get(startColumn).trim());
            long periodNs = deviceChannels.get(deviceChannels.getFastestSampleTimeGroupIndex()).getSampleTime_nS();
            userSelectedRecordNumber.set(startUs * 1000 / periodNs);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            LOGGER.warn("No start time in statistics row {}", row);
        }
    }

    /** Writes the grid to a CSV file (for the automation interface). */
    public void exportStatsGridToCSV(String fileName) {
        try {
            // Unlike show(), the grid is computed on the calling thread, so this blocks until the
            // text is ready; a write failure is logged and rethrown unchecked.
            Files.writeString(Path.of(fileName), statsGridText(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to export the statistics grid to {}", fileName, e);
            throw new UncheckedIOException(e);
        }
    }

    public void toFront() {
        stage.toFront();
    }

    public void hide() {
        stage.hide();
    }

    public void clear() {
        statsTable.getItems().clear();
        statsTable.getColumns().clear();
        needInitialise = true;
    }

    public void shutDown() {
        // Runs from the stage's close request, so closing the window also empties the grid and
        // marks it for re-initialisation.
        clear();
        stage.hide();
    }
}
