/*
 * Bundles three UILongStat series, for bytes written, write time and write rate, with two counters
 * for completed writes and created files. All five share one enabled flag and sample count. The
 * writer feeds them, PerformanceControlsWindow binds its labels to their text and properties, and
 * reset() sets them all back to empty or zero.
 */
package application.chartWindow.tabPanes.controls.performance;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Disk-write statistics of a live recording for the performance window.
 */
public class UIWriteStats {

    /**
     * Guards only the two counters; the three stats receive the same flag and check it themselves.
     */
    private final boolean enabled;
    private final UILongStat bytesWrittenStat;
    private final UILongStat writeNanoTimeStat;
    private final UILongStat writeRateStat;
    private final IntegerProperty completedWrites = new SimpleIntegerProperty(0);
    private final IntegerProperty createdFiles = new SimpleIntegerProperty(0);

    public UIWriteStats(boolean enabled, IntegerProperty sampleCount) {
        this.enabled = enabled;
        bytesWrittenStat = new UILongStat(enabled, sampleCount);
        writeNanoTimeStat = new UILongStat(enabled, sampleCount);
        writeRateStat = new UILongStat(enabled, sampleCount);
    }

    public UILongStat getBytesWrittenStat() {
        return bytesWrittenStat;
    }

    public UILongStat getWriteNanoTimeStat() {
        return writeNanoTimeStat;
    }

    public UILongStat getWriteRateStat() {
        return writeRateStat;
    }

    public void incrementCompletedWrites() {
        if (enabled)
            completedWrites.set(completedWrites.get() + 1);
    }

    /**
     * Adds a batch of files rather than one, e.g. calls with 3 and then 2 give 5; when disabled
     * the count stays 0.
     */
    public void addCreatedFiles(int count) {
        if (enabled)
            createdFiles.set(createdFiles.get() + count);
    }

    public IntegerProperty completedWritesProperty() {
        return completedWrites;
    }

    public IntegerProperty createdFilesProperty() {
        return createdFiles;
    }

    public void reset() {
        bytesWrittenStat.reset();
        writeNanoTimeStat.reset();
        writeRateStat.reset();
        completedWrites.set(0);
        createdFiles.set(0);
    }
}
