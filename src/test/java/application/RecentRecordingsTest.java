/*
 * Drives RecentRecordings on the FX thread against the shared AppProperties list. It adds a
 * non-.qps path, two real recordings and a missing one, rebuilds the menu, then fires Clear
 * History. The stored list is saved first and put back in finally because the test clears it.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

import testsupport.Fx;

/**
 * File > Recent Recordings: recordings opened or saved are listed newest first, ones that no
 * longer exist are dropped, and Clear History empties and disables the menu.
 */
class RecentRecordingsTest {

	/**
	 * Creates root/name/name.qps with a minimal body and returns its path as a string for add().
	 */
	private static String recording(Path root, String name) throws Exception {
		Path directory = Files.createDirectories(root.resolve(name));
		return Files.writeString(directory.resolve(name + ".qps"), "State: PERSIST\n").toString();
	}

	@Test
	void listsExistingRecordingsNewestFirstUntilCleared(@TempDir Path root) throws Exception {
		RecentRecordings stored = AppProperties.getInstance().getRecentRecordings();
		String older = recording(root, "older");
		String newer = recording(root, "newer");
		try {
			Fx.run(() -> {
				Menu menu = new Menu("Recent Recordings");
				RecentRecordings recentRecordings = new RecentRecordings(menu, true, null);
				recentRecordings.clearHistory();

				// add() rejects a path without the .qps extension but accepts a .qps file that
				// does not exist; that one is absent after updateMenu.
				assertFalse(recentRecordings.add(root.resolve("notes.txt").toString()));
				assertTrue(recentRecordings.add(older));
				assertTrue(recentRecordings.add(root.resolve("gone").resolve("gone.qps").toString()));
				assertTrue(recentRecordings.add(newer));
				recentRecordings.updateMenu();

				assertEquals(List.of(newer, older), AppProperties.getInstance().getRecentRecordings().getRecentRecordings());
				List<MenuItem> items = menu.getItems();
				// Two recordings give four items, and the last one, fired below, is Clear History.
				assertEquals(4, items.size());
				assertTrue(items.get(0).getText().startsWith("newer.qps"));
				assertFalse(menu.isDisable());

				items.get(3).fire();
				assertTrue(menu.getItems().isEmpty());
				assertTrue(menu.isDisable());
				assertTrue(AppProperties.getInstance().getRecentRecordings().getRecentRecordings().isEmpty());
			});
		} finally {
			AppProperties.getInstance().setRecentRecordings(stored);
		}
	}
}
