package application.recordingCleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.userMessages.UserMessageDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

import testsupport.Fx;

/**
 * At start, recordings left behind by streams that were not kept are counted, and the user is told
 * once there are more than the limit.
 */
class RecordingCleanupTest {

	private static void recording(Path root, String name, String state) throws IOException {
		Path directory = Files.createDirectories(root.resolve(name));
		Files.writeString(directory.resolve(name + ".qps"), "Device: USB::QTL1999-02-001\nState: " + state + "\n");
	}

	private static List<String> messages() throws Exception {
		// Messages are listed on the FX thread; this runs after the ones already posted.
		return Fx.call(() -> UserMessageDialog.getInstance().getAllContent());
	}

	@Test
	void tellsOnlyWhenMoreThanTheLimitRemain(@TempDir Path root) throws Exception {
		Fx.start();
		UserMessageDialog.DialogShowBehaviour behaviour = AppProperties.getInstance().getUndeletedRecordingLimitNotificationBehaviour();
		AppProperties.getInstance().setUndeletedRecordingLimitNotificationBehaviour(UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW);
		try {
			countAndTell(root);
		} finally {
			AppProperties.getInstance().setUndeletedRecordingLimitNotificationBehaviour(behaviour);
		}
	}

	private static void countAndTell(Path root) throws Exception {
		int limit = AppProperties.getInstance().getMaxUndeletedRecordings();
		UserMessageDialog.getInstance().clearAll();

		for (int i = 0; i < limit; i++) {
			recording(root, "temp" + i, "TEMP");
		}
		recording(root, "kept", "PERSIST");
		new RecordingCleanup(root.toString()).cleanup();
		assertTrue(messages().stream().noneMatch(m -> m.contains("recordings of streams that were not kept")));

		recording(root, "temp" + limit, "TEMP");
		new RecordingCleanup(root.toString()).cleanup();
		List<String> messages = messages();
		assertEquals(1, messages.stream().filter(m -> m.startsWith((limit + 1) + " recordings of streams that were not kept")).count());

		// A second run replaces the message rather than adding another.
		new RecordingCleanup(root.toString()).cleanup();
		assertEquals(1, messages().stream().filter(m -> m.contains("recordings of streams that were not kept")).count());
	}
}
