/*
 * Keeps the most recent samples in a deque as a sliding window. On each new value it rebuilds a
 * summary string property that labels are bound to. The window size is read from the shared sample
 * count property at every call, so a change to that count takes effect with the next value.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Running statistics of one measured quantity over its last sampleCount values: latest, mean, min
 * and max, published as one line of text for the performance window. When disabled it records
 * nothing.
 */
public class UILongStat {

    private final boolean enabled;
    private final IntegerProperty sampleCount;
    private final Deque<Double> samples = new ArrayDeque<>();
    private final StringProperty summary = new SimpleStringProperty("---");
    private double latest;

    public UILongStat(boolean enabled, IntegerProperty sampleCount) {
        this.enabled = enabled;
        this.sampleCount = sampleCount;
    }

    public void next(double value) {
        if (!enabled)
            return;
        latest = value;
        samples.addLast(value);
        // Drops the oldest samples until the window fits. At least one sample is always kept, even
        // for a count of zero or less, and lowering the count can drop several samples at once.
        while (samples.size() > Math.max(1, sampleCount.get()))
            samples.removeFirst();
        // Example: samples 2, 4 and 9 give "last 9.0  mean 5.0  min 2.0  max 9.0".
        summary.set(String.format("last %.1f  mean %.1f  min %.1f  max %.1f", latest, getMean(),
                samples.stream().mapToDouble(Double::doubleValue).min().orElse(0),
                samples.stream().mapToDouble(Double::doubleValue).max().orElse(0)));
    }

    private double getMean() {
        return samples.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    public ReadOnlyStringProperty summaryProperty() {
        return summary;
    }

    public void reset() {
        samples.clear();
        latest = 0;
        // "---" is also the starting text, shown until the first value arrives.
        summary.set("---");
    }
}
