/*
 * Launches an external log viewer script from a configured directory and passes it the absolute
 * path of QPS.log in the logging directory. It picks olv.bat when os.name contains "win" and
 * olv.sh otherwise. A missing script is logged and reported in an error dialog. Any exception
 * during the launch is logged and then reported either as a startup check or as an error dialog,
 * depending on the startup argument.
 */
package properties;

import application.userMessages.UserMessageDialog;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

public class QPSLogviewer {

	private static final Logger LOGGER = LoggerFactory.getLogger(QPSLogviewer.class);

	/**
	 * The directory that holds the viewer scripts, not a script file.
	 */
	private String logviewerFilePath = "";

	public String getLogviewerFilePath() {
		return this.logviewerFilePath;
	}

	public void setLogviewerFilePath(String filePath) {
		this.logviewerFilePath = filePath;
	}

	/**
	 * startup only affects how exceptions are reported; a missing script always shows the dialog.
	 */
	public void launchLogviewer(boolean startup) {
		// get the logging directory
		File logDir = CommonFiles.getLoggingDirectory();

		// get the current log file path
		String logFilePath = new File(logDir, "QPS.log").getAbsolutePath();

		try {
			ProcessBuilder processBuilder;
			// The directory is read from the instance held by AppProperties, not from this
			// object's field. A null value returns without any message.
			String fp = AppProperties.getInstance().getQpsLogviewer().getLogviewerFilePath();
			if (fp == null) {
				return;
			}

			// find os to use appropriate batch file
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.contains("win")) { // 'win' for windows
				String batFilePath = fp + File.separator + "olv.bat";
				File f = new File(batFilePath);
				// check file exists
				if (!f.exists()) {
					String logMessage = "Unable to launch log viewer for file: " + batFilePath;
					LOGGER.warn(logMessage);
					String userMessage = "Please ensure to set the log viewer directory in the preferences.\n";
					userMessage += "We recommend installing the OtrosLogViewer application.";
					UserMessageDialog.showError("Unable to launch the log viewer", userMessage,
							UserMessageDialog.DuplicateBehaviour.REPLACE,
							UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
							UserMessageDialog.NotificationBehaviour.ACTIVE);
					return;
				}
				// The script receives the log file path as its only argument.
				processBuilder = new ProcessBuilder(batFilePath, logFilePath);
			} else { // unix and linux
				String shFilePath = fp + File.separator + "olv.sh";
				File f = new File(shFilePath);
				// check file exists
				if (!f.exists()) {
					String logMessage = "Unable to launch log viewer for file: " + shFilePath;
					LOGGER.warn(logMessage);
					String userMessage = "Please ensure to set the log viewer directory in the preferences.\n";
					userMessage += "We recommend installing the OtrosLogViewer application.";
					UserMessageDialog.showError("Unable to launch the log viewer", userMessage,
							UserMessageDialog.DuplicateBehaviour.REPLACE,
							UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
							UserMessageDialog.NotificationBehaviour.ACTIVE);
					return;
				}

				// convert windows line endings in the script to unix ones
				processBuilder = new ProcessBuilder("perl", "-p", "-i", "-e", "s/\\r\\n/\\n/", shFilePath);
				Process process = processBuilder.start();

				// Blocks the calling thread until perl ends; a non-zero exit is only logged, and
				// the launch still goes ahead.
				int exitCode = process.waitFor();
				if (exitCode == 0) {
					LOGGER.debug("Perl command executed successfully");
				} else {
					LOGGER.warn("Perl command execution failed with exit code: " + exitCode);
				}

				// Running the script through sh means it needs no execute permission.
				processBuilder = new ProcessBuilder("sh", shFilePath, logFilePath);
			}

			// Both branches run with the viewer directory as working directory; the viewer process
			// is started and not waited on.
			processBuilder.directory(new File(fp)); // set working directory of olv batch file
			processBuilder.start();
		} catch (Exception exception) {
			String logMessage = "Unable to launch log viewer. " + exception.getMessage();
			LOGGER.warn(logMessage);

			// At startup the failure is queued as a WARNING startup check stamped to the
			// millisecond, instead of opening a dialog.
			if (startup) {
				// get current datetime formatted
				LocalDateTime currentDateTime = LocalDateTime.now();
				String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
				String formattedDateTime = currentDateTime.format(formatter);

				AppProperties.getInstance().addStartupCheck("WARNING",
						"Log Viewer: Please ensure the log viewer directory in the preferences is correct.",
						formattedDateTime);
			} else {
				String userMessage = "Please ensure to set the log viewer directory in the preferences.\n";
				userMessage += "We recommend installing the OtrosLogViewer application.";
				UserMessageDialog.showError("Unable to launch the log viewer", userMessage,
						UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
						UserMessageDialog.NotificationBehaviour.ACTIVE);
			}
		}
	}

}
