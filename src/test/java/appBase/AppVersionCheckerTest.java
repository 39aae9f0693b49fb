/*
 * Drives AppVersionChecker and CheckForUpdatesDialog against an UpdateServerStandIn that serves a
 * temp folder. Each test points the updateCheckAddress setting at that server and puts the old
 * address back in finally. The results appear later on the JavaFX thread, so both GUI tests poll
 * every 100 ms for about ten seconds before asserting.
 */
package appBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.userMessages.UserMessageDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

import testsupport.Fx;
import testsupport.UpdateServerStandIn;

/**
 * The update check reads the latest version from the address of the updateCheckAddress setting
 * (here the update-server stand-in on this machine) and tells the user when it is newer.
 */
class AppVersionCheckerTest {

	@Test
	void newerVersionIsAnnounced(@TempDir Path folder) throws Exception {
		Fx.start();
		// The first line of the file is the version and the second a download address. The message
		// expected is "9.2 is available", so the leading v is not shown.
		Files.writeString(folder.resolve("latest-version.txt"), "v9.2\nhttp://127.0.0.1/downloads\n");
		String address = AppProperties.getInstance().getUpdateCheckAddress();
		try (UpdateServerStandIn server = UpdateServerStandIn.start(folder)) {
			AppProperties.getInstance().setUpdateCheckAddress(server.getAddress() + "/qps/latest-version.txt");
			new AppVersionChecker(null).checkLatestVersion();

			boolean announced = false;
			for (int i = 0; i < 100 && !announced; i++) {
				Thread.sleep(100);
				// The dialog content is read on the FX thread through Fx.call.
				List<String> messages = Fx.call(() -> UserMessageDialog.getInstance().getAllContent());
				announced = messages.stream().anyMatch(m -> m.startsWith(AppVersion.getAppName() + " 9.2 is available"));
			}
			assertTrue(announced);
		} finally {
			AppProperties.getInstance().setUpdateCheckAddress(address);
		}
	}

	@Test
	void unreachableServerIsNamedInTheDialog(@TempDir Path folder) throws Exception {
		Fx.start();
		String address = AppProperties.getInstance().getUpdateCheckAddress();
		try {
			// The server closes when this block ends, so the saved address points at a port with
			// nothing listening. That produces the ConnectException named in the status label.
			try (UpdateServerStandIn server = UpdateServerStandIn.start(folder)) {
				AppProperties.getInstance().setUpdateCheckAddress(server.getAddress() + "/qps/latest-version.txt");
			}
			Fx.run(CheckForUpdatesDialog::showWindow);
			String status = "";
			for (int i = 0; i < 100 && !status.startsWith("Unable"); i++) {
				Thread.sleep(100);
				// Searches the labels of every open window for the status text, because the dialog
				// is found by its content rather than by a reference.
				status = Fx.call(() -> Window.getWindows().stream().filter(w -> w.getScene() != null).flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
						.map(node -> ((Label) node).getText()).filter(text -> text.startsWith("Unable")).findFirst().orElse(""));
			}
			assertEquals("Unable to check for updates: java.net.ConnectException", status);
		} finally {
			AppProperties.getInstance().setUpdateCheckAddress(address);
		}
	}

	@Test
	void versionsCompareByNumber() {
		// Parts compare as numbers, not as text: 10 beats 9 although "10" sorts before "9" as a
		// string. An extra part counts as newer, and 1.45 is not newer than 1.45.0.
		assertTrue(AppVersionChecker.isNewer("1.10", "1.9"));
		assertTrue(AppVersionChecker.isNewer("1.45.1", "1.45"));
		assertFalse(AppVersionChecker.isNewer("1.45", "1.45.0"));
		assertFalse(AppVersionChecker.isNewer("1.9", "1.10"));
	}
}
