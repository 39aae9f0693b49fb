/*
 * Builds a window for importing selected CSV columns into the open recording as sparse custom
 * channels, with a spreadsheet preview, a channel check list, time-range fields and a progress
 * bar. Picking a file runs csvFileChooser, which calls readCSV to fill the preview and check list
 * and readCSVTimeRange to fill the custom and input time fields. The Import button runs csvImport:
 * it creates one sparse channel per checked item, starts a CSVImportTask thread for progress, runs
 * CSVImporter, registers the new channels in the device channels, regenerates the cached stats and
 * hides the window. csvReader, csvFile and timeRanges are shared by these steps, and
 * cbChannelsListenerEnabled mutes the check-list listener while a file is being loaded.
 */
package csvUtils.importer.sparse;

import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;

import command.CmdStruct;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;
import csvUtils.importer.spreadsheet.CSVSpreadSheet;
import csvUtils.importer.spreadsheet.CSVSpreadSheetDataRow;
import csvUtils.importer.spreadsheet.CSVSpreadSheetHeader;

import dataSource.DeviceChannels;
import dataSource.FileSource;
import dataSource.StreamSource;

import externalInterface.CSVImporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import utils.pairs.StringPair;
import utils.stats.CacheStats;

/**
 * One Stage is built in the constructor, and show and hide reuse it, so the chosen file, the check
 * list and the field values persist between showings of the same instance.
 */
public class CSVSparseDataImporter
{
    protected AnchorPane anchorPane;
    protected VBox vbox;

    protected CSVSpreadSheet spreadsheetView;

    protected GridPane gridPane;

    protected CheckComboBox<String> cbChannels;

    protected TextField tfCSVFile;
    protected Button    btnCSVFile;

    protected HBox hboxProgressBar;
    protected ProgressBar progressBar;

    // Time Ranges GridPane
    protected GridPane timeRangesGridPane;
    // Recording Time Range
    protected TextField recStartTimeTF;
    protected TextField recEndTimeTF;
    // Custom Time Range
    protected TextField customStartTimeTF;
    protected TextField customEndTimeTF;
    // Input Time Range
    protected TextField inputStartTimeTF;
    protected TextField inputEndTimeTF;
    // Timestamp type
    protected TextField offsetTimeTF;
    protected RadioButton elapsedTimeRB;
    protected RadioButton unixTimeRB;
    protected ToggleGroup radioGroup;

    protected Button    btnImport;
    protected Button    btnCancel;

    private Stage stage;
    
    private double progressBarW;

	/**
	 * Set to false by csvFileChooser while readCSV repopulates and checks every channel, so the
	 * listener does not restyle columns mid-rebuild; every exit after that point sets it back to
	 * true.
	 */
	protected boolean cbChannelsListenerEnabled = true;

    /**
     * Used both in the filter description and in its "*.csv" pattern.
     */
    protected String csvExt = "csv";
    /**
     * Parent folder of the last chosen file for this instance; while null the chooser falls back
     * to the directories held in AppProperties.
     */
    protected String previousDir = null;
    protected File csvFile = null;
    
    /**
     * A new task is made for each import; it is bound to the progress bar and handed to
     * CSVImporter.
     */
    private CSVImportTask progressTask;
    
    /**
     * Holds the parsed header and rows after readFile; the listener, readCSV, readCSVTimeRange and
     * csvImport all read from it.
     */
    protected CSVReader csvReader  = new CSVReader();
    
	protected TimeRanges timeRanges = new TimeRanges();

    public CSVSparseDataImporter()	
    {
    	// Must run before buildUI and initialise, because initialise copies the recording start
    	// and end times into their text fields.
    	timeRanges.setRecordingStartEndTimes();
    	
    	buildUI();
    	initialise();
    	// Listeners are attached last because they reference controls created in buildUI.
    	addListeners();
    }

