/*
 * Backs the Logging preferences page: the active log level, an optional log-viewer directory, and
 * a button that opens the log folder. A new level is applied at once to the running logger and
 * stored in AppProperties. The log-viewer row is added only in dev-tools mode. Its browse button
 * accepts a directory only if it holds the viewer jar and can be read and written, and then
 * records it in the log-viewer settings object. onShow records the level and directory for
 * onCancel, and onClose checks the text field's path before copying the settings object's path
 * into the stored log-viewer directory.
 */
package appPreferences;

import application.Globals;
import application.qpsMainLaunch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import utils.DebugUtil;
import utils.FileUtils;
import utils.Utilities;
import utils.javafx.LabelInCircle;
import utils.javafx.QTooltip;

public class LoggingPrefs extends PreferencePane {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingPrefs.class);

    private final ChoiceBox<String> cbLoggingLevel = new ChoiceBox<>();
    private final TextField tfLogViewer = new TextField();
    private final Button btnLogViewer = new Button("...");

    private final Button openLogFileDir = new Button("Open");

    private final HBox hBoxLogViewer = new HBox();

    /**
     * Values recorded by onShow, which onCancel restores.
     */
    private Level loggingLevel;
    private String logViewerDir;

    public LoggingPrefs() {
        super("Logging");

        // Log4j levels compare by their integer weight, so reverse order lists the most verbose
        // first: ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF, plus any custom levels that
        // have been registered.
        Arrays.stream(Level.values())
                .sorted(Comparator.reverseOrder())
                .map(Level::name)
                .forEach(s -> cbLoggingLevel.getItems().add(s));

        // Initialize components
        cbLoggingLevel.getSelectionModel().select(Level.INFO.name());
        // INFO is selected before addListeners runs, so this first selection does not change the
        // logger or the stored properties.
        addComponentRow("Logging Level", cbLoggingLevel);

        // Log Viewer textfield
        if (DebugUtil.isShowDevTools()) {
            // The text field and browse button are added only when dev tools are shown. The
            // tooltip icon and link are still appended to this box either way.
            hBoxLogViewer.setSpacing(10);
            tfLogViewer.setPrefWidth(289.0);
            hBoxLogViewer.getChildren().addAll(tfLogViewer, btnLogViewer);
            hBoxLogViewer.setAlignment(Pos.CENTER);
            addComponentRow("Log Viewer", hBoxLogViewer);
        }

        addComponentRow("Log Directory", openLogFileDir);

        // Add listeners
        addListeners();

        // Set tooltips
        addToolTips();
    }

    private void addListeners() {
        // Save the selected value to AppProperties
        AppProperties appProperties = AppProperties.getInstance();
        // Each selection is converted back to a Level by name, then applied to the running logger
        // and saved.
        cbLoggingLevel.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            Level level = Level.getLevel(newValue);
            qpsMainLaunch.setCustomLogLevel(level);
            appProperties.setLogLevel(level);
        });


        // If the text field holds a path, it must be an existing directory to become the chooser's
        // start. Otherwise an error is shown and no chooser opens. If the field is empty, the
        // stored viewer path is used, or a default folder under the user's home, and it is created
        // if missing.
        btnLogViewer.setOnAction(event -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Specify Log Viewer Directory");

   /*
            For handling the tfLogViewer checking first
            Use the specified directory as the initial directory if valid
    */
            String tfFile = tfLogViewer.getText();
            tfFile = tfFile.trim();

            if (!tfFile.isEmpty()) {
                File dir = new File(tfFile);

                /*
                    Check if the file path is a valid directory
                 */
                if (dir.isDirectory() && dir.exists()) {
                    dirChooser.setInitialDirectory(dir);
                } else {
                    /*
                        Show error dialog if the directory does not exist or is not a directory
                     */
                    showErrorAlert("The specified directory is invalid.");
                    return; // Exit if validation fails
                }
            } else {
                /*
                 Determine the initial directory when tfLogViewer is not handled
                 Retrieve the stored logviewer file path from the properties file
                 */
                String logViewerDir = appProperties.getApplicationLOGViewerFilesPath();

                /*
                    If logviewerDir is null, use a default directory under the user's home
                 */
                if (logViewerDir == null) {

                    String userHome = System.getProperty("user.home");

                    /* Default path for log viewer files */
                    logViewerDir = Paths.get(userHome, "AppData", "Log viewer").toString();
                }

                /*
                    Validate if the directory exists; if not, create it
                 */
                File loggingDirFile = new File(logViewerDir);

                if (!loggingDirFile.exists()) {
                    try {
                        // mkdirs returns false when it cannot create the directory; the handler
                        // then logs the error and stops without opening a chooser.
                        boolean makeOK = loggingDirFile.mkdirs();
                        if (!makeOK) {
                            LOGGER.error("Error creating the log directory and necessary parent directories");
                            return; // Cannot use the directory, exit
                        }
                    } catch (SecurityException exception) {
                        LOGGER.error("Error creating the log directory and necessary parent directories", exception);
                        return; // Cannot use the directory, exit
                    }
                }

                // Set the validated directory as the initial directory
                dirChooser.setInitialDirectory(new File(logViewerDir));
            }

            // Show the directory chooser
            File selectedDir = dirChooser.showDialog(Globals.primaryStage);
            // The chooser returns null when the user cancels, which leaves both the text field and
            // the settings unchanged.
            if (selectedDir != null) {

                // The text field shows the chosen directory even if the checks below reject it.
                // Only the jar check and the permission check decide whether the log-viewer
                // settings are updated.
                tfLogViewer.setText(selectedDir.toString());

                // Validate if olv-exec.jar exists in the selected directory
                String logDir = selectedDir.toString();
                File logDirFile = new File(logDir);

                // Check for the existence of olv-exec.jar
                File jarFile = new File(logDirFile, "olv-exec.jar");
                // The jar is checked first. For example, a directory without the jar shows the jar
                // error even when it is writable.
                if (!jarFile.exists()) {
                    showErrorAlert("The log viewer olv-exec.jar not found in the specified directory.");
                } else if (logDirFile.exists() && logDirFile.canRead() && logDirFile.canWrite()) {
                    appProperties.getQpsLogviewer().setLogviewerFilePath(logDir);
                } else {
                    showErrorAlert("The specified log viewer directory is not readable/writable.");
                }
            }
        });

        // Action to open the log file directory in File Explorer
        openLogFileDir.setOnAction(event -> {
            FileUtils.openLogDirectoryInExplorer();
        });


    }
    /**
     * The alert is owned by the main stage only while that stage is showing. show() does not
     * block, so the caller continues straight after the alert opens.
     */
    private void showErrorAlert(String userMessage) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        Stage stage = Globals.primaryStage;
        boolean isShowing = stage.isShowing();

        if (isShowing) {
            alert.initOwner(Globals.primaryStage);
        }

        alert.setTitle("Log Viewer Directory Error");
        alert.setHeaderText("Log Viewer directory");
        alert.setContentText(userMessage);
        alert.show();
    }

    private void addToolTips() {
        cbLoggingLevel.setTooltip(new QTooltip("Logging level"));
        btnLogViewer.setTooltip(new QTooltip("Select the log viewer file directory"));

        // Adds the requirements icon and the download link after the text field and button.
        hBoxLogViewer.getChildren().addAll(labelInCircleTooltipText(), logViewerLink());
    }

    /**
     * Joins three requirement lines, each ending in a newline, into the text of a LabelInCircle
     * and returns its node.
     */
    private Node labelInCircleTooltipText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Requirements: OtrosLogViewer");
        sb.append("\n");
        sb.append("Can be installed here: https://github.com/otros-systems/otroslogviewer/releases/tag/v1.4.18");
        sb.append("\n");
        sb.append("Please refer to formal QPS Documentation for further details");
        sb.append("\n");

        String tooltipText = sb.toString();
        LabelInCircle labelInCircle = new LabelInCircle(tooltipText);
        return labelInCircle.createNode();
    }

    private Hyperlink logViewerLink() {
        Hyperlink logViewerLink = new Hyperlink();
        logViewerLink.setOnAction(event -> Utilities.startBrowser("https://github.com/otros-systems/otroslogviewer/releases/tag/v1.4.18"));

        // requireNonNull makes a missing icon resource fail with an exception when the link is
        // built, rather than passing null to ImageView.
        ImageView imageView = new ImageView(Objects.requireNonNull(getClass().getResource("/application/icons/ic_out_arrow.png")).toExternalForm());
        imageView.setFitWidth(18);
        imageView.setPreserveRatio(true);
        logViewerLink.setGraphic(imageView);

        return logViewerLink;
    }

    @Override
    public void onShow() {

        AppProperties appProperties = AppProperties.getInstance();

        Level level = appProperties.getLogLevel();
        // Setting the value fires the level listener, so the saved level is applied to the logger
        // again.
        cbLoggingLevel.setValue(level.name()); //pre-select the saved preference
        loggingLevel = level;
        logViewerDir = appProperties.getLogViewerDirectory();

        // Falls back when no directory is stored or the stored one no longer exists, using the
        // same defaults as the browse handler. If the fallback folder cannot be created, the
        // method returns before the text field is updated.
        if (logViewerDir == null || !new File(logViewerDir).exists()) {

            String logDir = appProperties.getApplicationLOGViewerFilesPath();
            if (logDir == null) {
                logDir = Paths.get(System.getProperty("user.home"), "AppData", "Log viewer").toString();
            }
            File logDirFile = new File(logDir);
            if( !logDirFile.exists() ) {
                try {
                    boolean makeOK = logDirFile.mkdirs();
                    if (!makeOK) {
                        LOGGER.error("Error creating the log directory and necessary parent directories");
                        return; // Cannot use the stored directory, exit
                    }
                } catch (SecurityException exception) {
                    LOGGER.error("Error creating the log directory and necessary parent directories", exception);
                    return; // Cannot use the stored directory, exit
                }
            }
        logViewerDir = logDir;

    }
        tfLogViewer.setText(logViewerDir);
    }

    @Override
    public void onCancel() {
        AppProperties.getInstance().setLogLevel(loggingLevel);
        Level level =  Level.getLevel(cbLoggingLevel.getValue());
        qpsMainLaunch.setCustomLogLevel(level);
        // Resetting the choice box fires the level listener, which applies the recorded level to
        // both the logger and AppProperties.
        cbLoggingLevel.setValue(loggingLevel.name()); // Revert to the original value
        AppProperties.getInstance().setLogViewerDirectory(logViewerDir);
        // Restored in both places because onClose copies from the log-viewer settings object into
        // the stored directory.
        AppProperties.getInstance().getQpsLogviewer().setLogviewerFilePath(logViewerDir);
        tfLogViewer.setText(logViewerDir); // Revert to the original logViewerDir
    }

    @Override
    public boolean onClose() {

        // On failure errorMsg holds the reason and false is returned. On success the saved
        // directory comes from the log-viewer settings, which only a browse that found the jar
        // updates, not from the text field.
        boolean ok = verifyFilePaths();

        if (!ok) {
            return false;
        }

        // Save the new log viewer directory
        AppProperties.getInstance().setLogViewerDirectory(AppProperties.getInstance().getQpsLogviewer().getLogviewerFilePath());
        return true;
    }

    @Override
    public void onDefault() {
    }

    /**
     * The local logViewerDir hides the field of the same name. An empty field fails the first
     * check because new File("") does not exist. The checks do not test that the path is a
     * directory or that it holds the jar.
     */
    private boolean verifyFilePaths() {

        // Check the selected directory for the logging Viewer
        String logViewerDir = tfLogViewer.getText().trim();

        // Ensure logViewerDir exists
        File file = new File(logViewerDir);

        if (!file.exists()) {
            errorMsg = "The logging viewer directory does not exist";
            return false;
        }

        Path path = Paths.get(logViewerDir);
        boolean isReadable = Files.isReadable(path);

        if (!isReadable) {
            errorMsg = "The logging viewer directory is not readable";
            return false;
        }

        boolean isWritable = Files.isWritable(path);

        if (!isWritable) {
            errorMsg = "The logging viewer directory is not writable";
            return false;
        }

        return true;
    }
}
