package application;

import ElraVio.FXChart2d;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.userMessages.UserMessageIndicatorButton;

import gartaLin.GartaLinControls;

import csvUtils.CSVOptions;
import csvUtils.CSVSave;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.LoopRecordingManager;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import utils.javafx.QAnimationTimer;
import utils.javafx.QTooltip;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

	private AvailableDiskSpace availableDiskSpace;
    public HBox toolbarFreeDiskSpaceIndicatorContainer;
    public HBox toolbarMessageIndicatorContainer;
    public HBox toolbarRecordingDirContainer;
	public HBox zoomControlContainer;
	public HBox scaleControlContainer;
	public ToggleButton hoverHighlightButton;
	private FXChart2d mainChart2dCanvas;
	private final Snapshot snapshot = new Snapshot(this);
	private StreamToggleButton streamToggleButton;
	private final BooleanProperty hoverHighlight = new SimpleBooleanProperty(true);
	private Duration lastWindowDuration = null;
	private ZoomControl zoomControl;
	private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
	private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);

    @FXML
    private Button btnSnapshot;
    @FXML
    public Button btnConnectionType;
    @FXML
    private Button btnSaveAs;
    @FXML
    private HBox hboxStreamingControls;

    private GartaLinControls gartaLinControls;

    protected String recordingName = "";
    private StreamControlProperties streamControlProperties;

    @Deprecated
	public void saveRange_PREV(StreamSourceView sourceView, SourceDetails[] sourceDetails)
	{
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording", "*qps");
		fileChooser.getExtensionFilters().add(extFilter);
		AppProperties appProperties = AppProperties.getInstance();
		if (appProperties.getPreviousUserDirectory() != null && !appProperties.getPreviousUserDirectory().isEmpty())
		{
			File prevUserDir = new File(appProperties.getPreviousUserDirectory());
			if (prevUserDir.exists())
			{
				// If current dir contains qps files then set the dir to the parent
				// as this must be a recording dir, not a save dir
				File [] childIdFiles = prevUserDir.listFiles((File dir, String name) -> name.toLowerCase().endsWith("qps"));
				if (childIdFiles != null && childIdFiles.length > 0)
				{
					prevUserDir = prevUserDir.getParentFile();
				}
				fileChooser.initialDirectoryProperty().set(prevUserDir);
			}
		}
		File dstFileName = fileChooser.showSaveDialog(Globals.primaryStage);
		// A null file means the dialog was dismissed, and nothing is saved.
		if (dstFileName != null)
		{
			String selectedExt = fileChooser.getSelectedExtensionFilter().getDescription();
			if (selectedExt.equals(extFilter.getDescription()))
			{
				// If user did not specify extension, add it for them
				if (!dstFileName.getName().endsWith(".qps"))
				{
					// ".qps" is appended only when the recording filter was chosen and the name
					// does not already end with it.
					dstFileName = new File(dstFileName.getParent(), dstFileName.getName()+".qps");
				}
			}

			String dstRecordingName = dstFileName.getName();
			// The folder name is the file name minus its last four characters, ".qps". Example:
			// "run1.qps" gives a folder "run1" beside the file.
			File targetDir = new File(dstFileName.getParent() + AppProperties.fileSeparator + (dstRecordingName.substring(0,dstRecordingName.length()-"qps".length()-1)));
			// An existing directory is never written into. The user gets an error instead.
			if (! targetDir.exists())
			{
				// Create destination directory
				if (targetDir.mkdirs())
				{
				    SaveDataStructList saveDataStructList = new SaveDataStructList();

				    // Each indexed file set takes the SourceDetails at the same index, so
				    // sourceDetails must hold at least nFileSets entries.
				    int nFileSets = sourceView.roFileSource.fileSet.indexedFileSets.size();
					for (int i = 0; i < nFileSets; i++)
					{
                        SaveDataStruct sds = new SaveDataStruct(sourceDetails[i], targetDir, dstRecordingName, getAnnotations());
                        saveDataStructList.addSaveDataStruct(sds);
					}

					// This must run before saveAsAnimationTimer.start() further down, because it
					// is what creates saveAsAnimationTimer. The listeners are also attached before
					// the save begins, so no progress or completion change is missed.
					initUIFeedback(saveDataStructList);

					// Create and show status dialog
					showSaveStatus(null, SaveAsProgressDialog.ExportType.DATA_FILE);
					sourceView.saveRangeAs(saveDataStructList);
					// Register progress indicator update
					saveAsAnimationTimer.start();
					// Update app properties with location of last save
					appProperties.setPreviousUserDirectory(targetDir.getAbsolutePath());

					if (LoopRecordingManager.getInstance().isEnabled())
					{
						try
						{
							// Loop-recording data is written only after every data file set
							// reports complete, checked once a second. It goes into the same
							// target directory. An interrupt ends the wait with a
							// RuntimeException.
							while (!saveDataStructList.getComplete())
							{
								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
									throw new RuntimeException(e);
								}
							}
							LoopRecordingManager.getInstance().save(targetDir);
						}
						catch (IOException e)
						{
							throw new RuntimeException(e);
						}
					}
				}
				else
				{
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Save Error");
					alert.setHeaderText("");
					alert.setContentText("Unable to create the save directory.");
					alert.showAndWait();
				}
			}
			else
			{
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Save Error");
				alert.setHeaderText("");
				alert.setContentText("An archive by that name already exists.");
				alert.showAndWait();
			}
		}
	}

	private long getMaxCSVLineCount(SourceDetails[] sourceDetails)
	{
		// Starting at Long.MIN_VALUE lets any count replace it. An empty array returns
		// Long.MIN_VALUE. Record numbers are inclusive: first 10 and last 19 give 10 lines.
		long retVal = Long.MIN_VALUE;
		for (SourceDetails sd : sourceDetails)
		{
			long lineCount = sd.lastRecordNumber - sd.firstRecordNumber + 1;
			if (retVal < lineCount)
			{
				retVal = lineCount;
			}
		}
		return retVal;
	}

	public void exportRangeAsCSV(SourceDetails[] sourceDetails)
	{
		CSVOptions csvOptions = new CSVOptions();
		// The line count is set before the dialog opens so the dialog can use it. The private
		// overload computes it again.
		csvOptions.dataSetLines = getMaxCSVLineCount(sourceDetails);
		CSVSave csvs = new CSVSave(Globals.primaryStage, csvOptions, CSVSave.ExportType.TRACE, true, false);
		csvs.show();
		// A cancelled dialog exports nothing.
		if (csvOptions.canceled)
		{
			return;
		}
		exportRangeAsCSV(csvOptions, sourceDetails, false);
	}


	private String exportRangeAsCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync)
	{
		csvOptions.dataSetLines = getMaxCSVLineCount(sourceDetails);
		return saveToCSV(csvOptions, sourceDetails, runAsSync);
	}

	public final AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
	public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);

    private String saveToCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync)
    {
    	File selectedFile = csvOptions.csvFile;
    	boolean saveError = false;

    	// Only one CSV save runs at a time. A second caller gets the message back at once and
    	// nothing is written. The flag is cleared at the end on every path, because all exceptions
    	// are caught.
    	if (! csvSaveInProgress.compareAndSet(false, true))
    	{
    		// Only run if no save currently in progress
    		return "Cannot save while another save is in progress";
    	}

    	try
    	{
    		// With no file chosen, nothing is written and "OK" is still returned.
    		if (selectedFile != null)
    		{
    			String dstRecordingName = selectedFile.getName();
    			String directoryName = "";
    			int extPos = dstRecordingName.lastIndexOf(".");
    			// extPos > 0 keeps a name that only starts with a dot, such as ".csv", whole.
    			// Example: "trace.csv" gives the directory "trace".
    			if (extPos > 0)
    			{
    				directoryName = dstRecordingName.substring(0, extPos);
    			}
    			else
    			{
    				directoryName = dstRecordingName;
    			}

    			// Initialise data to be written to CSV
    			File targetDir = new File(selectedFile.getParent() + AppProperties.fileSeparator + directoryName);
				SaveDataStruct saveDataStruct = new SaveDataStruct(sourceDetails, targetDir, dstRecordingName, getDeviceChannelsRef(), getAnnotations());
				saveDataStruct.linesPerFile = csvOptions.linesPerFile;
				saveDataStruct.useOneFile = csvOptions.forceOneFile;
				initUIFeedback(saveDataStruct);
				// Create and show status dialog
				Platform.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						showSaveStatus(saveDataStruct, SaveAsProgressDialog.ExportType.CSV_FILE);
					}
				});

				StreamSourceView dataView = this.getStreamSource().createView(0);
				DataCSVExporter exporter = null;
				// Exports all channels or only the selected ones, depending on the options.
				if (csvOptions.isExportingAllChannels())
				{
					exporter = new DataCSVAllExporter(dataView, saveDataStruct, csvOptions);
				}
				else
				{
					exporter = new DataCSVSelectionExporter(dataView, saveDataStruct, csvOptions);
				}
				exporter.export();
				// Register progress indicator update
				if (saveAsAnimationTimer != null)
				{
					saveAsAnimationTimer.start();
					if (runAsSync)
					{
						// Wait for save completion before exiting
						while (saveAsAnimationTimer != null)
						{
							Thread.sleep(50);
						}
					}
				}
    		}
    	}
    	catch (Exception e)
    	{
    		// Any failure, including an interrupt during the wait, is reported as "Error During
    		// Save".
    		saveError = true;
    	}

		csvSaveInProgress.set(false);
		if (saveError)
		{
			return "Error During Save";
		}
		return "OK";
    }

    private void initUIFeedback(SaveDataStructList saveDataStructList)
    {
    	StringProperty currentDestFileNameProperty = saveDataStructList.getCurrentDestFileNameProperty();
    	BooleanProperty completeProperty = saveDataStructList.getCompleteProperty();
    	initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStructList.fileCopyPercent, saveDataStructList.fileCount, saveDataStructList.numberOfFiles);
    }

    @Deprecated
    private void initUIFeedback(SaveDataStruct saveDataStruct)
    {
    	StringProperty currentDestFileNameProperty = saveDataStruct.currentDestFileName;
    	BooleanProperty completeProperty = saveDataStruct.complete;
    	// If target consists of multiple save directory runnables then link atomics to allow UI to monitor combined progress
    	saveDataStruct.linkAtomics();

    	// The linked counters combine the progress of several save directories into one figure for
    	// the dialog.
    	initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStruct.linkedFileCopyPercent, saveDataStruct.linkedFileCount, saveDataStruct.linkedNumberOfFiles);
	}

	private void initUIFeedback(StringProperty currentDestFileNameProperty, BooleanProperty completeProperty, AtomicInteger fileCopyPercent, AtomicInteger fileCount, AtomicInteger numberOfFilesValue)
	{
		// Every call adds new listeners and replaces saveAsAnimationTimer. Any earlier timer is no
		// longer referenced here.
		currentDestFileNameProperty.addListener((observable, oldValue, newValue) -> _lambda$initUIFeedback$0(observable, oldValue, newValue));
		completeProperty.addListener((observable, oldValue, newValue) -> _lambda$initUIFeedback$2(observable, oldValue, newValue));

		saveAsAnimationTimer = new QAnimationTimer(0.5)
		{
			@Override
			public void handleUpdate(long nowNS)
			{
				if (showSaveStatusDialog != null)
				{
					showSaveStatusDialog.setCurrentFilePercentage(fileCopyPercent.get());
                    // Set to true on each tick once the dialog exists. Nothing in this class
                    // resets it.
                    csvSaveInProgress2.set(true);
					showSaveStatusDialog.setFileProgress(fileCount.get(), numberOfFilesValue.get());
				}
			}
		};
	}

	private void initDiskSpaceDisplay()
	{
		Timeline diskSpacePoll = new Timeline();
		diskSpacePoll.setCycleCount(Timeline.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		// Polls free disk space every 2000 ms for as long as the timeline is alive. It is never
		// stopped here.
		diskSpacePoll.getKeyFrames().add(new KeyFrame(javafx.util.Duration.millis(2000), event -> _lambda$initDiskSpaceDisplay$0(event), new KeyValue [] {}));
		diskSpacePoll.play();
	}

	private void displayFreeDiskSpace()
	{
		availableDiskSpace.update();
	}

	/**
	 * These are static, so one command-line snapshot request applies to every controller instance.
	 */
	private static boolean wantComandLineSnapshot = false;
	private static String[] wantComandLineSnapshot_params = null;
	private static String wantComandLineSnapshot_filePath = null;

	/**
	 * When creating extra threads, they should be assigned names so that there are not a whole load of thread names which are just "Thread-n"
	 */
	private static int threadNumber = 0;

	private void takeSnapshot(String fullArchivePath, boolean userFileName)
	{
		// A snapshot requested from the command line takes priority over the chart selection. Its
		// file path, if given, replaces fullArchivePath.
		if (wantComandLineSnapshot)
		{
			if (wantComandLineSnapshot_filePath == null)
			{
				snapshot.takeSnapshot(fullArchivePath, userFileName, wantComandLineSnapshot_params);
			}
			else
			{
				snapshot.takeSnapshot(wantComandLineSnapshot_filePath, userFileName, wantComandLineSnapshot_params);
			}
		}
		else
		{
			snapshot.takeSnapshotFromSelection(fullArchivePath, userFileName);
		}
	}

	private void initControls()
	{
		updateConnectionInfoButton(Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() != null);
		Image highlightImage = new Image(this.getClass().getResource("/application/icons/highlight_24dp_000000.png").toExternalForm(), 28, 20, true, true);
		ImageView highlightImageView = new ImageView(highlightImage);
		hoverHighlightButton.setGraphic(highlightImageView);
		hoverHighlightButton.setTooltip(new QTooltip("Toggle whether hovering the mouse over a channel or group name in a tab should cause the corresponding chart lines to be highlighted"));

		// hoverHighlight starts true, so the button starts selected, and each side follows the
		// other.
		hoverHighlightButton.selectedProperty().bindBidirectional(hoverHighlight);

		btnSnapshot.setOnAction(event -> _lambda$initControls$0(event));
		btnSnapshot.setTooltip(new QTooltip("Save Snapshot"));

		zoomControl = new ZoomControl(
				() -> mainChartWindowLocationManager.getCurrentWindowLocation().getDuration(),
				duration ->
					{
						// Change duration when user changes fixed range options
						mainChartWindowLocationManager.changeWindowDuration(duration, true, true);
						// The chosen duration is remembered, so the Full button restores it
						// instead of the computed default.
						lastWindowDuration = duration;
					}
		);
		mainChartWindowLocationManager.addWindowLocationListener(location ->
		{
			zoomControl.refreshCurrentValue(location);
		});
		zoomControlContainer.getChildren().add(zoomControl.getPane());

		
		availableDiskSpace = new AvailableDiskSpace(this, this.isStreamRunningProperty, toolbarFreeDiskSpaceIndicatorContainer);
		
		UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
		toolbarMessageIndicatorContainer.getChildren().add(userMessageIndicatorButton.getNode());

		RecordingDirControl.getInstance().initialise(toolbarRecordingDirContainer);

		gartaLinControls = new GartaLinControls();
		scaleControlContainer.getChildren().add(gartaLinControls.getContent());

		gartaLinControls.setOnFullButtonClicked(() ->
		{
			// User resets chart to full range and maximised vertical
			mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
			// Before the user has picked a duration, the default calculation is used.
			Duration intendedDuration = lastWindowDuration != null ? lastWindowDuration : calculateDefaultWindowDuration();
			mainChartWindowLocationManager.changeWindowDuration(intendedDuration, true, true);
			timelineWindowLocationManager.setMaximized();
		});

		gartaLinControls.setOnAutoScrollToggle(autoScrollOn -> {
			boolean paused = ! autoScrollOn;

			// Turning auto-scroll off fixes the window where it is. Turning it on returns to
			// rolling mode and maximises the vertical and timeline ranges.
			if (paused)
			{
				// Currently rolling so pause
				mainChartWindowLocationManager.setFixedLocation();
			}
			else
			{
				mainChartWindowLocationManager.setRollingMode();
				mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
				timelineWindowLocationManager.setMaximized();
			}
		});

		// The toggle is synced once now and then on every mode change, including changes that do
		// not come from this toggle.
		gartaLinControls.setAutoScrollEnabled(mainChartWindowLocationManager.getLocationMode() == TimeLocationMode.ROLLING_LATEST);
		mainChartWindowLocationManager.addLocationModeListener(mode -> gartaLinControls.setAutoScrollEnabled(mode == TimeLocationMode.ROLLING_LATEST));

        Globals.STREAM_CONTROL_PROPERTIES.setOnToggleStream(this::onToggleStreaming);

        this.streamToggleButton = new StreamToggleButton(this.streamControlProperties, true);
        hboxStreamingControls.getChildren().add(this.streamToggleButton.getNode());

        btnSaveAs.setOnAction(event -> _lambda$initControls$7(event));
        btnSaveAs.setTooltip(new QTooltip("Save As..."));

	}

    public void onToggleStreaming(boolean userInteractionExpected, boolean start)
    {
        if (start)
        {
            if (streamControlProperties.hasNextScriptRecordingPath())
            {
                this.recordingName = streamControlProperties.getScriptRecordingName();
            }
            else
            {
                // Cleared when no script path is pending, so an earlier script's name is not
                // reused.
                this.recordingName = "";
            }
            this.startStream(userInteractionExpected);
        }
        else
        {
            this.stopStream();
        }
    }

	private void updateConnectionInfoButton(boolean live)
	{
		if (live)
		{
			String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
			if (connectedDevice != null)
			{
				// connectedDevice must contain ':'. Without one, indexOf returns -1 and substring
				// throws StringIndexOutOfBoundsException.
				String conType = connectedDevice.substring(0,connectedDevice.indexOf(":"));
				Image infoButtonImage;
				// Only an exact "USB" prefix shows the USB icon. Every other type shows the LAN
				// icon.
				if (conType.equals("USB"))
				{
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/usb-icon.png").toExternalForm(), 28, 20, true, true);
				}
				else
				{
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/lan-icon.png").toExternalForm(), 28, 20, true, true);
				}

				btnConnectionType.setOnAction(e -> _lambda$updateConnectionInfoButton$0(e));
				btnConnectionType.setTooltip(new QTooltip("Device Connected Over: " + conType));
				ImageView view = new ImageView(infoButtonImage);
				btnConnectionType.setGraphic(view);
				btnConnectionType.setVisible(true);
			}
			else
			{
				btnConnectionType.setVisible(false);
			}
		}
		else
		{
			// When there is no live connection, the same button opens the recording properties
			// instead.
			Image infoButtonImage = new Image(this.getClass().getResource("/application/icons/quick_reference_24dp_000000_FILL0_wght400_GRAD0_opsz24.png").toExternalForm(), 28, 20, true, true);
			btnConnectionType.setOnAction(e -> _lambda$updateConnectionInfoButton$1(e));
			btnConnectionType.setTooltip(new QTooltip("Recording Properties"));
			ImageView view = new ImageView(infoButtonImage);
			btnConnectionType.setGraphic(view);
			btnConnectionType.setVisible(true);
		}
	}

    /**
     * The queue is unbounded. Producers never block, and the reader thread takes one entry at a
     * time.
     */
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
    private Thread mainChartDataReadTask = null;
    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
	private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);

	private SaveAsProgressDialog showSaveStatusDialog;
	private QAnimationTimer saveAsAnimationTimer;

    private void createMainChartDataReadTask()
    {
        mainChartDataReadTask = new Thread(() ->
        {
            boolean terminateThread = false;
            while (!terminateThread)
            {
                try
                {
                    // Note: this call will block while the queue is empty...
                    GroupedSourceDataBufferLists groupedDataBufferList = mainChartDataQ.take();

                    // Only a non-empty first group counts as data. A null or empty one is handled
                    // by its error code.
                    if ( groupedDataBufferList.get(0) != null && !groupedDataBufferList.get(0).bufferList.isEmpty() )
                    {
                        // Pass groupedDataBufferList into main chart visualisation to collect all the data and place in main chart data buffer
                        this.mainChart2dCanvas.mainView.setDataBufferList(groupedDataBufferList);

                        // Re-create the main chart data mapped array because the underlying data has changed
                        this.mainChart2dCanvas.createMappedData();
						// The view is marked ready only after the mapped data has been rebuilt
						// from the new buffers.
						this.mainChart2dCanvas.mainView.status.setReady();    
                    }
					else
					{
						if ( groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange )
						{
							// No data for the range frees the view instead of marking it ready.
							this.mainChart2dCanvas.mainView.status.setFree();
						}
						else
						{
							if ( groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData )
							{
								this.mainChart2dCanvas.mainView.status.setReady();
							}
							else
							{	// Must be a bad call
								// Any other error code ends the reader thread. Data queued after
								// that is never consumed.
								terminateThread = true;
							}
						}
					}
					// TODO this might not be the correct place to set this...
					this.blockMainChartDataDrawUntilReread.set(false);
                }
                catch (InterruptedException e)
                {
					// An interrupt is logged and the loop keeps going. Only an unrecognised error
					// code stops the thread.
					LOGGER.error("Interrupt in mainChartDataReadTask", e);
                }
            }
        }, "CDataRead-"+(threadNumber++) );
        mainChartDataReadTask.start();
    }

}