    private void buildUI()
    {
    	double prefW = 600;
    	double prefH = 555;
    	
    	anchorPane = new AnchorPane();
    	anchorPane.setPrefWidth(prefW);
    	anchorPane.setPrefHeight(prefH);
    	
    	vbox = new VBox();
    	vbox.setPadding( new Insets(10, 0, 0, 10));
    	vbox.setPrefWidth(prefW);
    	vbox.setPrefHeight(prefH);
    	
    	spreadsheetView = new CSVSpreadSheet(5, 5, 500, 240, false);
    	spreadsheetView.setPrefWidth(prefW);
    	spreadsheetView.setPrefHeight(240);
    	
    	ScrollPane spreadsheetScrollPane = new ScrollPane();
    	spreadsheetScrollPane.setPadding( new Insets(10, 10, 0, 0));
    	spreadsheetScrollPane.setContent(spreadsheetView.getGridPane());
    	
    	cbChannels = new CheckComboBox<String>();
    	tfCSVFile = new TextField();
    	tfCSVFile.setPrefWidth(300);
    	btnCSVFile = new Button("...");
    	
    	hboxProgressBar = new HBox();
    	hboxProgressBar.setPadding(new Insets(20, 0, 0, 0));
    	progressBar = new ProgressBar();
    	btnImport = new Button("Import");
    	btnCancel = new Button("Cancel");

        gridPane = new GridPane();
        gridPane.setPrefWidth(prefW);
        gridPane.setPadding( new Insets(10, 0, 0, 0));
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        
        // CSV File selection row
        Label csvLabel = new Label("CSV File");
        csvLabel.setPrefWidth(120);
        gridPane.add(csvLabel,  0, 0);
        gridPane.add(tfCSVFile, 1, 0);
        gridPane.add(btnCSVFile, 2, 0);
        
        // Channel Selection row
        Label channelsLabel = new Label("Channels");
        channelsLabel.setPrefWidth(120);
        gridPane.add(channelsLabel, 0, 1);
        gridPane.add(cbChannels, 1, 1);
        
        /*
         * Time ranges grid, add three rows: Recording Time Range, Custom Time Range, Input Time Range
         * Add 3 columns, name and start and end time, e.g.
         * Input Time Range, From: (start time text field), To: (end time text field) 
         */      
        recStartTimeTF = new TextField();
        recEndTimeTF = new TextField();
        // Recording and custom range fields are display only; only the input range and offset
        // fields are editable, and those are the values csvImport passes to the importer.
        recStartTimeTF.setEditable(false);
        recStartTimeTF.setDisable(true);
        recEndTimeTF.setEditable(false);
        recEndTimeTF.setDisable(true);
        recStartTimeTF.setPrefWidth(100);
        recEndTimeTF.setPrefWidth(100);
        HBox recHBox1 = timeRangeHBox("From:", recStartTimeTF);
        HBox recHBox2 = timeRangeHBox("To:", recEndTimeTF);
        
        customStartTimeTF = new TextField();
        customEndTimeTF = new TextField();
        customStartTimeTF.setEditable(false);
        customStartTimeTF.setDisable(true);
        customEndTimeTF.setEditable(false);
        customEndTimeTF.setDisable(true);
        customStartTimeTF.setPrefWidth(100);
        customEndTimeTF.setPrefWidth(100);
        HBox cusHBox1 = timeRangeHBox("From:", customStartTimeTF);
        HBox cusHBox2 = timeRangeHBox("To:", customEndTimeTF);
        
        inputStartTimeTF = new TextField();
        inputEndTimeTF = new TextField();
        inputStartTimeTF.setEditable(true);
        inputEndTimeTF.setEditable(true);
        inputStartTimeTF.setPrefWidth(100);
        inputEndTimeTF.setPrefWidth(100);
        HBox inputHBox1 = timeRangeHBox("From:", inputStartTimeTF);
        HBox inoutHBox2 = timeRangeHBox("To:", inputEndTimeTF);
        
        timeRangesGridPane = new GridPane();
        // The three column constraints give 30/35/35 percent of the width: a left-aligned name
        // column followed by the right-aligned From and To boxes.
        ColumnConstraints col0 = new ColumnConstraints();
        col0.setPercentWidth(30);
        col0.setHalignment(HPos.LEFT);
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(35);
        col1.setHalignment(HPos.RIGHT);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(35);
        col2.setHalignment(HPos.RIGHT);
        timeRangesGridPane.getColumnConstraints().addAll(col0, col1, col2);
        timeRangesGridPane.setPadding( new Insets(10, 10, 0, 0));
        timeRangesGridPane.setHgap(10);
        timeRangesGridPane.setVgap(10);
        timeRangesGridPane.add(new Label("Recording Time Range"),  0, 0);
        timeRangesGridPane.add(recHBox1,  1, 0);
        timeRangesGridPane.add(recHBox2,  2, 0);
        timeRangesGridPane.add(new Label("Custom Channels Time Range"),  0, 1);
        timeRangesGridPane.add(cusHBox1,  1, 1);
        timeRangesGridPane.add(cusHBox2,  2, 1);
        timeRangesGridPane.add(new Label("Input Time Range"),  0, 2);
        timeRangesGridPane.add(inputHBox1,  1, 2);
        timeRangesGridPane.add(inoutHBox2,  2, 2);
        
        offsetTimeTF = new TextField();
        offsetTimeTF.setEditable(true);
        offsetTimeTF.setPrefWidth(100);
        offsetTimeTF.setMaxWidth(100);
        
        elapsedTimeRB = new RadioButton("Elapsed Time");
        // Elapsed time is selected by default; csvImport compares the selected toggle's text with
        // unixTimeRB's text to choose the timestamp type.
        elapsedTimeRB.setSelected(true);
        unixTimeRB = new RadioButton("Unix Time");
        unixTimeRB.setSelected(false);
    	radioGroup = new ToggleGroup();
    	elapsedTimeRB.setToggleGroup(radioGroup);
    	unixTimeRB.setToggleGroup(radioGroup);
    	HBox timeTypeHBox = timeType(elapsedTimeRB, unixTimeRB);

        timeRangesGridPane.add(new Label("Offset Time"),  0, 3);
        timeRangesGridPane.add(offsetTimeTF,  1, 3);
        timeRangesGridPane.add(timeTypeHBox,  2, 3);

        hboxProgressBar.getChildren().add(progressBar);
        
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(500);
        buttonBar.setPadding(new Insets(10, 10, 0,  0));
        buttonBar.getButtons().add(btnImport);
        buttonBar.getButtons().add(btnCancel);
        

        vbox.getChildren().add(spreadsheetScrollPane);
        vbox.getChildren().add(gridPane);
        vbox.getChildren().add(timeRangesGridPane);
        vbox.getChildren().add(hboxProgressBar);
        vbox.getChildren().add(buttonBar);


        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);
        
