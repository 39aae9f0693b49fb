/*
 * Shows a non-modal, resizable window with two tabbed tables of QPS and QIS log entries, fed by a
 * LogFileMonitor that polls every 750 ms and calls back through updateLogEntries. One shared
 * instance is built lazily by getInstance, and the constructor must build the controls, then
 * attach listeners, then create the monitor. Showing the window clears the tables, records a start
 * time and each file's session start line in the monitor, then starts it. Hiding or closing stops
 * it. The chosen log level is applied locally, saved in AppProperties and sent to the QIS server
 * as a "$loglevel" command.
 */
package application.logging;

import IO.QISIOServer;

import command.CmdStruct;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMainData;
import application.qpsMainLaunch;

import com.quarch.jfxutils.JavaFXUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

public class LogViewerDialog {

    private final static Logger LOGGER = LoggerFactory.getLogger(LogViewerDialog.class);

    /**
     * Shared instance, created on the first getInstance call; showWindow always goes through it.
     */
    private static LogViewerDialog INSTANCE = null;

    /**
     * The monitor reads both log files from the session start lines that reset writes into its
     * fields, and passes new lines back through updateLogEntries.
     */
    protected LogFileMonitor logFileMonitor;

    private Button resetButton;
    private ChoiceBox<String> loggingLevelCB;
    private Button columnSelectionButton;
    protected CheckBox autoScrollCheckBox;
    protected Label  errorsWarningsCounterLabel;
    private TabPane tablesTabPane;
    private LogEntriesTable qpsTable;
    private LogEntriesTable qisTable;
    private Button btnClose;

    protected Stage stage;

    /**
     * Synchronized so that concurrent first calls cannot each build a window and a monitor.
     */
    public static synchronized LogViewerDialog getInstance() {
        if (INSTANCE == null)
            INSTANCE = new LogViewerDialog();
        return INSTANCE;
    }

    /**
     * Order matters: addListeners dereferences controls that buildUI creates, and the monitor is
     * created last, once the tables it feeds exist.
     */
    public LogViewerDialog() {
        buildUI();
        addListeners();
        initialise();
    }

    private void buildUI() {
        double prefW = 700;
        double prefH = 800;

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);
        // Binding makes the VBox follow the window size, because the AnchorPane has no anchors set
        // on it.
        vbox.prefWidthProperty().bind(anchorPane.widthProperty());
        vbox.prefHeightProperty().bind(anchorPane.heightProperty());

        tablesTabPane = new TabPane();
        tablesTabPane.setPrefHeight(700);

        HBox controlsHBox = controlsHBox();
        controlsHBox.setPrefWidth(prefW);
        controlsHBox.setPrefHeight(30);

        qpsTable = new LogEntriesTable(this, LogEntriesType.QPS_LOG_ENTRIES);
        qisTable = new LogEntriesTable(this, LogEntriesType.QIS_LOG_ENTRIES);

