/*
 * A JavaFX dialog that converts a CSV file into a QPS recording: the user picks a CSV file,
 * previews its first rows, filters its channels, chooses a parent directory and a recording name,
 * then imports. The constructors build the controls, disable the inputs that need data, and wire
 * the listeners. Choosing a file reads its header and first 100 rows through the shared CSVReader,
 * fills the channel list and builds a CSVConfig. Checking or unchecking channels rebuilds the
 * preview from the rows already read. Import validates the name and directory, starts the progress
 * task and the conversion on separate threads, and importComplete finishes the run.
 */
package csvUtils.importer.recording;

import appBase.AboutDialog;

import application.Globals;

import archive.Archive;
import archive.dsconverter.ProgressBarTask;
import archive.dsconverter.SingleRecProgressBarTask;

import com.quarch.qc.utils.Utilities;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;
import csvUtils.importer.spreadsheet.CSVSpreadSheet;
import csvUtils.importer.spreadsheet.CSVSpreadSheetDataRow;
import csvUtils.importer.spreadsheet.CSVSpreadSheetHeader;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

public class CSVRecordingImporter {

	private final Logger LOGGER = LoggerFactory.getLogger(CSVRecordingImporter.class);

	/**
	 * Optional stage closed after a successful import when "Open On Completion" is ticked; it
	 * stays null when the no-argument constructor is used.
	 */
	protected Stage ccsStage;

	protected AnchorPane anchorPane;
	protected VBox vbox;
	protected CSVSpreadSheet spreadsheetView;

	/**
	 * The reader keeps up to 100 data rows in memory, but the preview grid shows at most 10 of
	 * them.
	 */
	protected int numberTopDataRowsToRead;
	protected int numberTopDataRowsToShow;

	protected GridPane gridPane;

	protected TextField tfCSVFile;
	protected Button btnCSVFile;

	protected CheckComboBox<String> cbChannels;
	protected Button btnSelectAll;
	protected Button btnDeSelectAll;

	protected Button btnSampleRateGroups;
	protected Label recParentDirLabel;
	protected TextField tfRecParentDir;
	protected Button btnRecParentDir;
	protected TextField tfRecFile;
	protected CheckBox openOnCompletionCheckBox;

	protected HBox hBoxProgressBar;
	protected Label progressBarLabel;
	protected ProgressBar progressBar;

	protected Button btnImport;
	protected Button btnCancel;

	protected Button infoButton;

	/**
	 * Built once in buildUI and reused; closing the window only hides it, so the chosen file,
	 * channels and config survive between showings.
	 */
	protected Stage stage = null;

	/**
	 * Last directory used by either chooser; both start there before falling back to the
	 * application's stored directories.
	 */
	protected String previousDir = null;

	/**
	 * Set when a CSV file is chosen; the later read and config build both use it.
	 */
	protected File csvFile = null;
	protected File qpsParentDir = null;
	/**
	 * Filled in by checks() from the filename field, with any ".qps" extension removed; it stays
	 * null until the first Import attempt.
	 */
	protected String qpsFilename = null;

	protected CSVReader csvReader;

	/**
	 * Turned off while a file is loaded so that refilling and re-checking the channel list does
	 * not rebuild the preview once per change.
	 */
	protected boolean cbChannelsListenerEnabled = true;

	protected boolean isMultiRate = false;

	/**
	 * Channel names split into two sample-rate groups, with each group's time step in nanoseconds;
	 * -1 marks a step that has not been set.
	 */
	protected Set<String> deviceGroup0Channels = new HashSet<>();
	protected Set<String> deviceGroup1Channels = new HashSet<>();
	protected long deviceGroup0_dt_nS = -1;
	protected long deviceGroup1_dt_nS = -1;

	/**
	 * Null until a CSV file has been read and its config built; while null, Import and the
	 * sample-rate button stay disabled.
	 */
	protected CSVConfig csvConfig;

	protected ProgressBarTask progressTask;

	/**
	 * The reader must exist before the listeners are added, because the channel listener reads
	 * from it. buildUI must run before initialise, which configures the controls buildUI creates.
	 */
	public CSVRecordingImporter() {
		ccsStage = null;
		numberTopDataRowsToRead = 100;
		numberTopDataRowsToShow = 10;
		csvReader = new CSVReader(numberTopDataRowsToRead);
		buildUI();
		initialise();
		addListeners();
	}

