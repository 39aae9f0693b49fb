package utils.stats;

/**
 * A run of records of a sparse channel inside a bin and the lowest and highest values over it.
 */
public class SparseBinInterval implements Comparable<SparseBinInterval> {
    private final long minRecNo;
    private final long maxRecNo;
    private final double minValue;
    private final double maxValue;

    public SparseBinInterval(long minRecNo, long maxRecNo, double minValue, double maxValue) {
        this.minRecNo = minRecNo;
        this.maxRecNo = maxRecNo;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public long getMinRecNo() {
        return minRecNo;
    }

    public long getMaxRecNo() {
        return maxRecNo;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    @Override
    public int compareTo(SparseBinInterval other) {
        return Long.compare(minRecNo, other.minRecNo);
    }
}
