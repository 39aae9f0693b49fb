package application;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import properties.AppProperties;

import utils.javafx.QTooltip;

/**
 * The recording directory in the chart window's toolbar: where the next recording of a live device
 * goes (which the button changes, while no stream is running), or the directory of the recording
 * being viewed.
 */
public final class RecordingDirControl {

	private static RecordingDirControl instance;

	private final Label directoryLabel = new Label();
	private final Button changeButton = new Button("...");
	private String recordingDir = "";
	private boolean isLive = false;

	private RecordingDirControl() {
		changeButton.setTooltip(new QTooltip("Select the recording directory"));
		changeButton.setOnAction(event -> chooseDirectory());
	}

	public static synchronized RecordingDirControl getInstance() {
		if (instance == null) {
			instance = new RecordingDirControl();
		}
		return instance;
	}

	/**
	 * Puts the control in a chart window's toolbar (each window opened replaces the last).
	 */
	public void initialise(HBox container) {
		container.getChildren().setAll(directoryLabel, changeButton);
		show();
	}

	/**
	 * @param isLive true for the directory the next recording goes to, false for a recording
	 *               being viewed (which cannot be changed here)
	 */
	public void setRecordingDir(String recordingDir, boolean isLive) {
		this.isLive = isLive;
		setRecordingDir(recordingDir);
	}

	public void setRecordingDir(String recordingDir) {
		this.recordingDir = recordingDir == null ? "" : recordingDir;
		show();
	}

	/**
	 * @return whether the chart window is streaming (the directory cannot change then)
	 */
	public boolean isStreamStarted() {
		return Globals.streamingInterfaceClass != null
				&& Globals.streamingInterfaceClass.getIsStreamRunningProperty().get();
	}

	private void show() {
		directoryLabel.setText((isLive ? "Recording to: " : "Recording: ") + recordingDir);
		changeButton.setVisible(isLive);
		changeButton.setManaged(isLive);
	}

	private void chooseDirectory() {
		if (isStreamStarted()) {
			return;
		}
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Recording Directory");
		File current = new File(recordingDir);
		if (current.isDirectory()) {
			directoryChooser.setInitialDirectory(current);
		}
		File selected = directoryChooser.showDialog(Globals.primaryStage);
		if (selected != null) {
			String path = selected.getAbsolutePath();
			AppProperties appProperties = AppProperties.getInstance();
			appProperties.setArchiveRoot(path);
			appProperties.setNextRecordingRootPath(path);
			appProperties.setRecordingDirectoryPreference(path);
			setRecordingDir(path);
		}
	}
}
