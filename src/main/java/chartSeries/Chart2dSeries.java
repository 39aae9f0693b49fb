package chartSeries;

import Channels.ChannelInfoRecord;

import chart.SeriesStatistics;

import dataSource.BufferDataStatsMinMax;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

/**
 * One channel's trace on a chart: its colour, its channel, the statistics of its data and the pixel
 * span and record range it was last drawn over.
 */
public abstract class Chart2dSeries {
    private final ObjectProperty<Color> colorProperty;
    protected int capacity;
    protected BufferDataStatsMinMax minMax;
    protected ChannelInfoRecord chanelInfoRecord;
    protected SeriesStatistics seriesStatistics = new SeriesStatistics();
    private double chartUnitsMultiplier = 1d;

    private long firstRecordNumber = -1;
    private long lastRecordNumber = -1;
    private double firstLineStartPixel = Double.NaN;
    private double lastLineEndPixel = Double.NaN;

    public Chart2dSeries(ObjectProperty<Color> colorProperty) {
        this.colorProperty = colorProperty;
    }

    public abstract void calcYMinMax();

    public abstract boolean isEmpty();

    public ChannelInfoRecord getChanelInfoRecord() {
        return chanelInfoRecord;
    }

    public void setChanelInfoRecord(ChannelInfoRecord chanelInfoRecord) {
        this.chanelInfoRecord = chanelInfoRecord;
    }

    public Color getColor() {
        return colorProperty.get();
    }

    public BufferDataStatsMinMax getMinMax() {
        return minMax;
    }

    public SeriesStatistics getSeriesStatistics() {
        return seriesStatistics;
    }

    /** Records the record range and pixel span of the last drawing. */
    public void updateDomainDimensions(long firstRecordNumber, double firstPixel, long lastRecordNumber, double lastPixel) {
        this.firstRecordNumber = firstRecordNumber;
        this.firstLineStartPixel = firstPixel;
        this.lastRecordNumber = lastRecordNumber;
        this.lastLineEndPixel = lastPixel;
    }

    public void clearDomainDimensions() {
        updateDomainDimensions(-1, Double.NaN, -1, Double.NaN);
    }

    public double getFirstLineStartPixel() {
        return firstLineStartPixel;
    }

    public double getLastLineEndPixel() {
        return lastLineEndPixel;
    }

    public long getFirstRecordNumber() {
        return firstRecordNumber;
    }

    public long getLastRecordNumber() {
        return lastRecordNumber;
    }

    /** The factor that brings this channel's values to the units of its axis. */
    public void setChartUnitsMultiplier(double chartUnitsMultiplier) {
        this.chartUnitsMultiplier = chartUnitsMultiplier;
    }

    public double getChartUnitsMultiplier() {
        return chartUnitsMultiplier;
    }
}
