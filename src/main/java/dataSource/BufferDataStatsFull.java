/*
 * Full statistics over valid samples. Each calcStats call first lets the superclass update min and
 * max, then adds to the count, sum, sum of squares, measured min and max and, unless the data are
 * reduced, a trapezoidal time integral. lastValue carries over between calls, so successive blocks
 * fed in order join into one integral. The setters let a reader preset the totals instead of
 * scanning, and merge folds one block's figures into another's.
 */
package dataSource;

/**
 * Min / max plus count, sum, sum of squares and the time integral (value x seconds, trapezoidal between
 * consecutive samples) of the valid values seen; mean and RMS derive from them.
 */
public class BufferDataStatsFull extends BufferDataStatsMinMax
{
    /**
     * Copied from max at the end of every calcStats and merge.
     */
    public double calculatedMax = -Double.MAX_VALUE;
    private long count = 0;
    private double total = 0;
    private double totalSq = 0;
    private double energy = 0;
    /**
     * Minus infinity marks "no previous sample"; isValue rejects it, so the first valid sample
     * after it adds no area.
     */
    private double lastValue = Double.NEGATIVE_INFINITY;
    private double measuredDataMin = Double.MAX_VALUE;
    private double measuredDataMax = -Double.MAX_VALUE;

    @Override
    public void clearStats()
    {
        super.clearStats();
        calculatedMax = -Double.MAX_VALUE;
        count = 0;
        total = 0;
        totalSq = 0;
        energy = 0;
        lastValue = Double.NEGATIVE_INFINITY;
        measuredDataMin = Double.MAX_VALUE;
        measuredDataMax = -Double.MAX_VALUE;
    }

    @Override
    public void calcStats(boolean reduced, double[] data, int offset, int length, long dt_nS)
    {
        super.calcStats(reduced, data, offset, length, dt_nS);
        // Example: a dt_nS of 1,000,000 gives 0.001 s.
        double dt_S = dt_nS * 1e-9;
        // Bounds are clipped to the array. Example: length 10, offset 8 and length 5 give indices
        // 8 and 9.
        int end = Math.min(data.length, offset + length);
        for (int i = Math.max(0, offset); i < end; i++)
        {
            double v = data[i];
            if (!isValue(v))
            {
                // In full-rate data, an invalid sample breaks the trapezoid chain so no area spans
                // the gap.
                if (!reduced)
                    lastValue = Double.NEGATIVE_INFINITY;
                continue;
            }
            count++;
            total += v;
            totalSq += v * v;
            if (v < measuredDataMin)
                measuredDataMin = v;
            if (v > measuredDataMax)
                measuredDataMax = v;
            if (!reduced)
            {
                if (isValue(lastValue))
                    energy += (lastValue + v) * 0.5 * dt_S;
                lastValue = v;
            }
        }
        calculatedMax = max;
    }

    /**
     * Adds another set of statistics (e.g. of the next block) to these.
     */
    public void merge(BufferDataStatsFull other)
    {
        // A block that counted nothing is skipped; lastValue is never changed by a merge.
        if (other.count == 0)
            return;
        count += other.count;
        total += other.total;
        totalSq += other.totalSq;
        energy += other.energy;
        min = Math.min(min, other.min);
        max = Math.max(max, other.max);
        calculatedMax = max;
        measuredDataMin = Math.min(measuredDataMin, other.measuredDataMin);
        measuredDataMax = Math.max(measuredDataMax, other.measuredDataMax);
    }

    public double getLastValue()
    {
        return lastValue;
    }

    public void setLastValue(double lastValue)
    {
        this.lastValue = lastValue;
    }

    public long getCount()
    {
        return count;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public void setWorkingDataMin(double min)
    {
        measuredDataMin = min;
    }

    public void setWorkingDataMax(double max)
    {
        measuredDataMax = max;
    }

    public void setTotal(double total)
    {
        this.total = total;
    }

    public void setTotalSq(double totalSq)
    {
        this.totalSq = totalSq;
    }

    public void setEnergy(double energy)
    {
        this.energy = energy;
    }

    public double getEnergy()
    {
        return energy;
    }

    public double getMean()
    {
        // NaN when no valid sample has been counted.
        return count == 0 ? Double.NaN : total / count;
    }

    public double getRMS()
    {
        // Example: values 3 and 4 give totalSq 25 and count 2, so sqrt(12.5) ≈ 3.54.
        return count == 0 ? Double.NaN : Math.sqrt(totalSq / count);
    }

    public double getMeasuredDataMin()
    {
        return count == 0 ? Double.NaN : measuredDataMin;
    }

    public double getMeasuredDataMax()
    {
        return count == 0 ? Double.NaN : measuredDataMax;
    }
}
