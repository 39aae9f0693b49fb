package application.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The real-time log viewer follows the log: each look hands on only the complete lines added since
 * the last one, from the session start line on, and starts again when the log is replaced.
 */
class LogFileMonitorTest {

	@Test
	void handsOnEachCompleteLineOnce(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("QPS.log");
		Files.writeString(log, "old 1\nold 2\nnew 1\r\nnew 2 still being writ");
		LogFileMonitor.LogTail tail = new LogFileMonitor.LogTail();

		assertEquals(List.of("new 1"), tail.newLines(log.toFile(), 2));
		Files.writeString(log, "ten\nnew 3\n", StandardOpenOption.APPEND);
		assertEquals(List.of("new 2 still being written", "new 3"), tail.newLines(log.toFile(), 2));
		assertEquals(List.of(), tail.newLines(log.toFile(), 2));

		// Rolled over: a new, shorter log is read from its top.
		Files.writeString(log, "first\n");
		assertEquals(List.of("first"), tail.newLines(log.toFile(), 2));
	}
}
