package application.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log viewer's Reset shows the log from the reset time on: the session start line is the
 * first entry logged at or after it (continuation lines belong to the entry above).
 */
class LogFileHandlerTest {

	private static final DateTimeFormatter LAYOUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	@Test
	void sessionStartsAtTheFirstEntryFromTheShowTime(@TempDir Path dir) throws Exception {
		LocalDateTime showTime = LocalDateTime.of(2026, 1, 31, 13, 5, 9, 500_000_000);
		long showTime_mS = showTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		Path log = dir.resolve("QPS.log");
		Files.write(log, List.of(
				LAYOUT.format(showTime.minusSeconds(5)) + " [main] INFO  application.qpsMainLaunch - QPS is starting",
				LAYOUT.format(showTime.minusNanos(1_000_000)) + " [main] ERROR application.qpsMainData - Failed",
				"java.io.IOException: refused",
				"\tat IO.TCPConnectionNIO.openSocket(TCPConnectionNIO.java:160)",
				LAYOUT.format(showTime) + " [QIS Start] INFO  application.qpsMainData - Connected to QIS v:1.45",
				LAYOUT.format(showTime.plusSeconds(1)) + " [main] WARN  application.qpsMainLaunch - Low Disk Space"));

		assertEquals(4, new LogFileHandler(log.toFile()).sessionStartLineNumber(showTime_mS));
		// Nothing logged yet at a later time: only lines added afterwards are shown.
		assertEquals(6, new LogFileHandler(log.toFile()).sessionStartLineNumber(showTime_mS + 60_000));
		assertEquals(0, new LogFileHandler(dir.resolve("missing.log").toFile()).sessionStartLineNumber(showTime_mS));
	}
}
