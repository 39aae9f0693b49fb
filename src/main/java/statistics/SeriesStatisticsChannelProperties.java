/*
 * Connects one SeriesStatistics object to a fixed set of view objects by handing each view's
 * property to the matching setter. The views are created with this object, and assignSeries binds
 * them once a series exists; isAssigned reports whether that has happened. The RMS property is
 * bound only when the application setting for standard RMS is on, the same setting that decides
 * whether the statistics grid shows an RMS row.
 */
package statistics;

import chart.SeriesStatistics;

import properties.AppProperties;

public class SeriesStatisticsChannelProperties {

    public SeriesStatisticsLongPropertyView countPropertyView = new SeriesStatisticsLongPropertyView();
    public SeriesStatisticsDoublePropertyView minPropertyView = new SeriesStatisticsDoublePropertyView();
    public SeriesStatisticsDoublePropertyView maxPropertyView = new SeriesStatisticsDoublePropertyView();
    public SeriesStatisticsDoublePropertyView meanPropertyView = new SeriesStatisticsDoublePropertyView();
    public SeriesStatisticsDoublePropertyView medianPropertyView = new SeriesStatisticsDoublePropertyView();
    public SeriesStatisticsDoublePropertyView rmsPropertyView = new SeriesStatisticsDoublePropertyView();

    private SeriesStatistics seriesStatistics = null;

    //===========================================================
    // ctor

    public SeriesStatisticsChannelProperties() {

    }
    //===========================================================
    public void assignSeries(SeriesStatistics ss) {
        // Stored before the setters below because they reach the series through
        // getSeriesStatistics; a null argument would throw at the first non-null view.
        setSeriesStatistics(ss);

        // The views are public fields, so each is checked for null before its property is passed
        // on.
        if (countPropertyView != null)
            getSeriesStatistics().setCountProperty(countPropertyView.property);

        if (minPropertyView != null)
            getSeriesStatistics().setMinProperty(minPropertyView.property);

        if (maxPropertyView != null)
            getSeriesStatistics().setMaxProperty(maxPropertyView.property);

        if (meanPropertyView != null)
            getSeriesStatistics().setMeanProperty(meanPropertyView.property);

        if (medianPropertyView != null)
            getSeriesStatistics().setMedianProperty(medianPropertyView.property);

        // RMS needs both a view and the setting enabled; otherwise the series gets no RMS property
        // from this call.
        if (rmsPropertyView != null)
            if (AppProperties.getInstance().getShowStandardRMS())
                getSeriesStatistics().setRmsProperty(rmsPropertyView.property);
    }

    /**
     * True only after assignSeries has been called with a non-null series.
     */
    public boolean isAssigned() {
        return getSeriesStatistics() != null;
    }


    //===========================================================
    // getters and setters
    //

    public SeriesStatistics getSeriesStatistics() {
        return seriesStatistics;
    }

    private void setSeriesStatistics(SeriesStatistics seriesStatistics) {
        this.seriesStatistics = seriesStatistics;
    }
}
