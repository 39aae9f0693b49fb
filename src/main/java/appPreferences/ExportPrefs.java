package appPreferences;

import application.Globals;

import com.quarch.qc.utils.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import utils.javafx.LabelInCircle;

/**
 * Preference pane for the default CSV directory and the snapshot image format. Edits reach
 * AppProperties at once through the listener and the browse handler. onCancel puts back the values
 * cached in onShow.
 */
public class ExportPrefs extends PreferencePane {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportPrefs.class);
    private final ChoiceBox<String> cbImageFormat = new ChoiceBox<>();
    private final TextField tfDefaultCSVDirectory = new TextField();
    private final Button btnDefaultCSVDirectoryBrowse = new Button("...");
    private final AppProperties appProperties = AppProperties.getInstance();
    private String originalDefaultCSVDir;
    private String originalImageFormatStr;

    public ExportPrefs() {

        super("Export");

        addTitleRow("Recording Profile", false);

        // Row for "Default CSV Directory"
        tfDefaultCSVDirectory.setPrefWidth(289.0);

        // Action for Browse button
        btnDefaultCSVDirectoryBrowse.setOnAction(event -> handleBrowseForDirectory());

        // Container for the directory row
        HBox csvDirContainer = new HBox(10, tfDefaultCSVDirectory, btnDefaultCSVDirectoryBrowse, createTooltipLabel());
        csvDirContainer.setAlignment(Pos.CENTER);

        // Add label and directory row to the preference pane
        addComponentRow("Default CSV Directory", csvDirContainer);

        addTitleRow("Save Snapshot", true);

        // Every non-null selection is written straight to the properties, so the choice is live
        // before the pane closes. A null selection, which can arrive while the item list is being
        // replaced, is ignored so it does not overwrite the stored format.
        cbImageFormat.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                appProperties.setImageFormatStr(newValue);
            }
        });

        cbImageFormat.setTooltip(new Tooltip("Select the preferred file format for image snapshots."));
        addComponentRow("Preferred File Format", cbImageFormat);
    }

    private Node createTooltipLabel() {
        String tooltipText = "If a path is not specified, the stream's default folder will be used.";
        LabelInCircle labelInCircle = new LabelInCircle(tooltipText);
        return labelInCircle.createNode();
    }

    /**
     * Opens a chooser for the CSV directory. A null or empty stored path starts the chooser in the
     * user's home directory. A stored path that no longer exists is created first so the chooser
     * can open there. If creation fails, the error is logged and no chooser is shown.
     */
    private void handleBrowseForDirectory() {
        // Retrieve the current path from properties
        String currentPath = appProperties.getDefaultCSVDirectory();

        /*
         * If no path is stored, default to the user's home directory.
         */
        if (currentPath == null || currentPath.isEmpty()) {
            currentPath = System.getProperty("user.home");
        }

        File initialDir = new File(currentPath);

        /*
         * If the currentPath directory does not exist, create it.
         */
        if (!initialDir.exists()) {
            try {
                Files.createDirectories(initialDir.toPath());
            } catch (IOException | SecurityException e) {
                LOGGER.error("Unable to create directory [" + initialDir.getAbsolutePath() + "].", e);
                return;
            }
        }

        // Create and configure the DirectoryChooser
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(initialDir);
        directoryChooser.setTitle("Select Default CSV Directory");

        // Show the dialog and capture the selected directory
        File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);

        // Null means the dialog was dismissed, and nothing changes. A directory without write
        // permission is rejected with an alert, and both the property and the text field keep
        // their previous values.
        if (selectedDirectory != null) {
            // Check if the application has write permissions for the selected directory
            if (selectedDirectory.canWrite()) {
                // Obtain the absolute path of the selected directory
                String absolutePath = selectedDirectory.getAbsolutePath();

                // Update AppProperties with the selected directory's absolute path
                appProperties.setDefaultCSVDirectory(absolutePath);

                // Update the TextField to reflect the new directory path
                tfDefaultCSVDirectory.setText(absolutePath);
            } else {
                // Inform the user about insufficient permissions
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText("Cannot Write to Selected Directory");
                alert.setContentText("The application does not have the necessary permissions to write to [" +
                        selectedDirectory.getAbsolutePath() + "].");
                alert.showAndWait();
            }
        }
    }

    /**
     * The cached values are what onCancel restores. A null stored directory is shown as an empty
     * field.
     */
    @Override
    public void onShow() {
        // Cache original values in case of cancellation
        originalDefaultCSVDir = appProperties.getDefaultCSVDirectory();
        originalImageFormatStr = appProperties.getImageFormatStr();

        // Update the UI components with the current preferences
        tfDefaultCSVDirectory.setText(originalDefaultCSVDir == null ? "" : originalDefaultCSVDir);
        updateImageFormatOptions(originalImageFormatStr);
    }

    @Override
    public void onCancel() {
        // Restore original settings from AppProperties
        appProperties.setDefaultCSVDirectory(originalDefaultCSVDir);
        appProperties.setImageFormatStr(originalImageFormatStr);
    }

    /**
     * Validates the text field rather than the stored property, because the path can be typed by
     * hand. An empty or blank field is stored as an empty string, meaning the stream's default
     * folder is used. Any other path must exist, be a directory, and be readable and writable.
     * Each failing check sets errorMsg and returns false without storing anything.
     */
    @Override
    public boolean onClose() {

        String dirPathStr = tfDefaultCSVDirectory.getText().trim();

        // We will allow for the path string to be empty
        if (dirPathStr.isEmpty()) {
            appProperties.setDefaultCSVDirectory("");
            return true;
        }

        // Path.of drops a trailing separator, so "/data/csv/" is stored and shown as "/data/csv".
        Path dirPath = Path.of(dirPathStr);

        // Check if the directory exists
        if (Files.notExists(dirPath)) {
            errorMsg = "The specified default CSV directory does not exist.";
            return false;
        }

        // Ensure it's a directory
        if (!Files.isDirectory(dirPath)) {
            errorMsg = "The specified path is a file, not a directory.";
            return false;
        }

        // Check if the application has read and write permissions
        if (!Files.isReadable(dirPath)) {
            errorMsg = "The default CSV directory is not readable.";
            return false;
        }
        if (!Files.isWritable(dirPath)) {
            errorMsg = "The default CSV directory is not writable.";
            return false;
        }

        // Path string as parsed by Path.of
        String normalizedPath = dirPath.toString();

        // Store the path in properties
        appProperties.setDefaultCSVDirectory(normalizedPath);

        //Update the text field to reflect the path
        tfDefaultCSVDirectory.setText(normalizedPath);

        return true;
    }

    @Override
    public void onDefault() {
    }

    /**
     * Rebuilds the format list on each call. Setting the value fires the selection listener, which
     * writes the same format back to the properties.
     */
    public void updateImageFormatOptions(String selectedFormat) {
        // Populate the format options
        ObservableList<String> imageFormats = FXCollections.observableList(ImageFormat.getAllAsStringList());
        cbImageFormat.setItems(imageFormats);

        // Preselect the saved preference
        cbImageFormat.setValue(selectedFormat);
    }
}
