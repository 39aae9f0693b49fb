package utils;

import com.quarch.qc.utils.OS;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desktop helpers of the application.
 */
public final class Utilities {

	private static final Logger LOGGER = LoggerFactory.getLogger(Utilities.class);

	private Utilities() {
	}

	/**
	 * Opens the address (a web page or a file: URL) in the user's browser. It runs off the calling
	 * thread, as the desktop call can block.
	 */
	public static void startBrowser(String url) {
		Thread browserThread = new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(url));
				} else {
					openWithSystem(url);
				}
			} catch (Exception e) {
				LOGGER.error("Unable to open the browser at " + url, e);
			}
		}, "Start Browser");
		browserThread.setDaemon(true);
		browserThread.start();
	}

	/**
	 * Hands the address or path to the operating system's opener (open, xdg-open or start).
	 */
	static void openWithSystem(String target) throws IOException {
		ProcessBuilder processBuilder;
		if (OS.isMac()) {
			processBuilder = new ProcessBuilder("open", target);
		} else if (OS.isWindows()) {
			processBuilder = new ProcessBuilder("cmd", "/c", "start", "", target);
		} else {
			processBuilder = new ProcessBuilder("xdg-open", target);
		}
		processBuilder.start();
	}
}