	public CSVRecordingImporter(Stage ccsStage) {
		this.ccsStage = ccsStage;
		numberTopDataRowsToRead = 100;
		numberTopDataRowsToShow = 10;
		csvReader = new CSVReader(numberTopDataRowsToRead);
		buildUI();
		initialise();
		addListeners();
	}

	/**
	 * Lays the window out top to bottom: the preview grid in a scroll pane, the form grid, the
	 * progress bar row, then the button bar.
	 */
	private void buildUI() {
		double prefW = 970;
		double prefH = 520;

		anchorPane = new AnchorPane();
		anchorPane.setPrefWidth(prefW);
		anchorPane.setPrefHeight(prefH);

		vbox = new VBox();
		vbox.setPadding(new Insets(10, 0, 0, 10));
		vbox.setPrefWidth(prefW);
		vbox.setPrefHeight(prefH);

		spreadsheetView = new CSVSpreadSheet(5, 5, 980, 240,true);
		spreadsheetView.setPrefWidth(prefW);
		spreadsheetView.setPrefHeight(240);
		spreadsheetView.setShowGridLines(false);

		ScrollPane spreadsheetScrollPane = new ScrollPane();
		spreadsheetScrollPane.setPadding(new Insets(10, 10, 0, 0));
		// The grid sits inside a scroll pane, so a CSV with many channel columns scrolls instead
		// of stretching the fixed-size window.
		spreadsheetScrollPane.setContent(spreadsheetView.getGridPane());

		cbChannels = new CheckComboBox<>();
		cbChannels.setPrefWidth(200);

		btnSelectAll = new Button("Select All");
		btnDeSelectAll = new Button("De-select All");

		HBox channelsHBox = new HBox();
		channelsHBox.setAlignment(Pos.CENTER_LEFT);
		channelsHBox.setSpacing(5);
		channelsHBox.getChildren().addAll(cbChannels, btnSelectAll, btnDeSelectAll);

		tfCSVFile = new TextField();
		tfCSVFile.setPrefWidth(400);
		btnCSVFile = new Button("...");

		btnSampleRateGroups = new Button("Sample Rate Groups...");

		tfRecParentDir = new TextField();
		tfRecParentDir.setPrefWidth(400);
		btnRecParentDir = new Button("...");

		tfRecFile = new TextField();
		tfRecFile.setPrefWidth(300);

		openOnCompletionCheckBox = new CheckBox("Open On Completion");
		openOnCompletionCheckBox.setPadding(new Insets(5,0,0,0));
		openOnCompletionCheckBox.setSelected(true);

		hBoxProgressBar = new HBox();
		hBoxProgressBar.setPadding(new Insets(20,0,0,0));
		hBoxProgressBar.setAlignment(Pos.CENTER_LEFT);
		progressBar = new ProgressBar();
		progressBarLabel = new Label("");
		progressBarLabel.setPadding(new Insets(0,0,0, 10));


		btnImport = new Button("Import");
		btnCancel = new Button("Cancel");

		buildInfoButton();

		gridPane = new GridPane();
		gridPane.setPrefWidth(prefW);
		gridPane.setPadding(new Insets(10, 0, 0, 0));
		gridPane.setHgap(10);
		gridPane.setVgap(10);

		Label csvLabel = new Label("CSV File"); csvLabel.setPrefWidth(180);
		// Form grid layout: column 0 holds labels, column 1 holds fields, column 2 holds the
		// chooser buttons; the filename label and field share row 3 with the parent directory in
		// columns 3 and 4.
		gridPane.add(csvLabel, 0, 0); gridPane.add(tfCSVFile, 1, 0); gridPane.add(btnCSVFile, 2, 0);

		Label channelsLabel = new Label("Channels"); channelsLabel.setPrefWidth(180);
		gridPane.add(channelsLabel, 0, 1); gridPane.add(channelsHBox, 1, 1);

		Label sampleRateGroupsLabel = new Label("Channel Sample Rates"); sampleRateGroupsLabel.setPrefWidth(180);
		gridPane.add(sampleRateGroupsLabel, 0, 2); gridPane.add(btnSampleRateGroups, 1, 2);

		recParentDirLabel = new Label("Recording Parent Directory"); recParentDirLabel.setPrefWidth(190);
		gridPane.add(recParentDirLabel, 0, 3); gridPane.add(tfRecParentDir, 1, 3); gridPane.add(btnRecParentDir, 2, 3);

		Label recFileNameLabel = new Label("Recording Filename"); recFileNameLabel.setPrefWidth(160);
		gridPane.add(recFileNameLabel, 3, 3); gridPane.add(tfRecFile, 4, 3);

		gridPane.add(openOnCompletionCheckBox, 0, 4);

		hBoxProgressBar.getChildren().addAll(progressBar, progressBarLabel);

		ButtonBar buttonBar = new ButtonBar();
		buttonBar.setPrefWidth(980);
		buttonBar.setPadding(new Insets(10, 10, 0, 0));
		buttonBar.getButtons().addAll(btnImport, btnCancel, infoButton);

		vbox.getChildren().add(spreadsheetScrollPane);
		vbox.getChildren().add(gridPane);
		vbox.getChildren().add(hBoxProgressBar);
		vbox.getChildren().add(buttonBar);

		anchorPane.getChildren().add(vbox);

		Scene scene = new Scene(anchorPane);

		stage = new Stage();
		stage.setTitle("CSV Importer");

		// requireNonNull makes a missing icon resource fail at construction with an exception
		// instead of passing null to Image.
		stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
		stage.setScene(scene);
		// The owner must be set before the stage is first shown, so it is done here during
		// construction.
		stage.initOwner(Globals.primaryStage);
		stage.setResizable(false);
		stage.setOnCloseRequest(event-> hide());
	}

