/*
 * Lets the user pick a source folder and a destination folder, then converts each recording
 * subfolder of the source whose stored data storage version is below the version the application
 * currently writes. The conversions run one at a time on a background thread. Each one gets its
 * own progress task that drives the one shared progress bar, and each outcome is appended to the
 * log on the FX thread.
 */
package archive.dsconverter.batchconverter;

import application.QPSFile;

import com.quarch.jfxutils.JavaFXUtilities;

import dataSource.DataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import application.Globals;

import archive.dsconverter.DataStorageConverter;
import archive.dsconverter.SingleRecProgressBarTask;

/**
 * Tools > Recordings Converter: converts every recording of a folder whose data storage version is older
 * than the current one into a destination folder, one after another, listing the outcome of each.
 */
public class BatchDataStorageConverterDialog {
    private Stage stage;
    private TextField tfSrcDir;
    private TextField tfDstDir;
    private ProgressBar progressBar;
    private TextArea taLog;
    private Button btnConvert;

    public void show() {
        tfSrcDir = new TextField();
        tfSrcDir.setPrefWidth(400);
        tfDstDir = new TextField();
        tfDstDir.setPrefWidth(400);
        Button btnSrc = new Button("...");
        btnSrc.setOnAction(event -> chooseDir(tfSrcDir));
        Button btnDst = new Button("...");
        btnDst.setOnAction(event -> chooseDir(tfDstDir));
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(400);
        taLog = new TextArea();
        taLog.setEditable(false);
        taLog.setPrefRowCount(8);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label("Recordings folder"), tfSrcDir, btnSrc);
        grid.addRow(1, new Label("Destination folder"), tfDstDir, btnDst);
        grid.addRow(2, new Label("Progress"), progressBar);

        btnConvert = new Button("Convert");
        btnConvert.setOnAction(event -> convertAll());
        Button btnClose = new Button("Close");
        btnClose.setOnAction(event -> stage.close());
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(btnConvert, btnClose);

        VBox vbox = new VBox(10, grid, taLog, buttonBar);
        vbox.setPadding(new Insets(10));
        stage = new Stage();
        stage.setTitle("Recordings Converter");
        // Owning the window by the main stage keeps it above the main window; without a main stage
        // it opens unowned.
        if (Globals.primaryStage != null)
            stage.initOwner(Globals.primaryStage);
        stage.setScene(new Scene(vbox));
        stage.show();
    }

    private void chooseDir(TextField textField) {
        DirectoryChooser chooser = new DirectoryChooser();
        File dir = chooser.showDialog(stage);
        if (dir != null)
            textField.setText(dir.getAbsolutePath());
    }

    /**
     * The recordings (folders with one .qps file) directly inside srcDir that are older than dstVersion.
     */
    public static List<File> recordingsToConvert(File srcDir, double dstVersion) {
        List<File> recordings = new ArrayList<>();
        File[] dirs = srcDir.listFiles(File::isDirectory);
        // listFiles returns null when srcDir is not a directory or cannot be read; that case
        // yields an empty list rather than an exception.
        if (dirs == null)
            return recordings;
        // listFiles gives no order, so sorting makes the batch convert and log recordings in name
        // order.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File qpsFile = QPSFile.qpsFile(dir.getAbsolutePath());
            // Subfolders without a .qps file (null) are skipped; with dstVersion 2.0 a recording
            // at 1.0 is kept and one already at 2.0 is not.
            if (qpsFile != null && QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(qpsFile)) < dstVersion)
                recordings.add(dir);
        }
        return recordings;
    }

    private void convertAll() {
        File srcDir = new File(tfSrcDir.getText().trim());
        File dstDir = new File(tfDstDir.getText().trim());
        // Both fields are trimmed. The source must already exist as a folder, while the
        // destination only needs a non-empty name because the worker creates it. The destination
        // may not be the same path as the source.
        if (!srcDir.isDirectory() || tfDstDir.getText().trim().isEmpty() || srcDir.equals(dstDir)) {
            taLog.appendText("Choose an existing recordings folder and a different destination folder\n");
            return;
        }
        // The target version is the one the current data storage format declares, so only older
        // recordings are picked up.
        double dstVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
        List<File> recordings = recordingsToConvert(srcDir, dstVersion);
        if (recordings.isEmpty()) {
            taLog.appendText("No recordings older than version " + dstVersion + " in " + srcDir + "\n");
            return;
        }
        // Disabling Convert keeps a second batch from starting on another thread while this one
        // runs; the worker re-enables it at the end.
        btnConvert.setDisable(true);
        Thread thread = new Thread(() -> {
            dstDir.mkdirs();
            for (int i = 0; i < recordings.size(); i++) {
                File recording = recordings.get(i);
                File dstRecDir = new File(dstDir, recording.getName());
                String result;
                // An existing destination subfolder is never overwritten: the recording is logged
                // as skipped and the batch moves on.
                if (dstRecDir.exists()) {
                    result = "Skipped " + recording.getName() + ": " + dstRecDir + " already exists";
                } else {
                    double srcVersion = QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(QPSFile.qpsFile(recording.getAbsolutePath())));
                    SingleRecProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
                    DataStorageConverter converter = new DataStorageConverter(recording.getAbsolutePath(), dstRecDir.getAbsolutePath(),
                            srcVersion, dstVersion, true, null, progressTask);
                    // The progress task polls its counts every 100 ms on its own thread.
                    // setComplete, called once convert returns, ends that loop, which then pushes
                    // one last update to the bar.
                    new Thread(progressTask).start();
                    boolean ok = converter.convert();
                    progressTask.setComplete();
                    result = (ok ? "Converted " : "Failed ") + recording.getName() + (ok ? "" : ": " + converter.getErrorMsg());
                }
                // Each log line carries its place in the batch; for example, the third of ten
                // recordings ends with " (3/10)".
                String line = result + " (" + (i + 1) + "/" + recordings.size() + ")\n";
                // The line is built on the worker thread and appended on the FX thread, since the
                // TextArea may only be changed there.
                JavaFXUtilities.runOnFxThread(() -> taLog.appendText(line));
            }
            JavaFXUtilities.runOnFxThread(() -> btnConvert.setDisable(false));
        });
        thread.setName("BatchDataStorageConverter");
        thread.start();
    }
}
