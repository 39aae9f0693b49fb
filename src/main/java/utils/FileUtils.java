package utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers of the application.
 */
public final class FileUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

	private FileUtils() {
	}

	/**
	 * Shows the QPS log directory in the system's file manager.
	 */
	public static void openLogDirectoryInExplorer() {
		File logDirectory = CommonFiles.getLoggingDirectory();
		Thread explorerThread = new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
					Desktop.getDesktop().open(logDirectory);
				} else {
					Utilities.openWithSystem(logDirectory.getAbsolutePath());
				}
			} catch (Exception e) {
				LOGGER.error("Unable to open the log directory " + logDirectory, e);
			}
		}, "Open Log Directory");
		explorerThread.setDaemon(true);
		explorerThread.start();
	}

	/**
	 * Closes the file, logging a failure. A null file is left alone.
	 */
	public static void closeQuietly(RandomAccessFile file) {
		if (file == null) {
			return;
		}
		try {
			file.close();
		} catch (IOException e) {
			LOGGER.error("Error closing data file", e);
		}
	}
}
