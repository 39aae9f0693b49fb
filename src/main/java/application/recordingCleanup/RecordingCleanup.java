package application.recordingCleanup;

import application.QPSFile;
import application.userMessages.UserMessageDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

/**
 * Finds the recordings left in the recording directory by streams that were not to be kept (their
 * .qps file still reads "State: TEMP", as QPS ended before deleting them). When there are more
 * than the preference allows, the user is told and offered to delete them.
 */
public class RecordingCleanup {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecordingCleanup.class);

	static final String HEADER = "Undeleted Recordings";

	private final String recordingDirectory;

	public RecordingCleanup(String recordingDirectory) {
		this.recordingDirectory = recordingDirectory;
	}

	public void cleanup() {
		List<File> undeletedRecordings = undeletedRecordings();
		int limit = AppProperties.getInstance().getMaxUndeletedRecordings();
		if (undeletedRecordings.size() <= limit) {
			return;
		}

		String content = undeletedRecordings.size() + " recordings of streams that were not kept remain in "
				+ recordingDirectory + ".\nDelete them to free the disk space.";
		Map<String, EventHandler<ActionEvent>> buttonActions = new LinkedHashMap<>();
		buttonActions.put("Delete", event -> {
			deleteRecordings(undeletedRecordings);
			UserMessageDialog.removeError(HEADER, content);
		});
		UserMessageDialog.showError(HEADER, content, buttonActions,
				UserMessageDialog.DuplicateBehaviour.REPLACE,
				AppProperties.getInstance().getUndeletedRecordingLimitNotificationBehaviour(),
				UserMessageDialog.NotificationBehaviour.ACTIVE);
	}

	/**
	 * @return the recording directories directly under the recording directory whose state is TEMP
	 */
	private List<File> undeletedRecordings() {
		List<File> undeleted = new ArrayList<>();
		File[] directories = new File(recordingDirectory).listFiles(File::isDirectory);
		if (directories == null) {
			return undeleted;
		}
		for (File directory : directories) {
			File qpsFile = QPSFile.qpsFile(directory.getAbsolutePath());
			if (qpsFile != null && "TEMP".equals(QPSFile.state(QPSFile.qpsFileStateLine(qpsFile)))) {
				undeleted.add(directory);
			}
		}
		return undeleted;
	}

	static void deleteRecordings(List<File> recordings) {
		for (File recording : recordings) {
			try {
				FileUtils.deleteDirectory(recording);
				LOGGER.info("Deleted undeleted recording {}", recording);
			} catch (IOException e) {
				LOGGER.error("Unable to delete recording " + recording, e);
			}
		}
	}
}