        stage = new Stage();
        stage.setTitle("CSV Import Of Custom Channels");
		// Objects.requireNonNull throws if the icon resource is not found, so a missing icon makes
		// the constructor fail.
		stage.getIcons().add(new Image(Objects
				.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
		stage.setScene(scene);
        // initOwner must be called before the stage is first shown, which is why it is set here in
        // the constructor.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // Closing the window only hides it, so the instance and its loaded state stay available
        // for the next show().
        stage.setOnCloseRequest(event -> hide());
    }
    
    /**
     * The parameter is used for both start and end fields; it puts the descriptor label and then
     * the field in a right-aligned row.
     */
    private HBox timeRangeHBox(String descriptor, TextField startTimeTF)
    {
    	HBox hbox = new HBox();
    	hbox.setSpacing(10);
    	hbox.setAlignment(Pos.CENTER_RIGHT);
    	hbox.getChildren().add(new Label(descriptor));
    	hbox.getChildren().add(startTimeTF);
    	return hbox;
    }
    
    private HBox timeType(RadioButton rb1, RadioButton rb2)
    {
    	HBox hbox = new HBox();
    	hbox.setSpacing(10);
    	hbox.setAlignment(Pos.CENTER_RIGHT);
    	hbox.getChildren().add(rb1);
    	hbox.getChildren().add(rb2);
    	return hbox;
    }

    private void initialise()
    {
        // The path field is not editable, so its text is only ever set by the chooser together
        // with csvFile. Import stays disabled until a file has been read.
        tfCSVFile.setEditable(false);
        btnImport.setDisable(true);
        
        cbChannels.setPrefWidth(200);
        tfCSVFile.setPrefWidth( 400);
        
        progressBar.setProgress(0);
        
        progressBarW = 200;
        progressBar.setMinWidth(progressBarW);
        progressBar.setPrefWidth(progressBarW);
        progressBar.setMaxWidth(progressBarW+0.5);

        showProgressBar(true);
        
        // Recording times are known before any file is chosen, so they are filled once here; the
        // custom and input fields wait for a file.
        recStartTimeTF.setText(timeRanges.getRecordingStartTime().formattedTimeUnit());
        recEndTimeTF.setText(timeRanges.getRecordingEndTime().formattedTimeUnit());
    }
    
    
    private void addListeners()
    {
    	// On any change to the checked set, the listener restyles every allowed channel, not just
    	// the one that changed. For example, with allowed channels [A, B, C] and checked [A, C], B
    	// is collected as unchecked; A and C lose strikethrough and get bold headers, and B's
    	// cells are struck through.
    	cbChannels.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>()
    	{
			@Override
			public void onChanged(Change<? extends String> changed)
			{
				// Ignore changes while the CSV file is being read
				if (!cbChannelsListenerEnabled)
					return;

				ObservableList<String> checkedItems = cbChannels.getCheckModel().getCheckedItems();
				List<String> uncheckedItems = new ArrayList<String>();

				// The allowed channels from the CSV header are the full item set, so anything not
				// in checkedItems counts as unchecked.
				CSVHeader csvHeader = csvReader.getHeader();
				List<String> csvHeaderColNames = csvHeader.getAllowedChannels();
				for (int i = 0; i < csvHeaderColNames.size(); ++i)
				{
					String csvHeaderColName = csvHeaderColNames.get(i);
					if (!checkedItems.contains(csvHeaderColName))
					{
						// This unchecked column not in checked columns list
						uncheckedItems.add(csvHeaderColName);
					}
				}

				// Update the columns in the spreadsheet
				for (int i = 0; i < checkedItems.size(); ++i)
				{
					String checkedColHeaderName = checkedItems.get(i);

					columnSelected(checkedColHeaderName, true);
				}

				// Strikethrough the cells of the unchecked columns
				for (int i = 0; i < uncheckedItems.size(); ++i)
				{
					String uncheckedColHeaderName = uncheckedItems.get(i);

					columnSelected(uncheckedColHeaderName, false);
				}

			}
    	});
    	
    	btnCSVFile.setOnAction(new EventHandler<ActionEvent>()
    	{
			@Override
			public void handle(ActionEvent event)
			{
				csvFileChooser();
			}
    	});

    	btnImport.setOnAction(new EventHandler<ActionEvent>()
    	{
			@Override
			public void handle(ActionEvent event)
			{
				csvImport();
			}
    	});
    	
    	btnCancel.setOnAction(new EventHandler<ActionEvent>()
    	{
			@Override
			public void handle(ActionEvent event)
			{
				cancel();
			}
    		
    	});
    	
    	
    }
    
