/*
 * Builds one table per pattern channel the device reports at construction, then fills each table
 * from the device's dump of that channel. Open replaces the tables' contents from a file. Load
 * clears each channel on the device and hands the tables to a PatternLoadTaskWorker on a daemon
 * thread behind a progress dialog. Run and Stop send their commands directly. All device commands
 * go through execute and wait for the reply on the calling thread. The summary label is refreshed
 * after each read, each open and each successful load.
 */
package application.chartWindow.tabPanes;

import command.CmdStruct;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

/**
 * Patterns tab: one table of output-pattern points per pattern channel of the device. Points are
 * read from the device, opened from a file ("channel,time,value" lines) and loaded to the device
 * in a background task whose cancel restores the device's previous patterns.
 */
public class PatternsTabPane implements TabContent {
    private static final Logger LOGGER = LoggerFactory.getLogger(PatternsTabPane.class);

    private final VirtualDevice virtualDevice;
    /**
     * Insertion-ordered, so the tables, the file matching and the summary follow the channel order
     * the device listed.
     */
    private final Map<String, PatternTableControl> patternTables = new LinkedHashMap<>();
    private final PatternDisplay patternDisplay = new PatternDisplay();
    private final VBox content = new VBox(5);

    public PatternsTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        content.setPadding(new Insets(5));
        content.setStyle("-fx-background-color: -fx-quarch-color-002;");
        content.getChildren().add(new TabTitleBox("Patterns", "Output patterns of the device").titleBorderPane());

        Button openButton = new Button("Open...");
        openButton.setOnAction(event -> openFile());
        Button readButton = new Button("Read");
        readButton.setOnAction(event -> readFromDevice());
        Button loadButton = new Button("Load");
        loadButton.setOnAction(event -> loadToDevice());
        Button runButton = new Button("Run");
        runButton.setOnAction(event -> execute("pattern:run"));
        Button stopButton = new Button("Stop");
        stopButton.setOnAction(event -> execute("pattern:stop"));
        content.getChildren().add(new HBox(5, openButton, readButton, loadButton, runButton, stopButton));
        content.getChildren().add(patternDisplay.label);

