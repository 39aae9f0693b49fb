/*
 * Holds optional JavaFX properties that callers supply, and copies one statistics snapshot into
 * them on the FX application thread. The values are read first, then applied together in one
 * Runnable.
 */
package chart;

import dataSource.BufferDataStatsFull;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;

/**
 * Pushes the statistics of a series' data into the properties views have bound to it (each is
 * optional). The statistics hold no median, so a median property is left as it is.
 */
public class SeriesStatistics {
    /**
     * Each property stays null until its setter is called, and setStats skips the null ones.
     */
    private LongProperty countProperty;
    private DoubleProperty minProperty;
    private DoubleProperty maxProperty;
    private DoubleProperty meanProperty;
    private DoubleProperty medianProperty;
    private DoubleProperty rmsProperty;

    public void setCountProperty(LongProperty countProperty) {
        this.countProperty = countProperty;
    }

    public void setMinProperty(DoubleProperty minProperty) {
        this.minProperty = minProperty;
    }

    public void setMaxProperty(DoubleProperty maxProperty) {
        this.maxProperty = maxProperty;
    }

    public void setMeanProperty(DoubleProperty meanProperty) {
        this.meanProperty = meanProperty;
    }

    public void setMedianProperty(DoubleProperty medianProperty) {
        this.medianProperty = medianProperty;
    }

    public void setRmsProperty(DoubleProperty rmsProperty) {
        this.rmsProperty = rmsProperty;
    }

    /**
     * Every value is read on the calling thread before any thread hop, so the Runnable captures
     * plain numbers and never touches stats later. A null stats changes nothing.
     */
    public void setStats(BufferDataStatsFull stats) {
        if (stats == null) {
            return;
        }
        long count = stats.getCount();
        double min = stats.getMeasuredDataMin();
        double max = stats.getMeasuredDataMax();
        double mean = stats.getMean();
        double rms = stats.getRMS();
        Runnable update = () -> {
            if (countProperty != null) {
                countProperty.set(count);
            }
            set(minProperty, min);
            set(maxProperty, max);
            set(meanProperty, mean);
            set(rmsProperty, rms);
        };
        // Properties bound to scene nodes must change on the FX thread. On that thread the update
        // runs at once; from any other thread it is queued with runLater and applied after this
        // method has returned.
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    /**
     * A null-safe setter shared by the four double properties.
     */
    private static void set(DoubleProperty property, double value) {
        if (property != null) {
            property.set(value);
        }
    }
}