    private void csvFileChooser()
    {
        // disable Import button
    	btnImport.setDisable(true);
    	
		FileChooser fileChooser = new FileChooser();

		String fileDirectory = previousDir;
		// Directory fallback order: this instance's previousDir, then the saved previous user
		// directory, then the default file directory. A path that does not exist becomes null,
		// which leaves the chooser at its default location.
		if (fileDirectory == null)
		{
			fileDirectory = AppProperties.getInstance().getPreviousUserDirectory();
			if (fileDirectory == null)
				fileDirectory = AppProperties.getInstance().getFileDirectory();
		}
		File initialDir = new File(fileDirectory);
		if (!initialDir.exists())
			initialDir = null;

		fileChooser.setInitialDirectory(initialDir);

		// Set Extension Filters
		FileChooser.ExtensionFilter csvExtFilter = new FileChooser.ExtensionFilter("CSV Files (." + csvExt + ")", "*." + csvExt);
		fileChooser.getExtensionFilters().add(csvExtFilter);

		// Set Dialog title
		fileChooser.setTitle("CSV File Selection");

		// Show open file dialog
		File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);

		// A cancelled dialog returns null, and csvFile and the fields are left unchanged.
		if (selectedFile == null)
			return;

		csvFile = selectedFile;
		tfCSVFile.setText(selectedFile.getAbsolutePath());

