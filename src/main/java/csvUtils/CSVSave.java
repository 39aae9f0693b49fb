/*
 * Shows a modal JavaFX form for the CSV export settings and fills the caller's CSVOptions from it.
 * show() builds the controls, seeding them from the options last saved in AppProperties (or from
 * the passed options when none are stored), and blocks in showAndWait until the window closes.
 * Only the Save button's handler, onOK, validates the fields, copies them into CSVOptions, clears
 * canceled and saves the options and the chosen folder back to AppProperties. Cancel, Escape or
 * closing the window leaves canceled true, so callers must check it after show() returns.
 */
package csvUtils;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import properties.AppProperties;

/**
 * Modal dialog with the CSV export options: file, delimiter, line end, lines per file (or one file),
 * host time and value precision. show() fills the CSVOptions; canceled is set when the user backs out.
 */
public class CSVSave {

    public enum ExportType {TRACE}

    private final Stage owner;
    private final CSVOptions csvOptions;
    private final boolean showHostTimeOption;
    private final boolean singleFile;

    /**
     * Created anew on each show(); chooseFile and onOK use it as the owner of their own dialogs.
     */
    private Stage stage;
    private TextField tfFile;
    private ChoiceBox<CSVDelimiters> cbDelimiter;
    private TextField tfOtherDelimiter;
    private ChoiceBox<CSVLineTerminators> cbLineTerminator;
    private TextField tfLinesPerFile;
    private CheckBox chkOneFile;
    private CheckBox chkHostTime;
    private TextField tfPrecision;

    /**
     * @param exportType         what is exported (the traces)
     * @param showHostTimeOption offer the host date and time in place of the elapsed time
     * @param singleFile         always write one file (no lines per file option)
     */
    public CSVSave(Stage owner, CSVOptions csvOptions, ExportType exportType, boolean showHostTimeOption, boolean singleFile) {
        this.owner = owner;
        this.csvOptions = csvOptions;
        this.showHostTimeOption = showHostTimeOption;
        this.singleFile = singleFile;
    }

    public void show() {
        // Set first so that every way of closing other than a valid Save reports a cancel; onOK is
        // the only place that clears it.
        csvOptions.canceled = true;
        // The stored options seed every control except the file field, which comes from the
        // caller's own csvFile.
        CSVOptions stored = AppProperties.getInstance().getCsvOptions();
        CSVOptions defaults = stored != null ? stored : csvOptions;

        tfFile = new TextField(csvOptions.csvFile != null ? csvOptions.csvFile.getAbsolutePath() : "");
        tfFile.setPrefWidth(360);
        Button btnBrowse = new Button("...");
        btnBrowse.setOnAction(event -> chooseFile());

        cbDelimiter = new ChoiceBox<>(FXCollections.observableArrayList(CSVDelimiters.values()));
        cbDelimiter.setValue(defaults.delimiter != null ? defaults.delimiter : CSVDelimiters.COMMA);
        tfOtherDelimiter = new TextField(defaults.otherDelimiter != null ? defaults.otherDelimiter : "");
        // The free-text delimiter can only be edited while OTHER is chosen; the binding keeps this
        // in step as the choice changes.
        tfOtherDelimiter.disableProperty().bind(cbDelimiter.valueProperty().isNotEqualTo(CSVDelimiters.OTHER));

        cbLineTerminator = new ChoiceBox<>(FXCollections.observableArrayList(CSVLineTerminators.values()));
        cbLineTerminator.setValue(defaults.lineTerminator != null ? defaults.lineTerminator : CSVLineTerminators.CrLf);

        tfLinesPerFile = new TextField(String.valueOf(defaults.maxFileLines));
        chkOneFile = new CheckBox("Single file");
        // When singleFile is set the box is ticked and locked, so the lines-per-file field stays
        // disabled through the binding below.
        chkOneFile.setSelected(defaults.forceOneFile || singleFile);
        chkOneFile.setDisable(singleFile);
        tfLinesPerFile.disableProperty().bind(chkOneFile.selectedProperty());

        chkHostTime = new CheckBox("Host date and time");
        chkHostTime.setSelected(defaults.displayHostTime);
        // Hidden rather than left out, so its (stored) state is still copied into displayHostTime
        // on Save.
        chkHostTime.setVisible(showHostTimeOption);

        tfPrecision = new TextField(String.valueOf(defaults.valuePrecision));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        grid.addRow(0, new Label("File"), tfFile, btnBrowse);
        grid.addRow(1, new Label("Delimiter"), cbDelimiter, tfOtherDelimiter);
        grid.addRow(2, new Label("Line end"), cbLineTerminator);
        grid.addRow(3, new Label("Lines per file"), tfLinesPerFile, chkOneFile);
        grid.addRow(4, new Label("Decimal places"), tfPrecision, chkHostTime);
        // An information label only, showing the caller's dataSetLines value beside the input
        // fields.
        grid.add(new Label("Data set lines: " + csvOptions.dataSetLines), 1, 5);

        Button btnOK = new Button("Save");
        btnOK.setDefaultButton(true);
        btnOK.setOnAction(event -> onOK());
        Button btnCancel = new Button("Cancel");
        btnCancel.setCancelButton(true);
        btnCancel.setOnAction(event -> stage.close());
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(btnOK, btnCancel);

        VBox vbox = new VBox(10, grid, buttonBar);
        vbox.setPadding(new Insets(10));

        stage = new Stage();
        stage.setTitle("Export to CSV");
        stage.initModality(Modality.APPLICATION_MODAL);
        if (owner != null && owner.isShowing())
            stage.initOwner(owner);
        stage.setScene(new Scene(vbox));
        // Blocks until the window closes; csvOptions holds the result by then.
        stage.showAndWait();
    }

