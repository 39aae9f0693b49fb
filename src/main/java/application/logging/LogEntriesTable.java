package application.logging;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

/**
 * The entries of one log in the log viewer: time, thread, level, logger and message. Lines that do
 * not start an entry are added to the message of the entry above them.
 */
public class LogEntriesTable {

	/**
	 * An entry as laid out by log4j2.xml: "time [thread] LEVEL logger - message". Other layouts
	 * (QIS) give at least the time, the level and the rest as the message.
	 */
	private static final Pattern ENTRY_PATTERN = Pattern.compile(
			"^(\\d{4}-\\d{2}-\\d{2}[ T-]\\d{2}:\\d{2}:\\d{2}(?:[.,]\\d{3})?)\\s+(?:\\[([^\\]]*)\\](?:\\[[^\\]]*\\])?\\s+)?(TRACE|DEBUG|INFO|WARN|WARNING|ERROR|FATAL)\\s+(?:(\\S+)\\s+-\\s+)?(.*)$");

	/**
	 * Errors and warnings of both logs since the last Reset.
	 */
	private static int errorsWarningsCount = 0;

	static final class LogEntry {
		final String time;
		final String thread;
		final String level;
		final String logger;
		String message;

		LogEntry(String time, String thread, String level, String logger, String message) {
			this.time = time;
			this.thread = thread;
			this.level = level;
			this.logger = logger;
			this.message = message;
		}
	}

	private final LogViewerDialog logViewerDialog;
	private final TableView<LogEntry> table = new TableView<>();

	public LogEntriesTable(LogViewerDialog logViewerDialog, LogEntriesType logEntriesType) {
		this.logViewerDialog = logViewerDialog;

		table.getColumns().add(column("Time", 170, entry -> entry.time));
		table.getColumns().add(column("Thread", 110, entry -> entry.thread));
		table.getColumns().add(column("Level", 60, entry -> entry.level));
		table.getColumns().add(column("Logger", 160, entry -> entry.logger));
		table.getColumns().add(column("Message", 600, entry -> entry.message));
		table.setRowFactory(tableView -> new TableRow<>() {
			@Override
			protected void updateItem(LogEntry entry, boolean empty) {
				super.updateItem(entry, empty);
				getStyleClass().removeAll("log-error", "log-warn");
				if (!empty && entry != null && isError(entry.level)) {
					getStyleClass().add("log-error");
				} else if (!empty && entry != null && isWarning(entry.level)) {
					getStyleClass().add("log-warn");
				}
			}
		});
	}

	private static TableColumn<LogEntry, String> column(String name, double width, Function<LogEntry, String> value) {
		TableColumn<LogEntry, String> column = new TableColumn<>(name);
		column.setPrefWidth(width);
		column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
		return column;
	}

	private static boolean isError(String level) {
		return "ERROR".equals(level) || "FATAL".equals(level);
	}

	private static boolean isWarning(String level) {
		return "WARN".equals(level) || "WARNING".equals(level);
	}

	public Node getTable() {
		return table;
	}

	List<TableColumn<LogEntry, ?>> getColumns() {
		return table.getColumns();
	}

	public void clear() {
		table.getItems().clear();
		errorsWarningsCount = 0;
	}

	/**
	 * Adds the lines read from the log since the last update.
	 */
	public void updateLogEntries(List<String> lines, LogEntriesType logEntriesType) {
		for (String line : lines) {
			Matcher matcher = ENTRY_PATTERN.matcher(line);
			if (matcher.matches()) {
				LogEntry entry = new LogEntry(matcher.group(1), orEmpty(matcher.group(2)), matcher.group(3),
						orEmpty(matcher.group(4)), matcher.group(5));
				table.getItems().add(entry);
				if (isError(entry.level) || isWarning(entry.level)) {
					errorsWarningsCount++;
				}
			} else if (!table.getItems().isEmpty()) {
				LogEntry last = table.getItems().getLast();
				last.message = last.message + "\n" + line;
			} else if (!line.isBlank()) {
				table.getItems().add(new LogEntry("", "", "", "", line));
			}
		}
		table.refresh();
		logViewerDialog.errorsWarningsCounterLabel.setText("Errors/Warnings: " + errorsWarningsCount);
		if (logViewerDialog.autoScrollCheckBox.isSelected() && !table.getItems().isEmpty()) {
			table.scrollTo(table.getItems().size() - 1);
		}
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}
}
