package utils.stats;

import Channels.ChannelInfoRecord;

import com.quarch.qc.utils.pairs.DoubleDoublePair;

import java.util.List;

/**
 * Reduces per-bin (min, max) pairs to at most one pair per screen column.
 */
public class CacheValues {

    public DoubleDoublePair[] reduce_dev_pairs(List<DoubleDoublePair> pairs, int width) {
        return reduce(pairs.toArray(new DoubleDoublePair[0]), width);
    }

    /**
     * Bins without values (null) become no-value pairs.
     */
    public DoubleDoublePair[] reduce_sparse_pairs(DoubleDoublePair[] pairs, int width) {
        return reduce(pairs, width);
    }

    /**
     * Column c takes the lowest min and highest max of its share of the pairs, leaving no-value pairs out;
     * a column with only no-value pairs is itself a no-value pair.
     */
    private DoubleDoublePair[] reduce(DoubleDoublePair[] pairs, int width) {
        int columns = Math.max(0, Math.min(width, pairs.length));
        DoubleDoublePair[] reduced = new DoubleDoublePair[columns];
        for (int column = 0; column < columns; column++) {
            int from = (int) ((long) column * pairs.length / columns);
            int to = (int) ((long) (column + 1) * pairs.length / columns);
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int i = from; i < to; i++) {
                DoubleDoublePair pair = pairs[i];
                if (pair == null || pair.getP() == ChannelInfoRecord.NoValueAvailable || pair.getQ() == ChannelInfoRecord.NoValueAvailable)
                    continue;
                min = Math.min(min, pair.getP());
                max = Math.max(max, pair.getQ());
            }
            if (min == Double.POSITIVE_INFINITY)
                reduced[column] = new DoubleDoublePair(ChannelInfoRecord.NoValueAvailable, ChannelInfoRecord.NoValueAvailable);
            else
                reduced[column] = new DoubleDoublePair(min, max);
        }
        return reduced;
    }
}