        // The tab texts also decide which table selectedTable returns, so renaming a tab changes
        // where column selection applies.
        Tab qpsTableTab = new Tab("QPS", qpsTable.getTable());
        Tab qisTableTab = new Tab("QIS", qisTable.getTable());
        tablesTabPane.getTabs().add(qpsTableTab);
        tablesTabPane.getTabs().add(qisTableTab);

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW);
        buttonBar.setPrefHeight(30);
        buttonBar.setPadding(new Insets(10, 10, 10, 10));

        btnClose = new Button("Close");
        buttonBar.getButtons().addAll(btnClose);

        vbox.getChildren().add(controlsHBox);
        vbox.getChildren().add(tablesTabPane);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("Real-Time Logger");
        // requireNonNull makes a missing icon resource fail at construction rather than later
        // inside Image.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass()
                .getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.initModality(Modality.NONE);
        stage.setResizable(true);

        // The window's close button goes through hide, so the monitor is stopped just as with the
        // Close button.
        stage.setOnCloseRequest(windowEvent -> hide());

    }

    private HBox controlsHBox() {
        HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(5);

        resetButton = new Button("Reset");
        hbox.getChildren().add(resetButton);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        loggingLevelCB = new ChoiceBox<>();
        // Sorting log4j levels in reverse natural order lists them from the most verbose (ALL)
        // down to OFF.
        Arrays.stream(Level.values())
                .sorted(Comparator.reverseOrder())
                .map(Level::name)
                .forEach(s -> loggingLevelCB.getItems().add(s));

        Level level = AppProperties.getInstance().getLogLevel();
        // The value is set before addListeners runs, so this initial selection does not trigger
        // the level-change handler.
        loggingLevelCB.setValue(level.name());

        hbox.getChildren().add(new Label("Log Level: "));
        hbox.getChildren().add(loggingLevelCB);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        // The saved level is sent to the QIS server while the UI is built, so qpsMainData.getQisIO
        // must already be available when the dialog is first created.
        String command = "$loglevel " + level;
        CmdStruct cmd = new CmdStruct(command);
        QISIOServer qisServer = qpsMainData.getQisIO();
        qisServer.executeCommand(cmd);

        columnSelectionButton = new Button("Columns");
        hbox.getChildren().add(new Label("Selected Columns: "));
        hbox.getChildren().add(columnSelectionButton);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        autoScrollCheckBox = new CheckBox("Auto-Scroll");
        autoScrollCheckBox.setSelected(false);

        hbox.getChildren().add(autoScrollCheckBox);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        errorsWarningsCounterLabel = new Label("Errors/Warnings: 0");
        hbox.getChildren().add(errorsWarningsCounterLabel);

        return hbox;
    }

    private void addListeners() {
        resetButton.setOnAction(event -> reset());
        loggingLevelCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The lookup by name finds a level, because every item in the choice box is a Level
            // name.
            Level level = Level.getLevel(newValue);
            qpsMainLaunch.setCustomLogLevel(level);
            AppProperties.getInstance().setLogLevel(level);

            String command = "$loglevel " + level;
            CmdStruct cmd = new CmdStruct(command);
            QISIOServer qisServer = qpsMainData.getQisIO();
            qisServer.executeCommand(cmd);
        });
        btnClose.setOnAction(event -> hide());
        columnSelectionButton.setOnAction(event -> columnSelection());
    }

    private void initialise() {
        // Integer arithmetic is exact here: 1000 / 100 = 10, then 10 * 75 = 750.
        long interval_mS = 1000 / 100 * 75; // 750 ms
        logFileMonitor = new LogFileMonitor(this, interval_mS);
    }

    /**
     * Both files use one timestamp. sessionStartLineNumber turns it into the line where the
     * current session starts in each file, so after a reset the monitor shows only entries from
     * that point on, and the counter label starts again at zero.
     */
    private void reset() {
        qpsTable.clear();
        qisTable.clear();
        long showTime_mS = System.currentTimeMillis();

        File qpsLogFile = logFileMonitor.pathToQPSLogFile;
        LogFileHandler qpsLogFileHandler = new LogFileHandler(qpsLogFile);
        long qpsSessionStartLineNumber = qpsLogFileHandler.sessionStartLineNumber(showTime_mS);
        logFileMonitor.showTime_mS = showTime_mS;
        logFileMonitor.qpsSessionStartLineNumber = qpsSessionStartLineNumber;

        File qisLogFile = logFileMonitor.pathToQISLogFile;
        LogFileHandler qisLogFileHandler = new LogFileHandler(qisLogFile);
        long qisSessionStartLineNumber = qisLogFileHandler.sessionStartLineNumber(showTime_mS);
        logFileMonitor.showTime_mS = showTime_mS;
        logFileMonitor.qisSessionStartLineNumber = qisSessionStartLineNumber;

        errorsWarningsCounterLabel.setText("Errors/Warnings: 0");
    }

    /**
     * Any type other than QPS_LOG_ENTRIES goes to the QIS table.
     */
    public void updateLogEntries(List<String> sessionLines, LogEntriesType logEntriesType) {
        if (logEntriesType == LogEntriesType.QPS_LOG_ENTRIES) {
            qpsTable.updateLogEntries(sessionLines, logEntriesType);
        } else {
            qisTable.updateLogEntries(sessionLines, logEntriesType);
        }
    }

    /**
     * If stopping the monitor fails, the unchecked exception skips stage.hide, so the window stays
     * open.
     */
    private void hide() {
        try {
            logFileMonitor.stop();
        }
        catch (Exception exception) {
            throw new RuntimeException(exception);
        }

        stage.hide();
    }

    /**
     * reset must run before start so that the monitor begins from fresh session start lines. If
     * start throws, the stage is not shown.
     */
    private void show() {
        reset();

        try {
            logFileMonitor.start();
        }
        catch (Exception exception) {
            throw new RuntimeException(exception);
        }

        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }

    public static void showWindow() {
        LogViewerDialog.getInstance().show();
    }

    /**
     * The popover edits the columns of the table in the visible tab and is anchored to the Columns
     * button.
     */
    private void columnSelection() {
        LogEntriesTable selectedTable = selectedTable();
        ColumnSelectionPopOver columnSelectionPopOver = new ColumnSelectionPopOver(selectedTable);
        columnSelectionPopOver.show(columnSelectionButton);
    }

    /**
     * Only a tab titled "QPS" (case-insensitive) maps to the QPS table; any other tab maps to the
     * QIS table.
     */
    private LogEntriesTable selectedTable() {
        Tab selectedTab = tablesTabPane.getSelectionModel().getSelectedItem();
        String selectedTabText = selectedTab.getText();
        LogEntriesTable selectedTable;
        if (selectedTabText.equalsIgnoreCase("QPS")) {
            selectedTable = qpsTable;
        } else {
            selectedTable = qisTable;
        }
        return selectedTable;
    }

}
