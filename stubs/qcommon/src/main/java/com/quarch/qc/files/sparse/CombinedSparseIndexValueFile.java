// Stand-in for the maker's in-house library qcommon (class CombinedSparseIndexValueFile), written from its callers.
package com.quarch.qc.files.sparse;

import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.pairs.DoubleMinMax;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Dense values kept sparsely: the file is a sequence of entries {long index, value} (big-endian, the value in
 * the file's value type), one where the value changes and one for the last value of each batch written, so
 * the last entry's index marks the end of the data. The dense view holds each entry's value until the next
 * entry (step-hold); indices before the first entry read as the type's "no value" marker.
 */
public class CombinedSparseIndexValueFile
{
    private final SparseFile indexValueFile;
    private final DataType valueType;
    private final boolean isLive;
    private final int entryBytes;
    private long positionIndex = 0;

    // writer: the value of the last entry written (raw bits)
    private long lastValueBits;
    private boolean hasLastValue = false;

    // reader: entries loaded so far
    private long[] indices = new long[0];
    private long[] valueBits = new long[0];
    private int entries = 0;
    private long bytesLoaded = 0;

    public CombinedSparseIndexValueFile(SparseFile indexValueFile, DataType valueType, boolean isLive)
    {
        this.indexValueFile = indexValueFile;
        this.valueType = valueType;
        this.isLive = isLive;
        this.entryBytes = Long.BYTES + valueType.dataSizeBytes();
    }

    public boolean open()
    {
        if (indexValueFile.getFileChannel() == null && !indexValueFile.open())
            return false;
        try
        {
            if (indexValueFile.getFileChannel().size() >= entryBytes)
            {
                load();
                if (entries > 0)
                {
                    positionIndex = indices[entries - 1] + 1;
                    lastValueBits = valueBits[entries - 1];
                    hasLastValue = true;
                }
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public SparseFile getIndexValueFile()
    {
        return indexValueFile;
    }

    public DataType getValueType()
    {
        return valueType;
    }

    public int valueTypeSizeBytes()
    {
        return valueType.dataSizeBytes();
    }

    public long getPositionIndex()
    {
        return positionIndex;
    }

    public void setPositionIndex(long positionIndex)
    {
        this.positionIndex = positionIndex;
    }

    //==========================================================================================
    // writing

    /**
     * Dense big-endian values for indices positionIndex, positionIndex+1 ... (the caller advances
     * positionIndex afterwards).
     */
    public synchronized void addValues(ByteBuffer denseValues) throws IOException
    {
        ByteBuffer in = denseValues.duplicate().order(java.nio.ByteOrder.BIG_ENDIAN);
        int size = valueTypeSizeBytes();
        int n = in.remaining() / size;
        ByteBuffer out = ByteBuffer.allocate(n * entryBytes);
        for (int i = 0; i < n; i++)
        {
            long bits = getBits(in, in.position() + i * size);
            if (!hasLastValue || bits != lastValueBits || i == n - 1)
            {
                out.putLong(positionIndex + i);
                putBits(out, bits);
                lastValueBits = bits;
                hasLastValue = true;
            }
        }
        denseValues.position(denseValues.position() + n * size);
        out.flip();
        append(out);
    }

    /** One value at an index. */
    public synchronized void addValue(long index, double value) throws IOException
    {
        ByteBuffer out = ByteBuffer.allocate(entryBytes);
        out.putLong(index);
        long bits = fromDouble(value);
        putBits(out, bits);
        lastValueBits = bits;
        hasLastValue = true;
        out.flip();
        append(out);
    }

    private void append(ByteBuffer out) throws IOException
    {
        FileChannel fc = indexValueFile.getFileChannel();
        long pos = fc.size();
        while (out.hasRemaining())
            pos += fc.write(out, pos);
    }

    //==========================================================================================
    // reading

    private synchronized void load() throws IOException
    {
        FileChannel fc = indexValueFile.getFileChannel();
        long size = fc.size();
        long whole = (size / entryBytes) * entryBytes;
        if (whole <= bytesLoaded)
            return;
        ByteBuffer buf = ByteBuffer.allocate((int) (whole - bytesLoaded));
        long pos = bytesLoaded;
        while (buf.hasRemaining())
        {
            int r = fc.read(buf, pos);
            if (r <= 0)
                break;
            pos += r;
        }
        buf.flip();
        int newEntries = buf.remaining() / entryBytes;
        if (entries + newEntries > indices.length)
        {
            int cap = Math.max(entries + newEntries, indices.length * 2);
            indices = Arrays.copyOf(indices, cap);
            valueBits = Arrays.copyOf(valueBits, cap);
        }
        for (int i = 0; i < newEntries; i++)
        {
            indices[entries] = buf.getLong();
            valueBits[entries] = getBits(buf, buf.position());
            buf.position(buf.position() + valueTypeSizeBytes());
            entries++;
        }
        bytesLoaded += (long) newEntries * entryBytes;
    }

    /**
     * Fills out (from position 0, position left at 0) with the dense values of indices start..end inclusive,
     * as far as data exists; returns the bytes filled.
     */
    public synchronized int getDenseValuesAsBuffer(long startIndex, long endIndex, IntermediateValueType type,
                                                   ByteBuffer out) throws IOException
    {
        if (isLive || bytesLoaded == 0)
            load();
        if (entries == 0 || startIndex > indices[entries - 1])
            return 0;
        long last = Math.min(endIndex, indices[entries - 1]);
        int size = valueTypeSizeBytes();
        long n = Math.min(last - startIndex + 1, out.limit() / size);
        int e = Arrays.binarySearch(indices, 0, entries, startIndex);
        if (e < 0)
            e = -e - 2;   // entry at or before startIndex; -1 = none
        for (long i = 0; i < n; i++)
        {
            long index = startIndex + i;
            while (e + 1 < entries && indices[e + 1] <= index)
                e++;
            long bits = e < 0 ? noValueBits() : valueBits[e];
            putBits(out, (int) (i * size), bits);
        }
        out.position(0);
        return (int) (n * size);
    }

    /** Smallest and largest stored values, "no value" markers left out. */
    public synchronized DoubleMinMax minMaxValues() throws IOException
    {
        load();
        DoubleMinMax retVal = new DoubleMinMax();
        for (int i = 0; i < entries; i++)
        {
            if (valueBits[i] == noValueBits())
                continue;
            double v = toDouble(valueBits[i]);
            if (!Double.isNaN(v) && !Double.isInfinite(v))
                retVal.updateMinMax(v);
        }
        return retVal;
    }

    //==========================================================================================
    // value conversions: a value is carried as raw bits (integer value, or float/double bits)

    private long noValueBits()
    {
        return switch (valueType)
        {
            case BYTE -> Byte.MIN_VALUE;
            case SHORT -> Short.MIN_VALUE;
            case INT -> Integer.MIN_VALUE;
            case LONG -> Long.MIN_VALUE;
            case FLOAT -> Float.floatToRawIntBits(Float.NEGATIVE_INFINITY);
            default -> Double.doubleToRawLongBits(Double.NEGATIVE_INFINITY);
        };
    }

    private long fromDouble(double v)
    {
        boolean none = Double.isInfinite(v) && v < 0;
        return switch (valueType)
        {
            case BYTE -> none ? Byte.MIN_VALUE : (byte) Math.round(v);
            case SHORT -> none ? Short.MIN_VALUE : (short) Math.round(v);
            case INT -> none ? Integer.MIN_VALUE : (int) Math.round(v);
            case LONG -> none ? Long.MIN_VALUE : Math.round(v);
            case FLOAT -> Float.floatToRawIntBits((float) v);
            default -> Double.doubleToRawLongBits(v);
        };
    }

    private double toDouble(long bits)
    {
        return switch (valueType)
        {
            case FLOAT -> Float.intBitsToFloat((int) bits);
            case DOUBLE, UNKNOWN -> Double.longBitsToDouble(bits);
            default -> bits;
        };
    }

    private long getBits(ByteBuffer b, int at)
    {
        return switch (valueType)
        {
            case BYTE -> b.get(at);
            case SHORT -> b.getShort(at);
            case INT, FLOAT -> b.getInt(at);
            default -> b.getLong(at);
        };
    }

    private void putBits(ByteBuffer b, long bits)
    {
        switch (valueType)
        {
            case BYTE -> b.put((byte) bits);
            case SHORT -> b.putShort((short) bits);
            case INT, FLOAT -> b.putInt((int) bits);
            default -> b.putLong(bits);
        }
    }

    private void putBits(ByteBuffer b, int at, long bits)
    {
        switch (valueType)
        {
            case BYTE -> b.put(at, (byte) bits);
            case SHORT -> b.putShort(at, (short) bits);
            case INT, FLOAT -> b.putInt(at, (int) bits);
            default -> b.putLong(at, bits);
        }
    }
}