	/**
	 * Makes a 20 px round "?" button, with diameter 2 × radius 10, that opens the help pop-over.
	 */
	private void buildInfoButton() {
		double radius = 10.0;
		Circle circle = new Circle(radius);
		circle.setStyle("-fx-fill: -fx-focus-color");
		circle.relocate(0, 0);

		infoButton = new Button("?");

		double buttonWH = 30;
		infoButton.setPrefWidth(buttonWH);
		infoButton.setPrefHeight(buttonWH);
		infoButton.setMaxWidth(buttonWH);
		infoButton.setMaxHeight(buttonWH);

		infoButton.setOnAction(event-> info());

		infoButton.setStyle("-fx-fill: -fx-focus-color");
		infoButton.setShape(circle);

		infoButton.setMinSize(2.0 * radius, 2.0 * radius);
		infoButton.setMaxSize(2.0 * radius, 2.0 * radius);

		// The diameter as text, e.g. "20.0", used for the min and max sizes in the inline style
		// below.
		String size = String.valueOf(2.0 * radius);

		infoButton.setStyle("-fx-background-radius: " + radius + "px; " +
				"-fx-min-width: " + size + "px; " +
				"-fx-min-height: " + size + "px; " +
				"-fx-max-width: " + size + "px; " +
				"-fx-max-height: " + size + "px; " +
				"-fx-background-color: -fx-focus-color;" +
				"-fx-background-insets: 0px; " +
				"-fx-padding: 0px;"
		);
	}

	/**
	 * The path fields are read-only, so only the choosers can set them. Import and the sample-rate
	 * button start disabled because no file has been read and no config exists yet.
	 */
	private void initialise() {
		tfCSVFile.setEditable(false);
		tfRecParentDir.setEditable(false);
		btnSampleRateGroups.setDisable(true);
		btnImport.setDisable(true);

		progressBar.setProgress(0);
		progressBarLabel.setText("");
	}

