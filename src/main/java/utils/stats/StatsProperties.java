package utils.stats;

/**
 * Statistics of a channel over a record range: count of values, min, max, sum, sum of squares and
 * integral (sum of value x sample time in seconds).
 */
public class StatsProperties {
    public long count = 0;
    public double min = Double.POSITIVE_INFINITY;
    public double max = Double.NEGATIVE_INFINITY;
    public double sum = 0.0;
    public double sumSqs = 0.0;
    public double integral = 0.0;

    public void add(StatsProperties other) {
        count += other.count;
        min = Math.min(min, other.min);
        max = Math.max(max, other.max);
        sum += other.sum;
        sumSqs += other.sumSqs;
        integral += other.integral;
    }
}