		previousDir = selectedFile.getParent();
		
        // enabled Import button
    	importButtonState();
    	
    	// Disable the listener while the CSV file is read
    	cbChannelsListenerEnabled = false;
		boolean ok = readCSV();
		if (!ok)
		{
			Alert alert = new Alert(AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("CSV reader error");
			String message = "An error occurred reading the .csv file";
			alert.setContentText(message);
			alert.showAndWait();
			btnImport.setDisable(true);
			cbChannelsListenerEnabled = true;
			return;
		}
		
		// The time range is read in a second pass over the same file path, after the preview has
		// been filled.
		ok = readCSVTimeRange();
		if (!ok)
		{
			Alert alert = new Alert(AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("CSV Import Error");
			alert.setHeaderText("CSV reader error");
			String message = "An error occurred extracting the custom channel time range from the .csv file";
			alert.setContentText(message);
			alert.showAndWait();
			btnImport.setDisable(true);
			cbChannelsListenerEnabled = true;
			return;
		}
        customStartTimeTF.setText(timeRanges.getCustomChannelsStartTime().formattedTimeUnit());
        customEndTimeTF.setText(timeRanges.getCustomChannelsEndTime().formattedTimeUnit());
        // The input range starts equal to the file's full custom-channel range, so an unedited
        // import covers every row; the user may narrow it.
        inputStartTimeTF.setText(timeRanges.getCustomChannelsStartTime().formattedTimeUnit());
        inputEndTimeTF.setText(timeRanges.getCustomChannelsEndTime().formattedTimeUnit());

        // The offset resets to zero for each newly chosen file.
        offsetTimeTF.setText("0nS");

		cbChannelsListenerEnabled = true;

        // enable Import button
    	btnImport.setDisable(false);
    }
    
    /**
     * Read the CSV file and fill the spreadsheet and channel list
     * @return - true if the file was read successfully
     */
    private boolean readCSV()
    {
		// readFile loads the header and data rows that are then read back through getHeader and
		// getDataRows.
		boolean ok = csvReader.readFile(csvFile.getAbsolutePath());
		if (!ok)
			return false;

		// Set the spreadsheet header and data based on the csv header and data
		// rows
		CSVHeader csvHeader = csvReader.getHeader();
		String timeColumn = csvHeader.getTimeUnits();
		List<String> allowedChannels = csvHeader.getAllowedChannels();

		CSVDataRows csvDataRows = csvReader.getDataRows();

		List<String> headerColumns = new ArrayList<String>();
		// Column 0 of the preview is the time-units column and column i+1 is allowedChannels[i];
		// each row's value list is placed in that order without reordering.
		headerColumns.add(timeColumn);
		headerColumns.addAll(allowedChannels);

		CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerColumns);

		List<CSVSpreadSheetDataRow> dataRows = new ArrayList<CSVSpreadSheetDataRow>();

		for (int row = 0; row < csvDataRows.size(); ++row)
		{
			CSVDataRow csvDataRow = csvDataRows.get(row);

			List<Double> rowValues = csvDataRow.getValues();

			CSVSpreadSheetDataRow spreadSheetDataRow = new CSVSpreadSheetDataRow(rowValues);

			dataRows.add(spreadSheetDataRow);
		}

		spreadsheetView.setHeaderAndDataRows(header, dataRows);

		// Add an additional row of blank cells
		spreadsheetView.addAdditionalDataRow();

		// Clearing and re-adding replaces the previous file's channels, and checkAll starts with
		// every channel selected. Because the listener is muted, all header cells are bolded
		// directly afterwards instead.
		cbChannels.getItems().clear();
		cbChannels.getItems().addAll(allowedChannels);

		cbChannels.getCheckModel().checkAll();

		makeHeaderCellsBold();

    	return true;
    }
    
