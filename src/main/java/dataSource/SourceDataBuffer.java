package dataSource;

import Channels.ChannelInfoRecord;

import chartSeries.DataToChart;

import java.nio.ByteBuffer;

/**
 * The value accessors here are no-ops that return 0. Typed storage comes from subclasses such as
 * SourceDataBuffer_double.
 */
public class SourceDataBuffer implements ISourceDataBuffer
{
    /**
     * A value of -1 means the record number has not been set yet.
     */
    private long startRecNumber = -1;
    private long endRecNumber = -1;
    // if there is only 1 record as the result of a query the start and end points could be the same,
    // so the records are only valid from the start time until the next start in the next buffer.  If this does not
    // exist, then this is a single point query.

    private long timePerCount_nS = 1;
    private double zoomLevel;
    private boolean allowStretchTofill = false;
    public double dataPerPixelStripe = 1.0;  // how much raw data will go into each pixel stripe - only applies to raw decimated, and NA for multirate stream data
    public int pixelStripeLength = 1;   // how many channel points will be in a stripe to plot
    public BufferDataStats bufferDataStats = null;  // pre-calculated buffer high and low values
    public int backingBufferByteLength = -1;  // backing data buffer length
    /**
     * validDataByteLen is -1 until set. validDataElementLen starts at 0 from construction, but
     * reset sets it to -1.
     */
    private int validDataByteLen = -1;  // len of valid values in backing buffer
    private int validDataElementLen;

    public ChannelInfoRecord getChanelDefinition()    {        return chanelDefinition;    }
    /**
     * A null definition throws here. This call also overwrites timePerCount_nS, so any other
     * sample time has to be set after it.
     */
    public void setChanelDefinition(ChannelInfoRecord chanelDefinition)    {        this.chanelDefinition = chanelDefinition;
        timePerCount_nS = chanelDefinition.getSampleTime_nS(); // set the sample time
    }
    private ChannelInfoRecord chanelDefinition = null;

    public int tag;
    private DataToChart dataToChart = null;
    private boolean isMultiRate;
    private long calculatedEnd;

    public int getValidDataByteLen()    {        return validDataByteLen;    }
    public void setValidDataByteLen(int validDataByteLen)    {        this.validDataByteLen = validDataByteLen;    }
    /**
     * Integer division truncates: 20 bytes with an 8-byte type gives 2. An unset length of -1
     * gives 0.
     */
    public int getValidDataByteLenAsType(int typeByteSize) {        return validDataByteLen/typeByteSize;    }
    public int getValidDataElementLen()    {        return validDataElementLen;    }
    public void setValidDataElementLen(int validDataElementLen)    {        this.validDataElementLen = validDataElementLen;    }

    private long minDisplayTimeNanos = -1;
    private long maxDisplayTimeNanos = -1;
    private long diskReadByteCount = 0;  // count how many bytes of buffer were read to make this buffer - for instrumentation



    /**
     * dataLen is stored as a byte length here. The double subclass passes its element count times
     * 8.
     */
    public SourceDataBuffer(final long recNo, int backingBufferByteLength, int dataLen)
    {
        setStartRecNumber(recNo);
        setValidDataByteLen(dataLen);
        this.backingBufferByteLength = backingBufferByteLength;
    }

    /**
     * This returns a pooled buffer to a fresh state for a new start record. It does not touch
     * backingBufferByteLength, the data array, tag, isMultiRate, dataPerPixelStripe or
     * dataToChart, so those carry over from earlier use.
     */
    public void reset(final long startRecordNum)
    {
        setStartRecNumber(startRecordNum);
        setEndRecNumber(-1);
        setCalculatedEnd(-1);
        // This sets 1 µs, which is stored as 1000 ns. A newly constructed buffer starts at 1 ns
        // instead.
        setTimePerCountuS(1);
        setZoomLevel(0);
        setAllowStretchTofill(false);
        pixelStripeLength = 1;
        bufferDataStats = null;
        setValidDataByteLen(-1);
        setValidDataElementLen(-1);
        setMaxDisplayTimeNanos(-1);
        setMinDisplayTimeNanos(-1);
        chanelDefinition = null;
        setDiskReadByteCount(0);
    }


    @Override
    public void setValue(int idx, final ByteBuffer bb)
    {
        // implement in extending class
    }

