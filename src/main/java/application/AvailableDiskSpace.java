package application;

import application.userMessages.UserMessageDialog;

import java.io.File;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import utils.javafx.QTooltip;

/**
 * The free space on the disk that recordings go to, shown in the chart window's toolbar. Below
 * 110 % of the minimum free space it is shown as a warning; at the minimum a running stream is
 * stopped, as the recording could no longer be written safely.
 */
public class AvailableDiskSpace {

	private static final Logger LOGGER = LoggerFactory.getLogger(AvailableDiskSpace.class);

	private final StreamingInterface streamingInterface;
	private final ReadOnlyBooleanProperty isStreamRunning;
	private final Label freeSpaceLabel = new Label();

	public AvailableDiskSpace(StreamingInterface streamingInterface, ReadOnlyBooleanProperty isStreamRunning, HBox container) {
		this.streamingInterface = streamingInterface;
		this.isStreamRunning = isStreamRunning;
		freeSpaceLabel.setTooltip(new QTooltip("Free space on the recording disk"));
		container.getChildren().add(freeSpaceLabel);
		update();
	}

	public void update() {
		String recordingRoot = AppProperties.getInstance().getNextRecordingRootPath();
		File directory = recordingRoot == null ? null : existingAncestor(new File(recordingRoot));
		if (directory == null) {
			freeSpaceLabel.setText("Free: unknown");
			return;
		}
		long freeBytes = directory.getUsableSpace();
		long minimumFreeSpace = AppProperties.getInstance().getMinimumFreeSpace();
		freeSpaceLabel.setText("Free: " + FileUtils.byteCountToDisplaySize(freeBytes));
		freeSpaceLabel.getStyleClass().removeAll("disk-space-low", "disk-space-limit");

		if (freeBytes < minimumFreeSpace) {
			freeSpaceLabel.getStyleClass().add("disk-space-limit");
			if (isStreamRunning.get()) {
				LOGGER.warn("Free disk space {} is below the limit {}; stopping the stream", freeBytes, minimumFreeSpace);
				streamingInterface.stopStream();
				UserMessageDialog.showError("Low Disk Space",
						"The disk space limit has been reached, so the stream was stopped.",
						UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
						UserMessageDialog.NotificationBehaviour.ACTIVE);
			}
		} else if (freeBytes < minimumFreeSpace * 1.1) {
			freeSpaceLabel.getStyleClass().add("disk-space-low");
		}
	}

	/**
	 * The recording root may not exist yet; its nearest existing parent is on the same disk.
	 */
	private static File existingAncestor(File file) {
		File candidate = file.getAbsoluteFile();
		while (candidate != null && !candidate.exists()) {
			candidate = candidate.getParentFile();
		}
		return candidate;
	}
}
