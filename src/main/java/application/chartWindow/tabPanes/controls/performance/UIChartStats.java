/*
 * Groups five UILongStat series and four observable counters for one chart, all sharing one
 * enabled flag and sample count property. Callers feed draw, read and window measurements through
 * the stats and the increment methods, and the performance window binds its labels to the
 * properties. When disabled, the counters and stats stay at their starting values. reset() returns
 * everything to that start, including a completed-read ratio of 1.
 */
package application.chartWindow.tabPanes.controls.performance;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Draw and read statistics of one chart for the performance window. The read ratio is a smoothed
 * share of reads that complete (smoothing = weight kept by the previous ratio at each read).
 */
public class UIChartStats {

    private final boolean enabled;
    /**
     * Weight kept by the old ratio on each read; with a value from 0 to 1 the ratio stays between
     * 0 and 1, and larger values make it react more slowly.
     */
    private final double smoothing;
    private final UILongStat drawStat;
    private final UILongStat readStat;
    private final UILongStat bytesReadStat;
    private final UILongStat readRateStat;
    private final UILongStat windowDurationStat;
    private final IntegerProperty readRequestCount = new SimpleIntegerProperty(0);
    private final IntegerProperty completedReads = new SimpleIntegerProperty(0);
    private final IntegerProperty partialReadCount = new SimpleIntegerProperty(0);
    /**
     * Starts at 1, so the ratio counts as fully complete until the first partial read.
     */
    private final DoubleProperty completedReadRatio = new SimpleDoubleProperty(1);

    public UIChartStats(boolean enabled, IntegerProperty sampleCount, double smoothing) {
        this.enabled = enabled;
        this.smoothing = smoothing;
        drawStat = new UILongStat(enabled, sampleCount);
        readStat = new UILongStat(enabled, sampleCount);
        bytesReadStat = new UILongStat(enabled, sampleCount);
        readRateStat = new UILongStat(enabled, sampleCount);
        windowDurationStat = new UILongStat(enabled, sampleCount);
    }

    public UILongStat getDrawStat() {
        return drawStat;
    }

    public UILongStat getReadStat() {
        return readStat;
    }

    public UILongStat getBytesReadStat() {
        return bytesReadStat;
    }

    public UILongStat getReadRateStat() {
        return readRateStat;
    }

    public UILongStat getWindowDurationStat() {
        return windowDurationStat;
    }

    /**
     * The shown window's length in nanoseconds, kept in milliseconds.
     */
    public void nextWindowDuration(long windowDurationNanos) {
        // Dividing by 1e6 gives milliseconds, e.g. 250,000,000 ns is stored as 250.0; the stat
        // itself ignores the value when disabled.
        windowDurationStat.next(windowDurationNanos / 1e6);
    }

    public void incrementReadRequestCount() {
        if (enabled)
            readRequestCount.set(readRequestCount.get() + 1);
    }

    public void incrementCompletedReads() {
        if (!enabled)
            return;
        completedReads.set(completedReads.get() + 1);
        // Moves the ratio toward 1: with smoothing 0.9 and ratio 0.5, a completed read gives 0.9 *
        // 0.5 + 0.1 = 0.55.
        completedReadRatio.set(smoothing * completedReadRatio.get() + (1 - smoothing));
    }

    public void incrementPartialReadCount() {
        if (!enabled)
            return;
        partialReadCount.set(partialReadCount.get() + 1);
        // Moves the ratio toward 0: with smoothing 0.9 and ratio 0.55, a partial read gives 0.495.
        completedReadRatio.set(smoothing * completedReadRatio.get());
    }

    public IntegerProperty readRequestCountProperty() {
        return readRequestCount;
    }

    public IntegerProperty completedReadsProperty() {
        return completedReads;
    }

    public IntegerProperty partialReadCountProperty() {
        return partialReadCount;
    }

    public DoubleProperty completedReadRatioProperty() {
        return completedReadRatio;
    }

    public void reset() {
        drawStat.reset();
        readStat.reset();
        bytesReadStat.reset();
        readRateStat.reset();
        windowDurationStat.reset();
        readRequestCount.set(0);
        completedReads.set(0);
        partialReadCount.set(0);
        completedReadRatio.set(1);
    }
}
