package application.chartWindow.tabPanes;

/**
 * The statistics the Statistics tab can show, in display order.
 */
public enum StatsTabStat {
    MIN("Min"),
    MAX("Max"),
    MEAN("Mean"),
    RMS("RMS");

    private final String displayName;

    StatsTabStat(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