    /**
     * Opens a save dialog starting in the last used CSV folder when it still exists; backing out
     * of the chooser leaves the file field unchanged.
     */
    private void chooseFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("CSV File");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files (.csv)", "*.csv"));
        String dir = AppProperties.getInstance().getDefaultCSVDirectory();
        if (dir != null && new File(dir).isDirectory())
            fileChooser.setInitialDirectory(new File(dir));
        File file = fileChooser.showSaveDialog(stage);
        if (file != null)
            tfFile.setText(file.getAbsolutePath());
    }

    /**
     * Checks the form and, only if it is valid, commits it to csvOptions and AppProperties and
     * closes the window; otherwise an error alert appears and the window stays open.
     */
    private void onOK() {
        String fileText = tfFile.getText().trim();
        int linesPerFile;
        int precision;
        try {
            linesPerFile = Integer.parseInt(tfLinesPerFile.getText().trim());
            precision = Integer.parseInt(tfPrecision.getText().trim());
        } catch (NumberFormatException exception) {
            // Both become -1 if either field is not an integer, so one bad field fails the check
            // below for both.
            linesPerFile = -1;
            precision = -1;
        }
        // Lines per file must be above 0 even when the single-file box has disabled its field, and
        // an OTHER delimiter needs non-empty text.
        if (fileText.isEmpty() || linesPerFile <= 0 || precision < 0
                || (cbDelimiter.getValue() == CSVDelimiters.OTHER && tfOtherDelimiter.getText().isEmpty())) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Enter a file, a delimiter, lines per file above 0 and decimal places of 0 or more.");
            alert.initOwner(stage);
            alert.setHeaderText("Export to CSV");
            alert.showAndWait();
            return;
        }
        // The extension test ignores case: "run1" becomes "run1.csv", while "RUN1.CSV" is kept as
        // typed.
        if (!fileText.toLowerCase().endsWith(".csv"))
            fileText += ".csv";

        File file = new File(fileText);
        csvOptions.csvFile = file;
        csvOptions.delimiter = cbDelimiter.getValue();
        csvOptions.otherDelimiter = tfOtherDelimiter.getText();
        csvOptions.lineTerminator = cbLineTerminator.getValue();
        csvOptions.forceOneFile = chkOneFile.isSelected();
        // The same count goes into maxFileLines, which seeds the field the next time, and into
        // linesPerFile.
        csvOptions.maxFileLines = linesPerFile;
        csvOptions.linesPerFile = linesPerFile;
        csvOptions.displayHostTime = chkHostTime.isSelected();
        csvOptions.valuePrecision = precision;
        csvOptions.canceled = false;

        // Saving here makes these choices the defaults that the next show() reads back.
        AppProperties.getInstance().setCsvOptions(csvOptions);
        if (file.getParent() != null)
            AppProperties.getInstance().setDefaultCSVDirectory(file.getParent());
        stage.close();
    }
}
