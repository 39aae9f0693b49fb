package application.logging;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a log file whose entries start with their time, for example
 * "2026-01-31 13:05:09.123 [main] INFO  application.qpsMainLaunch - QPS is starting" (the layout
 * of log4j2.xml); lines that do not start with a time continue the entry above them.
 */
public class LogFileHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogFileHandler.class);

	/**
	 * The time at the start of an entry: date, then time after a space, "T" or "-", with optional
	 * milliseconds.
	 */
	static final Pattern TIMESTAMP_PATTERN =
			Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[ T-](\\d{2}):(\\d{2}):(\\d{2})(?:[.,](\\d{3}))?");

	private final File logFile;

	public LogFileHandler(File logFile) {
		this.logFile = logFile;
	}

	/**
	 * @return the number (from 0) of the first line of the first entry logged at or after the
	 *         time, or the number of lines when there is none yet (so only later lines are shown)
	 */
	public long sessionStartLineNumber(long showTime_mS) {
		long lineNumber = 0;
		if (logFile == null || !logFile.isFile()) {
			return lineNumber;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				long time_mS = timestamp_mS(line);
				if (time_mS >= 0 && time_mS >= showTime_mS) {
					return lineNumber;
				}
				lineNumber++;
			}
		} catch (IOException e) {
			LOGGER.error("Unable to read log file " + logFile, e);
		}
		return lineNumber;
	}

	/**
	 * @return the time at the start of the line in mS since the epoch (local time), or -1 when the
	 *         line does not start with one
	 */
	static long timestamp_mS(String line) {
		Matcher matcher = TIMESTAMP_PATTERN.matcher(line);
		if (!matcher.find()) {
			return -1;
		}
		LocalDateTime time = LocalDateTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
				Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)),
				Integer.parseInt(matcher.group(6)));
		long millis = matcher.group(7) == null ? 0 : Integer.parseInt(matcher.group(7));
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + millis;
	}
}