    @Override
    public void setValue(int idx, double value)
    {
        // implement in extending class
    }

    @Override
    public double getValueAsDouble(int idx)
    {
        // implement in extending class
        return 0;
    }


    /**
     * @return the zoomLevel
     */
    public double getZoomLevel()    {        return zoomLevel;    }
    /**
     * @param zoomLevel the zoomLevel to set
     */
    public void setZoomLevel(double zoomLevel)    {        this.zoomLevel = zoomLevel;    }
    /**
     * @return the allowStretchTofill
     */
    public boolean isAllowStretchTofill()    {        return allowStretchTofill;    }
    /**
     * @param allowStretchTofill the allowStretchTofill to set
     */
    public void setAllowStretchTofill(boolean allowStretchTofill)    {        this.allowStretchTofill = allowStretchTofill;    }
    /**
     * @return the startRecNumber
     */
    public long getStartRecNumber()    {        return startRecNumber;    }
    /**
     * @param startRecNumber the startRecNumber to set
     */
    public void setStartRecNumber(long startRecNumber)    {        this.startRecNumber = startRecNumber;    }
    /**
     * @return the endRecNumber
     */
    public long getEndRecNumber()    {        return endRecNumber;    }
    /**
     * @param endRecNumber the endRecNumber to set
     */
    public void setEndRecNumber(long endRecNumber)    {        this.endRecNumber = endRecNumber;    }

    /**
     * @return the time per count in microseconds
     */
    public long getTimePerCountuS()    {        return getTimePerCount_nS()/1000;    }
    /**
     * @param timePerCountuS the time per count in microseconds to set
     */
    public void setTimePerCountuS(long timePerCountuS)    {        this.setTimePerCount_nS(timePerCountuS*1000);    }

    /**
     * @return the timePerCount_nS
     */
    public long getTimePerCount_nS() {        return timePerCount_nS;    }
    /**
     * @param timePerCount_nS the timePerCount_nS to set
     */
    public void setTimePerCount_nS(long timePerCount_nS) {        this.timePerCount_nS = timePerCount_nS;    }

    /**
     * @return the isMultiRate
     */
    public boolean isMultiRate()    {        return isMultiRate;    }
    /**
     * @param isMultiRate the isMultiRate to set
     */
    public void setMultiRate(boolean isMultiRate)    {        this.isMultiRate = isMultiRate;    }

    /**
     * @return the calculatedEnd
     */
    public long getCalculatedEnd()    {        return calculatedEnd;    }
    /**
     * @param calculatedEnd the calculatedEnd to set
     */
    public void setCalculatedEnd(long calculatedEnd)    {        this.calculatedEnd = calculatedEnd;    }
    /**
     * With start 100 and end 150 this gives 50. A single-record buffer, or one that was never set
     * (-1 and -1), gives 0.
     */
    public long getDataRecordRange(){        return endRecNumber - startRecNumber;    }

    public long getCalculatedRecordRange()
    {
        // calculatedEnd counts only when it lies past endRecNumber. With start 100, end 150 and
        // calculatedEnd 200 the range is 100; otherwise it is 50.
        if (calculatedEnd > endRecNumber)
            return calculatedEnd - startRecNumber;
        else
            return getDataRecordRange();
    }

    /**
     * @return the dataToChart
     */
    public DataToChart getDataToChart()    {        return dataToChart;    }
    /**
     * @param dataToChart the dataToChart to set
     */
    public void setDataToChart(DataToChart dataToChart)    {        this.dataToChart = dataToChart;    }

    public long getMaxDisplayTimeNanos()    {        return maxDisplayTimeNanos;    }
    public void setMaxDisplayTimeNanos(long maxDisplayTimeNanos)    {        this.maxDisplayTimeNanos = maxDisplayTimeNanos;    }
    public long getMinDisplayTimeNanos()    {        return minDisplayTimeNanos;    }
    public void setMinDisplayTimeNanos(long minDisplayTimeNanos)    {        this.minDisplayTimeNanos = minDisplayTimeNanos;    }
    public long getDiskReadByteCount()    { return diskReadByteCount;    }
    public void setDiskReadByteCount(long diskReadByteCount)    {        this.diskReadByteCount = diskReadByteCount;    }
}
