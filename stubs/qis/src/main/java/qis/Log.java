// Part of the stand-in for the instrument server (QIS): its log file, where the program's log viewer reads it.
package qis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Appends "yyyy-MM-dd HH:mm:ss.SSS [thread] LEVEL qis - message" lines to QIS.log in the QIS log
 * directory of the user (~/.quarch/QIS/Logs, on Windows ~/AppData/Local/Quarch/QIS/Logs). Lines
 * below the level given with -loglevel=LEVEL (default INFO) are left out.
 */
final class Log
{
	private static final List<String> LEVELS = List.of("ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static int threshold = LEVELS.indexOf("INFO");
	private static Writer writer;

	private Log()
	{
	}

	static synchronized void open(String level)
	{
		setLevel(level);
		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
		File dir = new File(System.getProperty("user.home"), windows ? "AppData/Local/Quarch/QIS/Logs" : ".quarch/QIS/Logs");
		try
		{
			dir.mkdirs();
			writer = new FileWriter(new File(dir, "QIS.log"), StandardCharsets.UTF_8, true);
		}
		catch (IOException e)
		{
			System.err.println("QIS stand-in: no log file in " + dir + ": " + e);
		}
	}

	/** "$loglevel LEVEL" and -loglevel=LEVEL; false for an unknown level. */
	static synchronized boolean setLevel(String level)
	{
		int index = level == null ? -1 : LEVELS.indexOf(level.trim().toUpperCase(Locale.ROOT));
		if (index >= 0)
			threshold = index;
		return index >= 0;
	}

	static void debug(String message)
	{
		write("DEBUG", message);
	}

	static void info(String message)
	{
		write("INFO", message);
	}

	static void warn(String message)
	{
		write("WARN", message);
	}

	private static synchronized void write(String level, String message)
	{
		if (writer == null || LEVELS.indexOf(level) < threshold)
			return;
		try
		{
			writer.write(LocalDateTime.now().format(TIME) + " [" + Thread.currentThread().getName() + "] " + String.format("%-5s", level) + " qis - " + message + System.lineSeparator());
			writer.flush();
		}
		catch (IOException e)
		{
			// a full disk is no reason to stop answering
		}
	}
}
