/*
 * Tracks the smallest and largest finite values over any number of calcStats calls. The sentinels
 * MAX_VALUE and -MAX_VALUE mean nothing has been seen yet. initialise can seed min with a chosen
 * start and stores maxLowerLimit, which this class only keeps and returns.
 */
package dataSource;

/**
 * Minimum and maximum of the valid values seen.
 */
public class BufferDataStatsMinMax extends BufferDataStats
{
    public double min = Double.MAX_VALUE;
    protected double max = -Double.MAX_VALUE;
    protected double maxLowerLimit = 0;

    @Override
    public void initialise(double minStart, double maxLowerLimit)
    {
        // Clears first, which also resets the completion flag, then overrides min with the seed.
        clearStats();
        this.min = minStart;
        this.maxLowerLimit = maxLowerLimit;
    }

    @Override
    public void clearStats()
    {
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        setCalcComplete(false);
    }

    public void clearAll()
    {
        clearStats();
    }

    @Override
    public void calcStats(boolean reduced, double[] data, int offset, int length, long dt_nS)
    {
        // Indices outside the array are skipped instead of raising an exception.
        int end = Math.min(data.length, offset + length);
        for (int i = Math.max(0, offset); i < end; i++)
        {
            double v = data[i];
            if (!isValue(v))
                continue;
            if (v < min)
                min = v;
            if (v > max)
                max = v;
        }
    }

    public double getMax()
    {
        return max;
    }

    public void setMax(double max)
    {
        this.max = max;
    }

    public double getMaxLowerLimit()
    {
        return maxLowerLimit;
    }
}
