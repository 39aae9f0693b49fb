package application;

import csvUtils.CSVOptions;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Exporting the chart data and the statistics grid as CSV.
 */
public interface ExportToCSVInterface {

	void exportAllToCSV();

	/**
	 * @return "ok" on success, otherwise a description of the failure
	 */
	String exportToCSV(CSVOptions csvOptions, boolean runAsSync);

	void exportStatsGridToCSV();

	void exportStatsGridToCSV(String fileName);

	/**
	 * @return true while exporting is not possible
	 */
	ReadOnlyBooleanProperty canExportToCSV();
}