	private void addListeners() {
		// Rebuilds the preview from the rows already cached in csvReader whenever the checked
		// channels change; the file is not read again.
		cbChannels.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
			@Override
			public void onChanged(Change<? extends String> changed) {

				if (!cbChannelsListenerEnabled) {
					return;
				}

				ObservableList<String> checkedItems = cbChannels.getCheckModel().getCheckedItems();

				// config spreadsheet
				CSVHeader csvHeader = csvReader.getHeader();

				List<String> headerData = new ArrayList<>();
				// Column 0 of the preview is always the time column, whichever channels are
				// checked.
				headerData.add(csvHeader.getTimeUnits());
				headerData.addAll(checkedItems);

				CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerData);

				List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();
				// Shows at most 10 rows; a file with only 4 data rows gives 4 preview rows.
				for (int row=0; row<Math.min(numberTopDataRowsToShow, csvReader.getDataRows().size()); row++) {
					List<Double> rowValues = csvReader.getDataRows().get(row).getValues();
					// Only the time and the checked channels' values, in header order.
					List<Double> cellData = new ArrayList<>();
					cellData.add(rowValues.getFirst());
					for (String checkedItem : checkedItems) {
						int colIndex = csvHeader.colIndex(checkedItem);
						// A row shorter than the channel's column index gets a null cell instead
						// of throwing an index error.
						cellData.add(colIndex < rowValues.size() ? rowValues.get(colIndex) : null);
					}
					CSVSpreadSheetDataRow dataRow = new CSVSpreadSheetDataRow(cellData);
					dataRows.add(dataRow);
				}
				spreadsheetView.setShowGridLines(true);
				spreadsheetView.setHeaderAndDataRows(header, dataRows);
				spreadsheetView.addAdditionalDataRow();

				// Checking or unchecking channels can enable or disable both Import and the
				// sample-rate button.
				importButtonState();
				channelSampleRatesButtonState();
			}
		});

		btnSelectAll.setOnAction(event-> channelsSelectAll());
		btnDeSelectAll.setOnAction(event-> channelsDeSelectAll());
		btnSampleRateGroups.setOnAction(event-> sampleRateGroups());

		// Text changes re-evaluate the Import button, so typing or clearing the recording filename
		// updates it immediately.
		tfCSVFile.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());
		tfRecParentDir.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());
		tfRecFile.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());

		btnCSVFile.setOnAction(event -> csvFileChooser());
		btnRecParentDir.setOnAction(event -> recordingParentDirChooser());

		btnImport.setOnAction(event -> csvImport());
		btnCancel.setOnAction(event -> cancel());
	}

	/**
	 * Starts in previousDir, then in the stored previous user directory, then in the stored file
	 * directory. A directory that no longer exists becomes null, and the chooser then picks its
	 * own default.
	 */
	private void csvFileChooser() {
		FileChooser fileChooser = new FileChooser();
		String fileDirectory = previousDir;
		if (fileDirectory == null) {
			fileDirectory = AppProperties.getInstance().getPreviousUserDirectory();
			if (fileDirectory == null) {
				fileDirectory = AppProperties.getInstance().getFileDirectory();
			}
		}
		File initialDir = new File(fileDirectory);
		if (!initialDir.exists()) {
			initialDir = null;
		}
		fileChooser.setInitialDirectory(initialDir);
		FileChooser.ExtensionFilter csvExtFilter = new FileChooser.ExtensionFilter("CSV Files (.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(csvExtFilter);
		fileChooser.setTitle("CSV File Selection");

		File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);
		if (selectedFile == null) {
			return;
		}
		csvFile = selectedFile;
		// The old config is dropped and both buttons are disabled before reading, so a failed read
		// or build leaves nothing importable from the previous file.
		csvConfig = null;
		btnImport.setDisable(true);
		btnSampleRateGroups.setDisable(true);
		tfCSVFile.setText(selectedFile.getAbsolutePath());
		previousDir = selectedFile.getParent();
		// Reading the file clears and re-checks the channel list, which would fire the
		// checked-items listener once per change. The listener stays off while the file is read
		// and the config built.
		cbChannelsListenerEnabled = false;

		// Reads the file, refills and checks every allowed channel, and redraws the preview while
		// the listener is off.
		boolean ok = readFirst100LDataRows();
		if (!ok) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("CSV reader error");
			String message = "An error occurred reading the .csv file";
			alert.setContentText(message);
			alert.showAndWait();
			// Each early return turns the listener back on; otherwise later channel changes would
			// never refresh the preview or the buttons.
			cbChannelsListenerEnabled = true;
			return;
		}

		CSVHeader csvHeader = csvReader.getHeader();
		if (!csvHeader.isValid()) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("CSV header error");
			String message = "The header must contain [Channel Group Units] for each channel";
			alert.setContentText(message);
			alert.showAndWait();
			cbChannelsListenerEnabled = true;
			return;
		}

		List<String> selectedChannels = selectedChannels();
		// Built from the channels checked right now, which is every allowed channel after the
		// read. The parent directory and filename may still be null here; csvImport copies in
		// their final values before converting.
		csvConfig = new CSVConfig(csvFile, selectedChannels, qpsParentDir, qpsFilename);

		boolean buildOK = csvConfig.build();
		if (!buildOK) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("CSV reader error");
			String message = csvConfig.errorMsg;
			alert.setContentText(message);
			alert.showAndWait();
			csvConfig = null;
			cbChannelsListenerEnabled = true;
			return;
		}

		// The button states are recomputed only after a successful build, because a null config
		// keeps both buttons disabled.
		importButtonState();
		channelSampleRatesButtonState();
		cbChannelsListenerEnabled = true;
	}

	/**
	 * Shares previousDir and its fallback chain with the CSV chooser, so the next dialog of either
	 * kind opens where the last one ended.
	 */
	private void recordingParentDirChooser() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		String fileDirectory = previousDir;
		if (fileDirectory == null) {
			fileDirectory = AppProperties.getInstance().getPreviousUserDirectory();
			if (fileDirectory == null) {
				fileDirectory = AppProperties.getInstance().getFileDirectory();
			}
		}
		File initialDir = new File(fileDirectory);
		if (!initialDir.exists()) {
			initialDir = null;
		}
		dirChooser.setInitialDirectory(initialDir);
		dirChooser.setTitle("QPS Recording Parent Directory");
		File selectedDir = dirChooser.showDialog(Globals.primaryStage);
		if (selectedDir == null) {
			return;
		}
		qpsParentDir = selectedDir;
		tfRecParentDir.setText(selectedDir.getAbsolutePath());
		previousDir = selectedDir.getAbsolutePath();

		// no config exists until a CSV file has been read
		if (csvConfig != null) {
			// The config is updated as well, so the sample-rate pop-over and the conversion see
			// the new directory.
			csvConfig.qpsParentDir = qpsParentDir;
		}

		importButtonState();
	}

	/**
	 * Either button changes the check model, which goes through the checked-items listener and
	 * refreshes the preview and the buttons.
	 */
	private void channelsSelectAll() {
		cbChannels.getCheckModel().checkAll();
	}

	private void channelsDeSelectAll() {
		cbChannels.getCheckModel().clearChecks();
	}

	/**
	 * A new pop-over is built from the current config on each click.
	 */
	private void sampleRateGroups() {
		ChannelSampleRatesPopOver popOver = new ChannelSampleRatesPopOver(csvConfig);
		popOver.show(btnSampleRateGroups);
	}

	/**
	 * Import is enabled only when the CSV file, parent directory and filename fields are all
	 * non-blank, at least one channel is checked and a config has been built.
	 */
	private void importButtonState() {
		boolean disable = false;

		if (tfCSVFile.getText().trim().isEmpty()) { disable = true; }

		if (tfRecParentDir.getText().trim().isEmpty()) { disable = true; }

		if (tfRecFile.getText().trim().isEmpty()) { disable = true; }

		if (cbChannels.getCheckModel().getCheckedItems().isEmpty()) { disable = true; }

		if (csvConfig == null) { disable = true; }

		btnImport.setDisable(disable);
	}

	/**
	 * The sample-rate pop-over needs at least one channel listed and checked, and a built config.
	 */
	private void channelSampleRatesButtonState() {
		boolean disable = false;

		if (cbChannels.getItems().isEmpty()) { disable = true; }

		if (cbChannels.getCheckModel().getCheckedItems().isEmpty()) { disable = true; }

		if (csvConfig == null) { disable = true; }

		btnSampleRateGroups.setDisable(disable);
	}

	/**
	 * Import is disabled first so a second click cannot start another conversion. It is enabled
	 * again if validation fails, and importComplete enables it once the conversion ends.
	 */
	private void csvImport() {
		btnImport.setDisable(true);
		boolean isValid = checks();
		if (!isValid) {
			btnImport.setDisable(false);
			return;
		}

		// The config may have been built before the directory was chosen or the filename was
		// entered, so the final values are copied in here.
		csvConfig.qpsParentDir = qpsParentDir;
		csvConfig.qpsFilename = qpsFilename;

		// The progress task and the conversion run on their own threads, so the dialog's thread is
		// not blocked during a long import.
		progressTask = new SingleRecProgressBarTask(progressBar);
		new Thread(progressTask).start();

		CSVToRecording csvToRecording = new CSVToRecording(this, csvConfig);
		new Thread(new RunCSVImporter(this, csvToRecording)).start();
	}

	/**
	 * Receives the outcome of the conversion. On success it may close the other stage, opens the
	 * new recording if asked, and hides the dialog. On failure the dialog stays open with its
	 * inputs intact, so the user can change them and retry.
	 */
	protected void importComplete(boolean convertOK, String errorMsg) {
		progressTask.setComplete();
		progressBarLabel.setText("");
		btnImport.setDisable(false);

		if (convertOK) {
			if (ccsStage != null) {
				if (openOnCompletionCheckBox.isSelected()) {
					ccsStage.close();
				}
			}
			openNewRecording();
			stage.hide();
		}
		else {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("Error converting the .csv file to a .qps recording");
			alert.setContentText(errorMsg);
			alert.showAndWait();
		}
	}

	private void openNewRecording() {
		if (!openOnCompletionCheckBox.isSelected()) {
			return;
		}
		// The recording lives in a directory named after itself: parent "/data" and name "run1"
		// give "/data/run1/run1.qps". It is then opened by its directory, "/data/run1".
		String qpsFile = qpsParentDir + File.separator + qpsFilename + File.separator + qpsFilename + ".qps";
		File f = new File(qpsFile);
		if (!f.exists()) {
			Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);
			exceptionAlert.initOwner(stage);
			exceptionAlert.setTitle("CSV Import Error");
			exceptionAlert.setHeaderText("Error Opening Imported Recording");
			exceptionAlert.setContentText("An error occurred opening the newly imported recording.");
			exceptionAlert.showAndWait();
			return;
		}
		// The dialog is hidden before opening, so it does not stay on screen over the recording.
		hide();
		String recDir = qpsParentDir + File.separator + qpsFilename;
		Archive.openRecording(recDir, null);
	}

	private void cancel() {
		stage.hide();
	}

	/**
	 * Validates the filename and target directory before an import, showing an alert and returning
	 * false at the first problem. As a side effect it sets qpsFilename: "run1.qps" and "run1" both
	 * give "run1", while any other extension is rejected.
	 */
	private boolean checks() {
		String qpsFile = tfRecFile.getText().trim();
		if (qpsFile.isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("Recording file name");
			String message = "No recording filename and extension have been specified";
			alert.setContentText(message);
			alert.showAndWait();
			return false;
		}
		Optional<String> ext = Utilities.extension(qpsFile);
		boolean isExtPresent = false;

		if (ext.isPresent()) {
			isExtPresent = true;
			if (!ext.get().equals("qps")) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.initOwner(stage);
				alert.setTitle("CSV Import Error");
				alert.setHeaderText("File extension error");
				String message = "The recording extension must be .qps";
				alert.setContentText(message);
				alert.showAndWait();
				return false;
			}
		}
		if (isExtPresent) {
			qpsFilename = Utilities.filenameNoExtension(qpsFile);
		} else {
			qpsFilename = qpsFile;
		}
		// Refuses a target equal to the directory stored as the previous user directory.
		// Path.equals compares the paths as given without resolving them, so two different
		// spellings of one directory are not caught.
		String prevDir = AppProperties.getInstance().getPreviousUserDirectory();
		if (prevDir != null) {
			String selectedDir = qpsParentDir.getAbsolutePath() + File.separator + qpsFilename;
			Path prevDirPath = Paths.get(prevDir);
			Path selectedDirPath = Paths.get(selectedDir);
			boolean samePaths = prevDirPath.equals(selectedDirPath);
			if (samePaths) {
				String title = "CSV Import Error";
				String header = "Attempting to overwrite current session";
				String message = "You have selected the same directory as the one previously opened";
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.initOwner(stage);
				alert.setTitle(title);
				alert.setHeaderText(header);
				alert.setContentText(message);
				alert.showAndWait();
				return false;
			}
		}
		// An existing target directory is deleted entirely if the user answers Yes; No cancels the
		// import.
		String dir = qpsParentDir.getAbsolutePath() + File.separator + qpsFilename;
		File qpsDirFile = new File(dir);
		boolean dirAlreadyExists = qpsDirFile.exists();
		if (dirAlreadyExists) {
			String title = "CSV Import Recording Directory";
			String header = "Overwrite existing directory?";
			String message = "A directory already exists with the same name. Overwrite?";
			Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.YES, ButtonType.NO);
			alert.initOwner(stage);
			alert.setTitle(title);
			alert.setHeaderText(header);
			Optional<ButtonType> response = alert.showAndWait();
			if (response.get() == ButtonType.NO) {
				return false;

			} else if (response.get() == ButtonType.YES) {
				File dirToDelete = new File(dir);
				Utilities.deleteDir(dirToDelete);
			}
		}
		return true;
	}

	/**
	 * Loads the header and up to 100 rows, offers every allowed channel, checked by default, and
	 * previews whole rows. No column filtering is needed here because every channel starts
	 * checked.
	 */
	private boolean readFirst100LDataRows() {
		boolean ok = csvReader.readFile(csvFile.getAbsolutePath());
		if (!ok) {
			return false;
		}

		CSVHeader csvHeader = csvReader.getHeader();
		CSVDataRows csvDataRows = csvReader.getDataRows();

		List<String> allowedChannels = csvHeader.getAllowedChannels();
		cbChannels.getItems().clear();
		cbChannels.getItems().addAll(allowedChannels);
		cbChannels.getCheckModel().checkAll();

		// config spreadsheet
		List<String> headerData = new ArrayList<>();
		headerData.add(csvHeader.getTimeUnits());
		headerData.addAll(allowedChannels);

		CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerData);

		List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();
		for (int row=0; row<Math.min(numberTopDataRowsToShow, csvDataRows.size()); row++) {
			List<Double> cellData = csvDataRows.get(row).getValues();
			CSVSpreadSheetDataRow dataRow = new CSVSpreadSheetDataRow(cellData);
			dataRows.add(dataRow);
		}
		spreadsheetView.setShowGridLines(true);
		spreadsheetView.setHeaderAndDataRows(header, dataRows);
		spreadsheetView.addAdditionalDataRow();

		return true;
	}

	/**
	 * Takes the time step between the first two data rows, converted to nanoseconds, and lets the
	 * data rows report whether the file mixes sample rates. It then derives each group's step and
	 * its channels.
	 */
	private boolean extractRecordingProperties() {
		deviceGroup0Channels.clear();
		deviceGroup1Channels.clear();

		CSVHeader csvHeader = csvReader.getHeader();
		CSVDataRows dataRows = csvReader.getDataRows();

		CSVDataRow dataRow0 = dataRows.get(0);
		CSVDataRow dataRow1 = dataRows.get(1);

		double dataRow0_nS = csvHeader.timeIn_nS(dataRow0.getValues().getFirst());
		double dataRow1_nS = csvHeader.timeIn_nS(dataRow1.getValues().getFirst());

		dataRows.extractProperties(csvHeader);

		isMultiRate = dataRows.isMultiRate();
		int numberMissingValuesRows = dataRows.getNumberMissingValuesRows();
		int multiRateRowIndex = dataRows.getMultiRateRowIndex();

		extractRecordingProperties_sample_rates(numberMissingValuesRows, dataRow0_nS, dataRow1_nS);
		extractRecordingProperties_device_group_channels(multiRateRowIndex);
		return true;
	}

	/**
	 * With no rows of missing values, every channel shares the first step. Otherwise group 1
	 * samples once every (missing rows + 1) group-0 steps: a step of 125000 ns with 3 missing rows
	 * gives 125000 × 4 = 500000 ns.
	 */
	private void extractRecordingProperties_sample_rates(int numberMissingValuesRows, double dataRow0_nS, double dataRow1_nS) {
		double fastestTimeStep_nS = dataRow1_nS - dataRow0_nS;

		if (numberMissingValuesRows == 0) {
			// single device with same sample rate
			isMultiRate = false;
			deviceGroup0_dt_nS = (long) fastestTimeStep_nS;
			deviceGroup1_dt_nS = -1;
		}
		else {
			// two devices with different sample rates
			// single device :: sampling = fastestTimeStep; nMissingValuesRows = 0
			// multi-devices :: fast time step is first time step i.e. multiple same-ts-rows OR last time-step is fastest and first
			// multiple rows have missing values (the same number of rows) in deviceGroup1, after number of deviceGroup0-only rows

			isMultiRate = true;
			deviceGroup0_dt_nS = (long) fastestTimeStep_nS;
			deviceGroup1_dt_nS = deviceGroup0_dt_nS * (numberMissingValuesRows + 1);
		}
	}

	/**
	 * Columns are matched by position to the header, and index 0, the time column, is skipped. In
	 * the multi-rate case, the channels that have a value in the row at multiRateRowIndex form
	 * group 0 and the remaining channel columns form group 1.
	 */
	private void extractRecordingProperties_device_group_channels(int multiRateRowIndex) {
		CSVHeader csvHeader = csvReader.getHeader();
		String header = csvHeader.getLine(true);
		String[] columnHeaders = header.split(",");

		CSVDataRows dataRows = csvReader.getDataRows();
		if (isMultiRate) {
			// first device group channels :: extract from first multi-rate dataRow
			CSVDataRow deviceGroup1_dataRow = dataRows.get(multiRateRowIndex);
			String line = deviceGroup1_dataRow.getLine();
			// The -1 limit keeps trailing empty fields, so empty values at the end of a row still
			// count as columns and stay aligned with the header.
			String[] lineValues = line.split(",", -1);

			for (int i=1; i<lineValues.length; i++) {
				String columnHeader = columnHeaders[i];
				String lineValue = lineValues[i];

				if (!lineValue.isEmpty() && csvHeader.isChannel(columnHeader)) {
					deviceGroup0Channels.add(columnHeader);
				}
			}
			// second device group channels
			for (int i=1; i<columnHeaders.length; i++) {
				String columnHeader = columnHeaders[i];
				boolean isGroup0 = deviceGroup0Channels.contains(columnHeader);
				if (!isGroup0 && csvHeader.isChannel(columnHeader)) {
					deviceGroup1Channels.add(columnHeader);
				}
			}
		}
		else {
			CSVDataRow deviceGroup1_dataRow = dataRows.getFirst();
			String line = deviceGroup1_dataRow.getLine();
			String[] lineValues = line.split(",", -1);

			for (int i=1; i<lineValues.length; i++) {
				String columnHeader = columnHeaders[i];
				if (csvHeader.isChannel(columnHeader)) {
					deviceGroup0Channels.add(columnHeader);
				}
			}
		}
	}

	/**
	 * Returns the combo box's checked-items list itself, so the caller sees later check changes.
	 */
	public List<String> selectedChannels() {
		return cbChannels.getCheckModel().getCheckedItems();
	}

	/**
	 * The height bindings are applied after the stage is shown, which fixes the height at the
	 * laid-out value. The label's width is only known after layout, so the progress bar is sized
	 * from it here.
	 */
	public void show() {
		stage.show();

		stage.maxHeightProperty().bind(stage.heightProperty());
		stage.minHeightProperty().bind(stage.heightProperty());
		stage.setMinWidth(1000);

		double recLabelWidth = recParentDirLabel.getWidth();
		progressBar.setMinWidth(recLabelWidth);
		progressBar.setPrefWidth(recLabelWidth);
		progressBar.setMaxWidth(recLabelWidth + 0.5);
	}

	public void hide() {
		stage.hide();
	}

	private void info() {
		InfoPopup infoPopup = new InfoPopup();
		infoPopup.show(infoButton);
	}

	/**
	 * A pop-over of read-only help text describing the expected CSV format and the dialog's
	 * controls; it hides on Escape or when focus leaves, and can be detached.
	 */
	static class InfoPopup {

		private PopOver popOver;
		private TextArea textArea;

		public InfoPopup() {
			buildUI();
		}

		private void buildUI() {
			buildTextArea();

			popOver = new PopOver(textArea);
			popOver.setTitle("");
			popOver.setHeaderAlwaysVisible(true);

			popOver.setAnimated(false);
			popOver.setHideOnEscape(true);
			popOver.setDetachable(true);
			popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
			popOver.setAutoHide(true);
		}

		private void buildTextArea() {
			textArea = new TextArea();
			textArea.setEditable(false);
			textArea.setPadding(new Insets(5));
			textArea.setWrapText(true);
			textArea.setPrefWidth(300);
			textArea.setPrefHeight(340);

			// The sample shows the required header, a time column followed by "name group units"
			// channel columns and two trailing annotation columns, plus two data rows 125000 ns
			// apart.
			String text = "This dialog converts a CSV file to a QPS recording. The CSV file must contain a header of the form:\n\n";
			text += "Time nS, ChannelName GroupName Units, ...\n\n";
			text += "For example:\n\n";
			text += "Time nS,A current mA,A voltage mV,B current mA,B voltage mV,C current mA, ..., Annotation Type,Annotation Text\n";
			text += "0,62,-98,37,56,53,121,23,-6,2,6,2,1,57,55,54,7,,\n";
			text += "125000,37,48,2,44,-59,-69,10,1,0,4,5,1,57,55,54,7,,\n";
			text += "...\n\n";
			text += "If you are unsure about the required format then first export a QPS recording to CSV format and copy the required format.\n\n";
			text += "Select a CSV [.csv] file using the \"CSV File\" text-field and selection button. Select the parent directory using the \"Recording Parent Directory\" text-field and selection button. Enter a name for the newly generated recording using the \"Recording Filename\" text-field.\n\n";
			text += "The \"Channels\" choice box allows you to filter the channels imported. By default, all channels specified in the CSV header are included.\n\n";
			text += "The \"Sample Rate Groups...\" button/pop-over provides details of each channel's sample rate, and serves as a way of confirming that channel sample rates have been correctly determined from the CSV file.\n\n";
			text += "To open the newly generated recording on completion, then ensure the \"Open On Completion\" checkbox is ticked.";

			textArea.setText(text);
		}

		public void show(Node owner) {
			popOver.show(owner);
		}
	}

}