        // Channels are asked for only once. A device that is not responding gets no tables, and
        // the summary then reads "No pattern channels".
        for (String channel : patternChannels()) {
            PatternTableControl patternTableControl = new PatternTableControl();
            patternTables.put(channel, patternTableControl);
            content.getChildren().add(new TitledPane(channel, patternTableControl.getTable()));
        }
        readFromDevice();
    }

    private List<String> patternChannels() {
        if (!virtualDevice.isDeviceResponding())
            return List.of();
        return replyLines(execute("pattern:channels?"));
    }

    private CmdStruct execute(String command) {
        // A new ExecuteCommand is made for each command; nothing is kept between calls.
        return new ExecuteCommand(virtualDevice).executePollWithCmdStruct(command);
    }

    /**
     * Trims each line and drops blanks, the ">" prompt and lines beginning with "fail" in any
     * case: a reply of "A", "B", ">" gives ["A", "B"].
     */
    private static List<String> replyLines(CmdStruct cmdStruct) {
        return cmdStruct.response.stream().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.equals(">") && !line.toLowerCase().startsWith("fail")).toList();
    }

    /**
     * The device's points of one channel: a title line, the points, then the prompt.
     */
    public String[] cmdPatternDump(String channel) {
        return execute("pattern:" + channel + ":dump?").response.toArray(new String[0]);
    }

    public void cmdPatternAdd(String channel, String pattern) {
        execute("pattern:" + channel + ":add " + pattern);
    }

    public void cmdPatternClear(String channel) {
        execute("pattern:" + channel + ":clear");
    }

    public PatternDisplay getPatternDisplay() {
        return patternDisplay;
    }

    private void readFromDevice() {
        for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
            String[] lines = cmdPatternDump(entry.getKey());
            List<PatternEntry> items = entry.getValue().getTable().getItems();
            items.clear();
            // Skips the title line at index 0 and the prompt at the end, so a dump of two lines or
            // fewer adds no points.
            for (int i = 1; i < lines.length - 1; i++) {
                String line = lines[i].trim();
                if (!(line.isEmpty() || line.equals(">") || line.equals("NO POINTS"))) {
                    PatternEntry patternEntry = new PatternEntry(line);
                    // Indexes are renumbered from 0 in table order, overriding any index the
                    // device line carried.
                    patternEntry.setIndex(items.size());
                    items.add(patternEntry);
                }
            }
        }
        patternDisplay.updateDisplay();
    }

    private void openFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Pattern File");
        File file = fileChooser.showOpenDialog(Globals.primaryStage);
        if (file == null)
            return;
        try {
            // Lines are read before any table is cleared, so a read failure leaves the tables
            // unchanged.
            List<String> fileLines = Files.readAllLines(file.toPath());
            // Every table is emptied, including the tables of channels the file does not mention.
            patternTables.values().forEach(table -> table.getTable().getItems().clear());
            for (String line : fileLines) {
                // Split at the first comma only: "A,10,1.5" gives channel "A" and entry "10,1.5",
                // which PatternEntry parses as time 10, value 1.5. Unknown channels and blank
                // entries are skipped.
                String[] parts = line.split(",", 2);
                PatternTableControl table = parts.length == 2 ? patternTables.get(parts[0].trim()) : null;
                if (table != null && !parts[1].isBlank()) {
                    PatternEntry patternEntry = new PatternEntry(parts[1]);
                    patternEntry.setIndex(table.getTable().getItems().size());
                    table.getTable().getItems().add(patternEntry);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to read pattern file {}", file, e);
        }
        patternDisplay.updateDisplay();
    }

    /**
     * Clears each channel on the device and sends the table's points.
     */
    private void loadToDevice() {
        // The worker first keeps the device's patterns, for a cancel to restore.
        PatternLoadTaskWorker worker = new PatternLoadTaskWorker(this, patternTables);
        // The device channels are cleared on this thread after the worker is made and before it
        // starts.
        patternTables.keySet().forEach(this::cmdPatternClear);
        PatternFileIOProgressDialog progressDialog = new PatternFileIOProgressDialog(worker);
        worker.setProgressDialog(progressDialog);
        // The summary is refreshed only on success; a cancelled or failed load leaves it as it
        // was.
        worker.setOnSucceeded(event -> patternDisplay.updateDisplay());
        // Daemon, so a load still running does not keep the application from exiting.
        Thread thread = new Thread(worker, "PatternLoad");
        thread.setDaemon(true);
        thread.start();
        // show does not block; the worker runs while the dialog tracks it.
        progressDialog.getDialog().show();
    }

    @Override
    public String getName() {
        return "Patterns";
    }

    @Override
    public Node getContentNode() {
        return content;
    }

    @Override
    public void onSetToDefaultState() {
        readFromDevice();
    }

    @Override
    public void onTabSelected(boolean selected) {
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
        // The whole tab, buttons included, is disabled whatever the reason.
        content.setDisable(disabled);
    }

    @Override
    public void disableAll() {
        content.setDisable(true);
    }

    /**
     * One line summing up the points of each channel's pattern.
     */
    public final class PatternDisplay {
        private final Label label = new Label();

        private PatternDisplay() {
            label.getStyleClass().add("tab-text");
        }

        public void updateDisplay() {
            StringBuilder text = new StringBuilder();
            patternTables.forEach((channel, table) -> {
                // Three spaces separate channels: "A: 3 points   B: 0 points".
                if (!text.isEmpty())
                    text.append("   ");
                text.append(channel).append(": ").append(table.getTable().getItems().size()).append(" points");
            });
            // Empty text here means there are no channels, not that the channels have zero points.
            label.setText(text.isEmpty() ? "No pattern channels" : text.toString());
        }
    }
}
