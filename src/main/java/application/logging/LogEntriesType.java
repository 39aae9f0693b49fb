package application.logging;

/**
 * Which log a set of entries comes from.
 */
public enum LogEntriesType {
	QPS_LOG_ENTRIES,
	QIS_LOG_ENTRIES
}
