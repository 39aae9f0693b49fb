/*
 * Keeps a channel's bins keyed by their first record number, so iteration and range queries return
 * them in record order.
 */
package utils.stats;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The bins of a channel in record order.
 */
public class StatsBins implements Iterable<StatsBin> {
    private final TreeMap<Long, StatsBin> bins = new TreeMap<>();

    public void add(StatsBin bin) {
        // A bin with the same first record replaces the earlier one.
        bins.put(bin.getFirstRecNo(), bin);
    }

    public int size() {
        return bins.size();
    }

    @Override
    public Iterator<StatsBin> iterator() {
        return bins.values().iterator();
    }

    /**
     * The bins overlapping the records start..end, in record order.
     */
    public Set<StatsBin> getBins(long start, long end) {
        Set<StatsBin> inRange = new LinkedHashSet<>();
        // The bin starting at or before start may still cover it, so the walk begins at its key:
        // bins 0..999 and 1000..1999 with start 1500, end 2500 begin at 1000 and keep that bin.
        Map.Entry<Long, StatsBin> floor = bins.floorEntry(start);
        Long from = floor != null ? floor.getKey() : start;
        for (StatsBin bin : bins.subMap(from, true, end, true).values()) {
            if (bin.getLastRecNo() >= start)
                inRange.add(bin);
        }
        return inRange;
    }
}
