package application.logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

/**
 * Follows the QPS and QIS log files while the log viewer is showing: every interval it reads the
 * lines added since the last look, from the session start line on, and hands them to the viewer.
 */
public class LogFileMonitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogFileMonitor.class);

	public File pathToQPSLogFile = new File(CommonFiles.getLoggingDirectory(), "QPS.log");
	public File pathToQISLogFile = new File(CommonFiles.getQISLoggingDirectory(), "QIS.log");
	public long showTime_mS;
	public long qpsSessionStartLineNumber;
	public long qisSessionStartLineNumber;

	private final LogViewerDialog logViewerDialog;
	private final long interval_mS;
	private final LogTail qpsTail = new LogTail();
	private final LogTail qisTail = new LogTail();
	private ScheduledExecutorService executor;

	public LogFileMonitor(LogViewerDialog logViewerDialog, long interval_mS) {
		this.logViewerDialog = logViewerDialog;
		this.interval_mS = interval_mS;
	}

	public synchronized void start() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Log File Monitor");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(this::poll, 0, interval_mS, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private void poll() {
		List<String> qpsLines = qpsTail.newLines(pathToQPSLogFile, qpsSessionStartLineNumber);
		List<String> qisLines = qisTail.newLines(pathToQISLogFile, qisSessionStartLineNumber);
		if (!qpsLines.isEmpty()) {
			Platform.runLater(() -> logViewerDialog.updateLogEntries(qpsLines, LogEntriesType.QPS_LOG_ENTRIES));
		}
		if (!qisLines.isEmpty()) {
			Platform.runLater(() -> logViewerDialog.updateLogEntries(qisLines, LogEntriesType.QIS_LOG_ENTRIES));
		}
	}

	/**
	 * The read position in one log file. It starts again at the session start line when that
	 * changes (Reset), and at the top when the file shrinks (a new log file).
	 */
	static final class LogTail {
		private long startLineNumber = -1;
		private long byteOffset = 0;

		List<String> newLines(File file, long sessionStartLineNumber) {
			List<String> lines = new ArrayList<>();
			if (file == null || !file.isFile()) {
				return lines;
			}
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				if (sessionStartLineNumber != startLineNumber) {
					startLineNumber = sessionStartLineNumber;
					byteOffset = offsetOfLine(file, sessionStartLineNumber);
				} else if (raf.length() < byteOffset) {
					byteOffset = 0;
				}
				long length = raf.length();
				if (length <= byteOffset) {
					return lines;
				}
				byte[] bytes = new byte[(int) Math.min(length - byteOffset, Integer.MAX_VALUE)];
				raf.seek(byteOffset);
				raf.readFully(bytes);
				// Only complete lines are taken; a line still being written is read next time.
				int lineStart = 0;
				for (int i = 0; i < bytes.length; i++) {
					if (bytes[i] == '\n') {
						int lineEnd = (i > lineStart && bytes[i - 1] == '\r') ? i - 1 : i;
						lines.add(new String(bytes, lineStart, lineEnd - lineStart, StandardCharsets.UTF_8));
						lineStart = i + 1;
					}
				}
				byteOffset += lineStart;
			} catch (IOException e) {
				LOGGER.warn("Unable to read log file {}: {}", file, e.toString());
			}
			return lines;
		}

		private static long offsetOfLine(File file, long lineNumber) throws IOException {
			long offset = 0;
			long line = 0;
			try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				int b;
				while (line < lineNumber && (b = in.read()) != -1) {
					offset++;
					if (b == '\n') {
						line++;
					}
				}
			}
			return offset;
		}
	}
}