    /**
     * Determine the time range and units for the custom channel data
     * @return - true if the time units were found
     */
    private boolean readCSVTimeRange()
    {
    	// readTimeRange returns {min Long, max Long, units String}, or null when a line cannot be
    	// parsed. A null units entry also signals failure.
    	Object[] timeRange = csvReader.readTimeRange(csvFile.getAbsolutePath());
    	// The casts require the elements to be Long, Long and String, in that order. Any other
    	// type throws ClassCastException.
    	if (timeRange == null)
    		return false;
    	long minTime = (Long)timeRange[0];
		long maxTime = (Long)timeRange[1];
		String timeUnits = (String)timeRange[2];
		if (timeUnits == null)
			return false;
		
		// Stores the range that csvFileChooser then formats into the custom and input fields.
		timeRanges.setCustomChannelsStartEndTimes(minTime, maxTime, timeUnits);
    	
    	return true;
    }

    private void columnSelected(String colHeaderName, boolean selected)
	{
    	// setStyle replaces a node's whole inline style, so any other inline style on these cells
    	// is replaced by the strikethrough setting.
    	String cellStyle;
    	if (selected)
    	{
    		cellStyle = "-fx-strikethrough: false;";
    	}
    	else
    	{
    		cellStyle = "-fx-strikethrough: true;";
    	}
    	
		List<Node> columnCellNodes = spreadsheetView.columnCellNodes(colHeaderName);
		for (int i = 0; i < columnCellNodes.size(); ++i)
		{
			Node cellNode = columnCellNodes.get(i);
			cellNode.setStyle(cellStyle);
		}
		
        // Only selected columns get their header re-bolded here; unselected headers keep whatever
        // style they already have.
        if (selected)
        	makeHeaderCellBold(spreadsheetView.columnIndex(colHeaderName));
    }
    
    private void makeHeaderCellBold(int columnIndex)
    {
        List<Node> headerCellNodes = spreadsheetView.headerCellNodes();
        // columnIndex maps the header name to a position in the header cell list, which starts
        // with the time column.
        Node headerCellNode = headerCellNodes.get(columnIndex);
        headerCellNode.setStyle("-fx-font-weight: bold;");
    }
    
    private void makeHeaderCellsBold()
    {
        List<Node> headerCellNodes = spreadsheetView.headerCellNodes();
        for (int i = 0;  i < headerCellNodes.size();  ++i)
        {
        	Node headerCellNode = headerCellNodes.get(i);
        	headerCellNode.setStyle("-fx-font-weight: bold;");
        }
    }

    /**
     * Each item is a header name that csvImport splits on spaces into channel, group and units.
     */
    public List<String> selectedChannels()
    {
    	return cbChannels.getCheckModel().getCheckedItems();
    }
    
