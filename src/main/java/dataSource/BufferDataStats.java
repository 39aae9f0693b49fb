package dataSource;

/**
 * Statistics gathered over the values of a data buffer. Samples equal to ChannelInfoRecord.NoValueAvailable
 * (minus infinity) or NaN are ignored. The "reduced" argument of calcStats says the values are not a
 * contiguous full-rate run (pixel stripes or sub-bands), so no time integral is taken from them.
 */
public abstract class BufferDataStats
{
    /** True while the stats are being filled by a read (rather than already calculated for the buffer). */
    public boolean isPreSet = false;

    private volatile boolean calcComplete = false;

    public abstract void initialise(double minStart, double maxLowerLimit);

    public abstract void clearStats();

    public abstract void calcStats(boolean reduced, double[] data, int offset, int length, long dt_nS);

    public void setCalcComplete(boolean calcComplete)
    {
        this.calcComplete = calcComplete;
    }

    public boolean isCalcComplete()
    {
        return calcComplete;
    }

    public void calcStats(boolean reduced, double[] data, int length)
    {
        calcStats(reduced, data, 0, length, 0);
    }

    public void calcStats(boolean reduced, double[] data, int length, long dt_nS)
    {
        calcStats(reduced, data, 0, length, dt_nS);
    }

    public void calcStats(boolean reduced, double[] data, long dt_nS)
    {
        calcStats(reduced, data, 0, data.length, dt_nS);
    }

    protected static boolean isValue(double v)
    {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    public static BufferDataStats[] makeArrayBufferDataStatsFull(int size)
    {
        BufferDataStats[] retVal = new BufferDataStats[size];
        for (int i = 0; i < size; i++)
            retVal[i] = new BufferDataStatsFull();
        return retVal;
    }

    public static BufferDataStats[] makeArrayBufferDataStatsMinMax(int size)
    {
        BufferDataStats[] retVal = new BufferDataStats[size];
        for (int i = 0; i < size; i++)
            retVal[i] = new BufferDataStatsMinMax();
        return retVal;
    }

    public static void clearAll(BufferDataStats[] stats)
    {
        if (stats == null)
            return;
        for (BufferDataStats s : stats)
            if (s != null)
            {
                s.clearStats();
                s.isPreSet = false;
                s.setCalcComplete(false);
            }
    }
}
