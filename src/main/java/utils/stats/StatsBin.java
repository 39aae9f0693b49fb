package utils.stats;

import com.quarch.qc.utils.Range;

/**
 * The statistics of one channel over the records firstRecNo..lastRecNo (inclusive).
 */
public class StatsBin {
    protected final long firstRecNo;
    protected long lastRecNo;
    protected final StatsProperties properties = new StatsProperties();

    public StatsBin(long firstRecNo, long lastRecNo) {
        this.firstRecNo = firstRecNo;
        this.lastRecNo = lastRecNo;
    }

    public long getFirstRecNo() {
        return firstRecNo;
    }

    public long getLastRecNo() {
        return lastRecNo;
    }

    public StatsProperties getProperties() {
        return properties;
    }

    /**
     * Adds a value (no-value markers are left out) taken over dt_S seconds.
     */
    public void addValue(double value, double dt_S) {
        if (Double.isInfinite(value) || Double.isNaN(value))
            return;
        properties.count++;
        properties.min = Math.min(properties.min, value);
        properties.max = Math.max(properties.max, value);
        properties.sum += value;
        properties.sumSqs += value * value;
        properties.integral += value * dt_S;
    }

    /**
     * True when the bin overlaps the record range.
     */
    public boolean isInRange(Range range) {
        return firstRecNo <= range.getEnd() && lastRecNo >= range.getStart();
    }

    public double min() {
        return properties.count == 0 ? Double.NEGATIVE_INFINITY : properties.min;
    }

    public double max() {
        return properties.count == 0 ? Double.NEGATIVE_INFINITY : properties.max;
    }
}
