/*
 * Stores one channel's samples as a double array whose length comes from a byte length at 8 bytes
 * per double, and keeps backingBufferByteLength in step with that array. Element access is direct
 * indexing, and the typed getters convert the whole array through ArrayUtilities, mapping the
 * double no-value marker to the target type's marker.
 */
package dataSource;

import Channels.ChannelDataType;

import com.quarch.qc.utils.arrays.ArrayUtilities;

import java.nio.ByteBuffer;

public class SourceDataBuffer_double extends SourceDataBuffer implements ISourceDataBuffer
{
    private double[] data = null;

    /**
     * The byte length is rounded down to whole doubles: 1030 bytes gives 128 elements and, through
     * setData, a backing length of 1024; a dataLen of 0 or less gives no array and a backing
     * length of 0.
     */
    public SourceDataBuffer_double(final long recNo, int backingBufferByteLength, int dataLen)
    {
        super(recNo, backingBufferByteLength, dataLen * 8);
        setValidDataElementLen(dataLen);
        if(dataLen > 0)
            setData(new double[(backingBufferByteLength/8)]);  // create an array based on size of double
        else
            setData(null);
            // if no data length, no array - shutdown buffer
    }

    public double[] getData()
    {
        return data;
    }

    public void setData(double[] data)
    {
        this.data = data;
        if (data == null)
            this.backingBufferByteLength = 0;
        else
            this.backingBufferByteLength = data.length * 8;
    }

    public byte[] getDataByte()
    {
        return ArrayUtilities.toByteArray(data, ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
    }

    public short[] getDataShort()
    {
        return ArrayUtilities.toShortArray(data, ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
    }

    public int[] getDataInt()
    {
        return ArrayUtilities.toIntArray(data, ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
    }

    public long[] getDataLong()
    {
        return ArrayUtilities.toLongArray(data, ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
    }

    public float[] getDataFloat()
    {
        return ArrayUtilities.toFloatArray(data, ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
    }

    public double[] getDataDouble()
    {
        return data;
    }

    public int getElementCount()
    {
        if(data == null)
            return -1;
        else
            return data.length;
    }

    /**
     * Reads a 4-byte int at the ByteBuffer's position, which advances by 4, and stores it widened
     * to double; an index past the array length throws.
     */
    @Override
    public void setValue(int idx, final ByteBuffer bb)
    {
        data[idx] = bb.getInt();
    }

    @Override
    public void setValue(int idx, double value)
    {
        data[idx] = value;
    }

    @Override
    public double getValueAsDouble(final int idx)
    {
        return data[idx];
    }
}