    private void importButtonState()
    {
    	// Enable the Import button only when a csvFile is set
    	if (csvFile != null)
    		btnImport.setDisable(false);
    	else
    		btnImport.setDisable(true);
    }
    
    private void showProgressBar(boolean visible)
    {
    	progressBar.setVisible(visible);
    	hboxProgressBar.setVisible(visible);
    }

    private void clearSpreadSheetCells()
    {
        spreadsheetView.clearSpreadSheetCells();
    }
    
    private void cancel()
    {
    	hide();
    }
    
    private void csvImport()
    {
    	List<String> selectedChannels = selectedChannels();
    	
    	// With nothing checked, an information alert is shown and nothing is created or imported.
    	if (selectedChannels.isEmpty())
    	{
    		Alert alert = new Alert(AlertType.INFORMATION);
    		alert.initOwner(stage);
    		alert.setTitle("CSV Import Error");
    		alert.setHeaderText("Selected Channels");
    		alert.setContentText("No channels have been selected");
    		alert.showAndWait();
    		return;
    	}
    	
    	// Reset the progress bar
    	progressBar.setProgress(0);
    	
		// The file's line count is the task's total, so progress is measured in lines; the task
		// starts on its own thread before any channel is created.
		int numberLinesInCSVFile = csvReader.numberLinesInCSVFile(csvFile);
		progressTask = new CSVImportTask(progressBar.progressProperty(), numberLinesInCSVFile);
        Thread thread = new Thread(progressTask);
        thread.start();
        
    	// Create an empty sparse channel for each of the selected channels
    	for (int i = 0; i < selectedChannels.size(); ++i)
    	{
    		String selectedChannel = selectedChannels.get(i);
    		
            // Channel Group Units
    		String[] tokens = selectedChannel.split(" ");
    		String channel = tokens[0];
    		String group   = tokens[1];
    		String units   = tokens[2];
    		boolean usePrefix = false;
    		
    		// Create the sparse channel
    		SparseChannelHandler sparseChannelHandler = new SparseChannelHandler(group, channel, units, usePrefix);
    		// Channels are created one by one. On the first failure the error is shown and the
    		// method returns; channels created earlier in the loop remain, and the import does not
    		// run.
    		boolean ok = sparseChannelHandler.createChannel();
    		if (!ok)
    		{
    			String errMsg = sparseChannelHandler.getErrorMsg();
    			
    			Alert alert = new Alert(AlertType.ERROR);
        		alert.initOwner(stage);
        		alert.setTitle("CSV Import Error");
        		alert.setHeaderText("Creating Custom Channels");
        		alert.setContentText(errMsg);
        		alert.showAndWait();
        		
        		return;
    		}
    	}
    	
        String filePath  = csvFile.getAbsolutePath();
        // The delimiter is fixed to a comma regardless of the file's contents.
        String delimiter = ",";
        
        // Time range and offset are taken from the input fields
        String minTime = inputStartTimeTF.getText().trim();
        String maxTime = inputEndTimeTF.getText().trim();
        String offsetTime = offsetTimeTF.getText().trim();
        // Radio buttons in a ToggleGroup cannot be deselected by clicking, and elapsed time starts
        // selected, so a toggle is always selected here.
        RadioButton selectedRadioButton = (RadioButton)radioGroup.getSelectedToggle();
        boolean isElapsedTime = true;
        if (selectedRadioButton.getText().equals(unixTimeRB.getText()))
        	isElapsedTime = false;

        // Create an array of selected group:channel items used to import
        // the items from the spreadsheet
        String[] group_channels = new String[selectedChannels.size()];
        for (int i = 0;  i < selectedChannels.size();  ++i)
        {
        	String selectedChannel = selectedChannels.get(i);
        	
        	String[] tokens = selectedChannel.split(" ");
    		String channel = tokens[0];
    		String group   = tokens[1];
    		
    		String group_channel = group + ":" + channel;
    		
    		group_channels[i] = group_channel;
        }
        
        // Time and offset values are passed as the raw trimmed text from the fields; no parsing
        // happens in this class.
        CSVImporter csvImporter = new CSVImporter(filePath, delimiter, minTime, maxTime, offsetTime, isElapsedTime, group_channels, progressTask);

        // Run the import
        CmdStruct qpsCommand = csvImporter.importFile();
        // Success is signalled only by "OK" as the first response entry. Anything else shows the
        // importer's error message and leaves the window open.
        if (! qpsCommand.response.getFirst().equals("OK"))
        {
        	String errMsg = csvImporter.getErrorMsg();
			
			Alert alert = new Alert(AlertType.ERROR);
    		alert.initOwner(stage);
    		alert.setTitle("CSV Import Error");
    		alert.setHeaderText("CSV import");
    		alert.setContentText(errMsg);
    		alert.showAndWait();
    		
    		return;
        }
        
		// The map values hold channel and group at indexes 0 and 1 for each imported column; they
		// become (channel, group) pairs.
		Map<Integer, String[]> columnIndicesChannelGroupUnit = csvImporter.getColumnIndicesChannelGroupUnit();
		List<StringPair> channelGroups = new ArrayList<StringPair>();
		for (String[] ch_grp_unit : columnIndicesChannelGroupUnit.values())
		{
			channelGroups.add(new StringPair(ch_grp_unit[0], ch_grp_unit[1]));
		}
		updateDeviceChannels(channelGroups);

		// Delete the current DirAndFiles if they exist and regenerate
		CacheStats.getInstance().deleteStatsDirAndFiles();
		if (CacheStats.getInstance().isGenerateTimelineStats())
		{
			CacheStats.getInstance().deleteTimelineDirAndFiles();
		}

		CacheStats.getInstance().generateStatsFileFromExistingRecording_Con(true);

		// The window is hidden only after a successful import.
		hide();
    }
    
