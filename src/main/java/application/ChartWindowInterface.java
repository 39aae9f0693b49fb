package application;

import chart.FXChart2d;

import application.chartWindow.tabPanes.base.TabManager;

import javafx.beans.property.LongProperty;

import location.WindowLocationManager;

/**
 * The chart window as seen by the rest of the program (Globals.chartWindowClass).
 */
public interface ChartWindowInterface {

	LongProperty getDatasetStartRecNo();

	LongProperty getDatasetEndRecNo();

	/**
	 * Sets the sample averaging of the recording from its text form, for example "32" or "32K".
	 */
	void setSampleAveragingTime(String numberSamples);

	void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ChartWindowPersistentData info);

	WindowLocationManager getMainChartWindowLocationManager();

	WindowLocationManager getTimelineWindowLocationManager();

	FXChart2d getMainChart2dCanvas();

	FXChart2d getTimelineCanvas();

	TabManager getTabManager();

	ChartSplitManager getChartSplitManager();
}
