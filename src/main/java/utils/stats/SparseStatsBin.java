package utils.stats;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A bin of a sparse channel: besides the statistics it keeps the intervals over which values were held.
 */
public class SparseStatsBin extends StatsBin {
    private final SortedSet<SparseBinInterval> intervals = new TreeSet<>();

    public SparseStatsBin(long firstRecNo, long lastRecNo) {
        super(firstRecNo, lastRecNo);
    }

    public void addInterval(SparseBinInterval interval) {
        intervals.add(interval);
    }

    public SortedSet<SparseBinInterval> getIntervals() {
        return intervals;
    }
}