    /**
     * Get the sparse channel information from the stream file index and add the channels that are
     * currently not in the device channels
     * @param channelGroups - List<StringPair> channelGroups
     */
    private static void updateDeviceChannels(List<StringPair> channelGroups)
    {
		// The cast throws ClassCastException if Globals.chartWindowClass is not a
		// ChartWindowController.
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileIndex streamFileIndex = fileSource.getStreamFileIndex();
		List<SparseDataInFile> sparseDataList = streamFileIndex.getSparseDataList();

		// Device channels are taken from the stream control properties' stream source, which is
		// separate from the chart window's source used for the index above.
		DeviceChannels devChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();

		// Add deviceChannel entries for the csvImporter channels using
		// the corresponding ChannelInfoRecords from the StreamFileIndex
		for (StringPair chGrp : channelGroups)
		{
			String channel = chGrp.getKey();
			String group = chGrp.getValue();
			// Skipping registered pairs means importing into an existing channel does not add a
			// duplicate record.
			if (devChannels.isChannelInfoRecord(group, channel))
			{
				// Already setup
				continue;
			}

			// Find values in the sparseDataList
			for (int i = 0; i < sparseDataList.size(); ++i)
			{
				SparseDataInFile sparseDataInFile = sparseDataList.get(i);

				ChannelInfoRecord sparseCIR = sparseDataInFile.getChannelInfoRecord();
				if (sparseCIR.getGroup().equalsIgnoreCase(group) && sparseCIR.getName().equalsIgnoreCase(channel))
				{
					devChannels.addInfoRecord(sparseCIR);
					break;
				}
			}
		}

    }

    public void show()
    {
    	// Shows the stage built in the constructor with whatever state remains from earlier use.
    	stage.show();
    }
    
    public void hide()
    {
    	// Hiding keeps the stage and every field value, so a later show() resumes where the user
    	// left off.
    	stage.hide();
    }
}
