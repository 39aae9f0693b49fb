package application;

import properties.StatsGridProperties;

/**
 * The state of a chart window kept while its source is closed, and handed back when it is opened
 * again.
 */
public class ChartWindowPersistentData {

	private StatsGridProperties statsGridProperties;

	public ChartWindowPersistentData() {
	}

	public ChartWindowPersistentData(StatsGridProperties statsGridProperties) {
		this.statsGridProperties = statsGridProperties;
	}

	public StatsGridProperties getStatsGridProperties() {
		return statsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.statsGridProperties = statsGridProperties;
	}
}
