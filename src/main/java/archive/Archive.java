/*
 * Opens recordings on disk and prepares the application to work with one. A recording is chosen
 * through a file chooser filtered to .qps files, or from a given file path. The file's parent
 * directory must hold data000.dat; oldest-format recordings are converted first, empty data
 * directories are repaired, and the recording is validated. openRecording then loads the
 * configuration, stats properties and storage format and publishes the directory through
 * Globals.selectedArchive. State is shared through the AppProperties, DataStorage and
 * Configuration singletons and Globals, so the order of these steps matters. dataFiles separately
 * lists a recording's per-channel data files.
 */
package archive;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.QPSStateChange;
import application.configuration.Configuration;
import application.userMessages.UserMessageDialog;

import archive.dsconverter.DataStorageAutoConverter;
import archive.dsconverter.DataStorageConverterDialog;

import com.quarch.qc.files.sparse.FileProperties;
import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.StorageType;
import com.quarch.qc.utils.Utilities;

import dataSource.DataStorage;
import dataSource.FileSource;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.EndRecordingAction;

import device.virtualDevice.VirtualDevice;

import utils.stats.CacheConfig;

public class Archive
{

	private static final Logger LOGGER = LoggerFactory.getLogger(Archive.class);

	/**
	 * Opens a recording picked through the file chooser shown over the given stage; returns the
	 * chosen .qps file's absolute path, or null when nothing was opened.
	 */
	public static String selectArchive(Stage stage, boolean mainApplication)
	{
		return selectRecordingDirectory(stage, mainApplication);
	}

	/**
	 * Opens the recording that holds the given file, without a dialog; returns the recording
	 * directory path rather than the file path, or null when opening fails.
	 */
	public static String selectArchive(String recordingFile, boolean mainApplication)
	{
		return selectRecording(recordingFile, mainApplication);
	}

	/***********
	 * Select a QPS recording
	 *
	 * @param stage                                          {@link Stage}
	 * @param mainApplication                                true if the application is at the main start state,
	 *                                                       not inside a recording
	 * @return recordingFile {@link String} if {@link File} is a valid Recording, null if opening failed
	 */
	private static String selectRecordingDirectory(Stage stage, boolean mainApplication)
	{
		// Read before the previous folder is overwritten further down, so openRecording can tell a
		// new archive from a change of archive.
		String currentRecDir = AppProperties.getInstance().getPreviousUserDirectory();
		FileChooser fileChooser = new FileChooser();

		String nextRecordingRootPath = AppProperties.getInstance().getNextRecordingRootPath();
		// A non-empty next recording root path takes precedence over the configured archive root
		// as the fallback start folder.
		String archiveRoot = (nextRecordingRootPath != null && !nextRecordingRootPath.isEmpty()) ? nextRecordingRootPath :
				                     AppProperties.getInstance().getArchiveRoot();

		// The previous folder is used only if it still exists, otherwise the archive root is
		// tried. Example: previous folder deleted, next root empty, archive root /data gives /data
		// as the start folder.
		if( AppProperties.getInstance().getPreviousUserDirectory() != null && ! AppProperties.getInstance().getPreviousUserDirectory().isEmpty() )
		{
			File prevUserDir = new File(AppProperties.getInstance().getPreviousUserDirectory());
			if( ! prevUserDir.exists() )
			{
				if (!archiveRoot.isEmpty())
				{
					fileChooser.initialDirectoryProperty().set(new File(archiveRoot));
				}
			}
			else
			{
				fileChooser.initialDirectoryProperty().set(prevUserDir);
			}
		}
		else if (!archiveRoot.isEmpty())
		{
			fileChooser.initialDirectoryProperty().set(new File(archiveRoot));
		}

		// Whatever the steps above chose, an unset start folder or one missing on disk ends up as
		// the user's home directory.
		if( fileChooser.initialDirectoryProperty().get() == null || ! fileChooser.initialDirectoryProperty().get().exists() )
		{
			File userHome = new File(System.getProperty("user.home"));
			fileChooser.initialDirectoryProperty().set(userHome);
		}

		String[] extFilters = {"*.qps"};
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("QPS Recording", extFilters));

