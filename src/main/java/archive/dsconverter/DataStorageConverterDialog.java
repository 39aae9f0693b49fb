/*
 * Shows a window where the user picks a destination directory, by default <name>_converted beside
 * the source, and starts a conversion. convert rejects an empty or existing destination and
 * disables its button. It then runs the converter on a background thread while a separate progress
 * task updates the bar. The result comes back on the FX thread in converted, which re-enables the
 * button and then reports the error, opens the new recording in the main application, or tells
 * where it was written.
 */
package archive.dsconverter;

import application.QPSFile;

import com.quarch.jfxutils.JavaFXUtilities;

import dataSource.DataStorage;

import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import archive.Archive;

/**
 * Converts one recording into a new directory in the current data storage version, leaving the original
 * as it is. When the conversion came from opening the recording, the converted copy is opened.
 */
public class DataStorageConverterDialog {
    private final String srcRecDir;
    private final Stage owner;
    /**
     * True when the dialog runs inside the main application, where a successful conversion opens
     * the converted recording instead of reporting its path.
     */
    private final boolean mainApplication;
    private Stage stage;
    private TextField tfDstDir;
    private ProgressBar progressBar;
    private Button btnConvert;

    public DataStorageConverterDialog(String srcRecDir, Stage owner, boolean mainApplication) {
        this.srcRecDir = srcRecDir;
        this.owner = owner;
        this.mainApplication = mainApplication;
    }

    public void show() {
        File srcDir = new File(srcRecDir);
        tfDstDir = new TextField(new File(srcDir.getParentFile(), srcDir.getName() + "_converted").getAbsolutePath());
        tfDstDir.setPrefWidth(400);
        Button btnBrowse = new Button("...");
        btnBrowse.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setInitialDirectory(srcDir.getParentFile());
            File dir = chooser.showDialog(stage);
            if (dir != null)
                tfDstDir.setText(new File(dir, srcDir.getName()).getAbsolutePath());
        });
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(400);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label("Recording"), new Label(srcRecDir));
        grid.addRow(1, new Label("Converted recording"), tfDstDir, btnBrowse);
        grid.addRow(2, new Label("Progress"), progressBar);

        btnConvert = new Button("Convert");
        btnConvert.setOnAction(event -> convert());
        Button btnClose = new Button("Close");
        btnClose.setOnAction(event -> stage.close());
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(btnConvert, btnClose);

        VBox vbox = new VBox(10, grid, buttonBar);
        vbox.setPadding(new Insets(10));
        stage = new Stage();
        stage.setTitle("Recording Converter");
        if (owner != null)
            stage.initOwner(owner);
        stage.setScene(new Scene(vbox));
        stage.show();
    }

    private void convert() {
        String dstRecDir = tfDstDir.getText().trim();
        // Refusing an existing directory keeps the conversion from mixing its output with other
        // files.
        if (dstRecDir.isEmpty() || new File(dstRecDir).exists()) {
            showAlert(Alert.AlertType.ERROR, "Choose a converted recording directory that does not exist yet.");
            return;
        }
        // Stays disabled until converted runs, so a second conversion cannot start while one is in
        // progress.
        btnConvert.setDisable(true);
        // The source version is read from the recording's .qps file; the target is the version the
        // running data storage uses.
        double srcVersion = QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(QPSFile.qpsFile(srcRecDir)));
        double dstVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
        SingleRecProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        DataStorageConverter converter = new DataStorageConverter(srcRecDir, dstRecDir, srcVersion, dstVersion, true, null, progressTask);
        // The progress task runs on its own thread and is told to finish by setComplete once
        // convert returns, whether or not it succeeded.
        new Thread(progressTask).start();
        Thread thread = new Thread(() -> {
            boolean ok = converter.convert();
            progressTask.setComplete();
            // UI changes must happen on the FX thread, so the result is handed back there.
            JavaFXUtilities.runOnFxThread(() -> converted(ok, converter.getErrorMsg(), dstRecDir));
        });
        thread.setName("DataStorageConverter");
        thread.start();
    }

    private void converted(boolean ok, String errorMsg, String dstRecDir) {
        btnConvert.setDisable(false);
        if (!ok) {
            showAlert(Alert.AlertType.ERROR, "The conversion failed: " + errorMsg);
            return;
        }
        progressBar.setProgress(1.0);
        stage.close();
        if (mainApplication)
            Archive.openRecording(dstRecDir, null);
        else
            showAlert(Alert.AlertType.INFORMATION, "The converted recording is in " + dstRecDir);
    }

    private void showAlert(Alert.AlertType type, String text) {
        Alert alert = new Alert(type, text);
        alert.setHeaderText("Recording Converter");
        // Alerts attach to the dialog while it is open and to the owner once it has closed, as
        // after a successful conversion.
        alert.initOwner(stage.isShowing() ? stage : owner);
        alert.showAndWait();
    }
}