		File selectedFile = fileChooser.showOpenDialog(stage);

		// Cancelling the chooser returns null with no state changed.
		if( selectedFile == null )
			return null;

		// Only a recording whose .qps version line parses to exactly 1.0 goes through conversion;
		// if conversion reports failure, opening stops here.
		boolean isV1DataStorage = isV1DataStorage(selectedFile);

		if( isV1DataStorage == true )
		{
			boolean continueOpeningRec = selectRecordingDirectory_v1(selectedFile, stage, mainApplication);
			if( continueOpeningRec == false )
				return null;
		}

		File selectedPath = selectedFile.getParentFile();

		// The folder is remembered as soon as a file is chosen, before any check, so the next
		// chooser starts there even if this recording is then rejected.
		AppProperties.getInstance().setPreviousUserDirectory(selectedPath.getPath());

		// Null here means the folder has no data000.dat, or it holds qpsArchive.txt.
		String selected = parseDirectoryPath(selectedPath);
		LOGGER.debug("User selected recording to open");

		if (selected == null) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setHeaderText("Recording Not Found");
			alert.setContentText("The selected directory does not contain a valid recording.");
			LOGGER.debug("The selected directory does not contain a valid recording");
			alert.showAndWait();
			return null;
		}

		// This check also stores the recording's version in the shared DataStorage format version,
		// which the alert below reads back for its message.
		boolean isSelectionOK = validateDataStorageVersion(selectedFile);
		if( isSelectionOK == false )
		{
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			String dsVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();
			String dsVersionMax = DataStorage.getInstance().getDataFormatVersion().getMaxAcceptableDataStorageVersionString();

			String userMsgLog = "This recording is not compatible with your version of QPS";
			String userMsg = (userMsgLog + "\n");
			userMsg += "The selected analysis version is inferred to be " + dsVersion + ", but this version of QPS only supports up to " + dsVersionMax + "\n\n";
			userMsg += "Please upgrade to the latest version at: www.vendor.example";

			alert.setHeaderText("Incompatible Recording");
			alert.setContentText(userMsg);
			LOGGER.debug(userMsgLog);
			alert.showAndWait();
			return null;
		}

		// Repair runs before validation, so validation sees the directory after any empty data
		// directories are removed; a failed repair does not stop opening.
		repairRecording(selected);

		// validateRecording returns false only when the recording fails its checks and the user
		// declines to continue.
		if (!validateRecording(selected)){
			return null;
		}

		// The previous folder captured at the start lets openRecording choose between the
		// new-archive and changing-archive states.
		openRecording(selected,currentRecDir);
		return selectedFile.getAbsolutePath();
	}

	/**
	 * The local flag picks the conversion path; as set, the automatic converter runs and its
	 * result alone decides whether opening continues.
	 */
	private static boolean selectRecordingDirectory_v1(File selectedFile, Stage stage, boolean mainApplication )
	{
		// switch between auto and user prompted conversion
		boolean user_prompted_conversion = false;

		boolean continueOpeningRec;
		if( user_prompted_conversion )
			continueOpeningRec = selectRecordingDirectory_v1_user_prompted_conversion( selectedFile, stage, mainApplication );
		else
			continueOpeningRec = selectRecordingDirectory_v1_auto_conversion( selectedFile );

		return continueOpeningRec;
	}

	/**
	 * Asks the user whether to convert; No is the default button, so pressing Enter declines. The
	 * converter dialog is shown only on Yes, and this path returns false in every case, so the
	 * current open attempt ends here.
	 */
	private static boolean selectRecordingDirectory_v1_user_prompted_conversion(File selectedFile, Stage stage, boolean mainApplication )
	{
		LOGGER.debug("The selected recording directory contains a previous data storage format that is no longer supported");
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setHeaderText("Incompatible Recording");
		String msg = "An incompatible recording was selected for this version of QPS\n\n";
		msg += "Would you like to convert the selected recording to the latest format?\n\n";
		msg += "Your original recording will remain unaltered after the conversion.";
		alert.setContentText(msg);
		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

		Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
		yesButton.setDefaultButton(false);
		Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
		noButton.setDefaultButton(true);

		Optional<ButtonType> selection = alert.showAndWait();
		if( selection.isPresent() && selection.get() == ButtonType.YES )
		{
			DataStorageConverterDialog dsConverterDialog = new DataStorageConverterDialog(selectedFile.getParent(), stage, mainApplication);
			dsConverterDialog.show();
		}

		return false;
	}

	/**
	 * Converts the recording in the .qps file's directory from the version parsed from its .qps
	 * file to the version the shared DataStorage currently reports, and returns the converter's
	 * success flag.
	 */
	private static boolean selectRecordingDirectory_v1_auto_conversion(File selectedFile)
	{
		LOGGER.debug("The selected recording directory contains a previous data storage format that is no longer supported");
		String srcRecDir = selectedFile.getParent();
		double srcDSVersionNumber = QPSFile.dsVersionNumber( QPSFile.qpsFileDSVersionLine(selectedFile) );
		double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

		DataStorageAutoConverter dataStorageAutoConverter = new DataStorageAutoConverter(srcRecDir, srcDSVersionNumber, dstDSVersionNumber);
		return dataStorageAutoConverter.convert();
	}

	/**
	 * Switches the application to the recording in recDir; currentRecDir is the previously open
	 * directory, or null.
	 */
	public static void openRecording(String recDir, String currentRecDir) {
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

		if (chartWindowController != null) {
			VirtualDevice virtualDev = chartWindowController.getVirtualDevice();

			// Another recording is deleted only when the live virtual device is responding and the
			// end-of-recording preference is DELETE.
			if ((virtualDev != null) && (virtualDev.isDeviceResponding()) &&
				AppProperties.getInstance().getEndRecordingAction().equals(EndRecordingAction.DELETE)) {
				FileSource fileSource = chartWindowController.getStreamSource().getRwFileSource();
				// the device's own recording is kept when it is the one being opened
				String liveDir = fileSource == null ? null : fileSource.getFullArchivePath();
				// File.equals compares the two paths as written, without resolving them to
				// canonical form.
				if (fileSource != null && (liveDir == null || !new File(liveDir).equals(new File(recDir)))) {
					fileSource.deleteAll();
				}
			}
		}

		// Example: a currentRecDir that is null or equal to recDir leaves NEW_ARCHIVE; moving from
		// /rec/a to /rec/b gives CHANGING_ARCHIVE.
		Globals.qpsStateChange = QPSStateChange.NEW_ARCHIVE;

		if (currentRecDir != null && !recDir.equals(currentRecDir)) {
			Globals.qpsStateChange = QPSStateChange.CHANGING_ARCHIVE;
		}

		// Configuration and recording stats are loaded before the storage format is set and before
		// the selection is published.
		readConfFile(recDir);
		readRecStatsFile(recDir);
		// the recording is read in its own storage format (the .qps dsVersion), whatever the preference
		DataStorage.getInstance().getDataFormatVersion().setDataFormatVersionFromQPSFile(recDir);

		AppProperties.getInstance().setPreviousUserDirectory(recDir);
		// The selected archive is published only after every loading step, and pending user
		// messages are cleared afterwards.
		Globals.selectedArchive.set(recDir);
		UserMessageDialog.getInstance().clearAll();
	}

	/***********
	 * select a filename which represents a QPS recording
	 *
	 * @param recordingFile                                  {@link String} filename which represents a recording
	 * @param mainApplication                                is the application at the main start state, not in a recording
	 * @return recording fileName {@link File} if {@link File} is a valid Recording, null if opening failed
	 */
	private static String selectRecording(String recordingFile, boolean mainApplication)
	{
		// Unlike the chooser path, this path skips the oldest-format conversion and the storage
		// version check.
		File selectedFile = new File(recordingFile);
		String selectedPath = selectedFile.getParent();

		// Read before it is overwritten, as selectRecordingDirectory does: openRecording compares
		// against it to tell a new archive from a change of archive.
		String currentRecDir = AppProperties.getInstance().getPreviousUserDirectory();
		AppProperties.getInstance().setPreviousUserDirectory(selectedPath);

		String selected = parseDirectoryPath(new File(selectedPath));

		if (selected == null) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setHeaderText("Recording Not Found");
			alert.setContentText("The selected directory did not contain a valid recording");
			// The alert is given the primary stage as owner only when that stage already has a
			// scene.
			final Scene primaryStageScene = Globals.primaryStage.getScene();
			if (primaryStageScene != null) {
				alert.initOwner(Globals.primaryStage);
			}
			alert.showAndWait();
			// Clearing the selection on failure leaves no recording selected.
			Globals.selectedArchive.set(null);
			return null;
		}

		repairRecording(selected);

		if (! validateRecording(selected)) {
			return null;
		}

		openRecording(selected, currentRecDir);
		return selectedPath;
	}

	/**
	 * Returns the directory path when it holds data000.dat. When it holds qpsArchive.txt, its
	 * parent path is stored as the archive root and null is returned even if data000.dat is
	 * present. Example: /data/archA with qpsArchive.txt stores /data; /data/rec1 with data000.dat
	 * returns /data/rec1; a missing directory returns null.
	 */
	private static String parseDirectoryPath(File selectedDirectory) {
		AppProperties ap = AppProperties.getInstance();
		String retVal = null;

		if (selectedDirectory.exists()) {
			if (new File(selectedDirectory.getPath() + AppProperties.fileSeparator + "qpsArchive.txt").exists()) {
				int pos = selectedDirectory.getPath().lastIndexOf(AppProperties.fileSeparator);

				// A negative position means the path has no separator, so no archive root is
				// stored.
				if (pos >= 0) {
					String archPathName = selectedDirectory.getPath().substring(0, pos);
					ap.setArchiveRoot(archPathName);
				}
			} else {
				String path = selectedDirectory.getPath() + AppProperties.fileSeparator + "data000.dat";
				if (new File(path).exists()) {
					retVal = selectedDirectory.getPath();
				}
			}
		}
		return retVal;
	}

	/**
	 * The version string from the .qps file is written into the shared DataStorage format version,
	 * and validity is then judged from that shared state, so this call changes what other code
	 * reads. Returns false when the string is rejected or the version is not acceptable.
	 */
	public static boolean validateDataStorageVersion(File selectedRecording)
	{
		String dsVersionLine = QPSFile.qpsFileDSVersionLine(selectedRecording);
		String dsVersion = QPSFile.dsVersion(dsVersionLine);
		boolean dsVersionStringOK = DataStorage.getInstance().getDataFormatVersion().setDataStorageVersion(dsVersion);
		if( dsVersionStringOK == false )
			return false;

		return DataStorage.getInstance().getDataFormatVersion().isValidDataStorageVersion();
	}

	/**
	 * A failed validation shows the validator's alert; the user may choose to continue, otherwise
	 * the selection is cleared and false is returned.
	 */
	public static boolean validateRecording(String selectedRecordingDir)
	{
		ArchiveValidation archiveValidation = new ArchiveValidation(selectedRecordingDir);
		boolean isValid = archiveValidation.validate();
		if( ! isValid )
		{
			boolean userResponseToContinue = archiveValidation.showAndWaitAlert();
			if( ! userResponseToContinue )
			{
				Globals.selectedArchive.set(null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when nothing needs repair or repair succeeded, and false only when repair
	 * fails.
	 */
	public static boolean repairRecording(String selectedRecordingDir)
	{
		ArchiveRepair archiveRepair = new ArchiveRepair(selectedRecordingDir);
		if( archiveRepair.inNeedOfRepair() )
		{
			boolean repairOK = archiveRepair.repair();
			if( ! repairOK )
				return false;
		}

		return true;
	}

	/******
	 * Load a qps recording config
	 *
	 * @param recordingDir {@link String} directory of the recording
	 */
	public static void readConfFile(String recordingDir)
	{
		// An existing conf.xml is loaded; otherwise a new configuration file is created for the
		// recording directory.
		File confFile = new File(recordingDir + File.separator + "conf.xml");
		if( confFile.exists() )
		{
			// The directory is set before loading so the shared Configuration works on this
			// recording's file.
			Configuration.getInstance().setConfFileDir(recordingDir);
			Configuration.getInstance().loadConfig();
		}
		else
		{
			Configuration.getInstance().createNewFile(recordingDir);
		}
	}

	/******
	 * Load a qps recording stats cache configuration
	 *
	 * @param recordingDir {@link String} directory of the recording
	 */
	public static void readStatsFile(String recordingDir)
	{
		CacheConfig cacheConfig = new CacheConfig(recordingDir);
		cacheConfig.configure();
	}

	/******
	 * Load a qps recording stat properties
	 *
	 * @param recordingDir {@link String} directory of the recording
	 */
	public static void readRecStatsFile(String recordingDir)
	{
		// The path is set on the shared manager before loading, so the properties are read for
		// this recording.
		AppProperties.getInstance().getRecordingStatPropertiesManager().setRecordingFilePath(recordingDir);
		AppProperties.getInstance().getRecordingStatPropertiesManager().loadRecordingStatProperties();
	}

	public static boolean isV1DataStorage(File selectedFile)
	{
		String dsVersionLine = QPSFile.qpsFileDSVersionLine(selectedFile);
		double dsVersion = QPSFile.dsVersionNumber(dsVersionLine);
		// The comparison is exact: only a version line that parses to precisely 1.0 counts as the
		// oldest format.
		return (dsVersion == 1.0);
	}

	public static void checkAndConvertOldRecording(File recordingFile)
	{
		// The recording may be given as its directory; the version is in its .qps file.
		if( recordingFile.isDirectory() )
			recordingFile = QPSFile.qpsFile(recordingFile.getPath());
		// A directory with no .qps file gives null and nothing is converted; the conversion result
		// is not passed back.
		if( recordingFile != null && isV1DataStorage(recordingFile) == true )
		{
			selectRecordingDirectory_v1_auto_conversion(recordingFile);
		}
	}

	/**
	 * Each .dat file has a data directory of the same base name, e.g. data000.dat and data000/.
	 * Each file in that directory is paired with the channel record its name gives; other files
	 * are skipped.
	 */
	public static List<FileProperties> dataFiles(File recDir)
	{
		// Returns an empty list when recDir cannot be listed; entries follow the order listFiles
		// gives, which it does not guarantee.
		List<FileProperties> dataFiles = new ArrayList<>();

		File[] datFiles = recDir.listFiles( new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name)
			{
				// The match ignores case, so DATA000.DAT is included.
				return name.toLowerCase().endsWith(".dat");
			}
		} );

		if( datFiles == null )
			return dataFiles;

		for( File datFile : datFiles )
		{
			RecordingMetaData rmd = new RecordingMetaData(datFile);
			boolean readOK = rmd.read();
			// If any .dat file's metadata cannot be read, scanning stops and the files gathered so
			// far are returned.
			if( readOK == false )
			{
				LOGGER.error("Error reading {}", datFile.getAbsolutePath());
				return dataFiles;
			}

			String fileNameExt = datFile.getName();
			String fileName = Utilities.filenameNoExtension(fileNameExt);

			// Example: data101.dat maps to the directory data101 beside it.
			File dataDir = new File(recDir.getAbsolutePath() + File.separator + fileName);
			// listFiles gives null when the directory is missing or cannot be read, so such a .dat
			// file adds nothing.
			File[] dataDirFiles = dataDir.listFiles();

			if( dataDirFiles != null )
			{
				int numberDataDirFiles = dataDirFiles.length;

				if( numberDataDirFiles > 0 )
				{
					for(int i = 0; i < numberDataDirFiles; ++i)
					{
						File dataDirFile = dataDirFiles[i];
						// The channel record supplies the data type, storage type and digital flag
						// passed into each FileProperties; names it does not recognise are
						// skipped.
						ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataDirFile.getName());
						if( chRecord == null )
							continue;
						DataType dataType = chRecord.dataType();
						StorageType storageType = chRecord.storageType();
						boolean isDigital = chRecord.isDigital();
						FileProperties fileProperties = new FileProperties(dataDirFile, dataType, storageType, isDigital);
						dataFiles.add(fileProperties);
					}
				}
			}
		}

		return dataFiles;
	}
}
