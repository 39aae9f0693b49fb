// Stand-in for the maker's in-house library qcommon (class FileCircularBuffer), written from its callers.
package com.quarch.qc.files.cbuffers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A data file used as a ring holding the last window of a stream: windowTime / dt values of a fixed size.
 * The writer appends values at the ring's head; readers see the window as logical byte positions 0..(values
 * held x size), oldest first. Writer and readers of one file share its count of values written.
 */
public class FileCircularBuffer
{
    private static final Map<String, AtomicLong> VALUES_WRITTEN = new ConcurrentHashMap<>();

    private final String filePath;
    private final int valueSizeBytes;
    private final int dt_nS;
    private final long capacityValues;
    private final TmpBuffers tmpBuffers;
    private final AtomicLong valuesWritten;
    private FileChannel fileChannel;
    private RandomAccessFile ownFile;
    private long position = 0;

    public FileCircularBuffer(String filePath, int valueSizeBytes, long windowTime_nS, int dt_nS, TmpBuffers tmpBuffers)
    {
        this.filePath = filePath;
        this.valueSizeBytes = valueSizeBytes;
        this.dt_nS = dt_nS;
        this.capacityValues = Math.max(1, windowTime_nS / dt_nS);
        this.tmpBuffers = tmpBuffers;
        this.valuesWritten = VALUES_WRITTEN.computeIfAbsent(filePath, k -> new AtomicLong());
    }

    /** Uses an already open channel of the file; an empty file starts the ring afresh. */
    public void setFileChannel(FileChannel fileChannel)
    {
        this.fileChannel = fileChannel;
        try
        {
            if (fileChannel.size() == 0)
                valuesWritten.set(0);
        }
        catch (IOException e)
        {
            // size unknown: keep the count
        }
    }

    /** Opens the file itself (read-only), e.g. after the stream has closed it. */
    public void openFileChannel() throws IOException
    {
        ownFile = new RandomAccessFile(filePath, "r");
        fileChannel = ownFile.getChannel();
    }

    public void closeFileChannel() throws IOException
    {
        if (ownFile != null)
        {
            ownFile.close();
            ownFile = null;
        }
        fileChannel = null;
    }

    public int getDt_nS()
    {
        return dt_nS;
    }

    /** Time covered by all values written. */
    public long elapsedTime_nS()
    {
        return valuesWritten.get() * dt_nS;
    }

    /** Values currently held (at most the window's). */
    public long numberRecords()
    {
        return Math.min(valuesWritten.get(), capacityValues);
    }

    private long capacityBytes()
    {
        return capacityValues * valueSizeBytes;
    }

    /** Physical byte offset of the oldest value held. */
    private long oldestOffset()
    {
        long written = valuesWritten.get();
        return written <= capacityValues ? 0 : (written % capacityValues) * valueSizeBytes;
    }

    public long position()
    {
        return position;
    }

    /** Sets the logical byte position in the window; false when outside it (reads there find nothing). */
    public boolean position(long newPosition)
    {
        position = newPosition;
        return newPosition >= 0 && newPosition <= numberRecords() * valueSizeBytes;
    }

    /**
     * Reads from the logical position, oldest first, into the buffer, which is left rewound to position 0 (as
     * a stream file read leaves it); returns the bytes read.
     */
    public int read(ByteBuffer buffer) throws IOException
    {
        int n = readInto(buffer);
        buffer.rewind();
        return n;
    }

    private int readInto(ByteBuffer buffer) throws IOException
    {
        long available = numberRecords() * valueSizeBytes - position;
        if (available <= 0 || position < 0)
            return 0;
        int wanted = (int) Math.min(buffer.remaining(), available);
        long physical = (oldestOffset() + position) % capacityBytes();
        int total = 0;
        while (total < wanted)
        {
            int chunk = (int) Math.min(wanted - total, capacityBytes() - physical);
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + chunk);
            int n = 0;
            while (part.hasRemaining())
            {
                int r = fileChannel.read(part, physical + n);
                if (r <= 0)
                    break;
                n += r;
            }
            buffer.position(buffer.position() + n);
            total += n;
            if (n < chunk)
                break;
            physical = (physical + n) % capacityBytes();
        }
        position += total;
        return total;
    }

    /**
     * Writes whole values at the ring's head, overwriting the oldest once the window is full.
     */
    public void write(ByteBuffer buffer) throws IOException
    {
        int values = buffer.remaining() / valueSizeBytes;
        for (int v = 0; v < values; )
        {
            long head = valuesWritten.get() % capacityValues;
            int chunkValues = (int) Math.min(values - v, capacityValues - head);
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + chunkValues * valueSizeBytes);
            long offset = head * valueSizeBytes;
            while (part.hasRemaining())
                offset += fileChannel.write(part, offset);
            buffer.position(buffer.position() + chunkValues * valueSizeBytes);
            valuesWritten.addAndGet(chunkValues);
            v += chunkValues;
        }
    }

    /**
     * The values held, oldest first, in one buffer at position 0.
     */
    public ByteBuffer toContinuousBlock() throws IOException
    {
        int bytes = (int) (numberRecords() * valueSizeBytes);
        ByteBuffer block = tmpBuffers != null ? tmpBuffers.buffer(bytes) : ByteBuffer.allocate(bytes);
        block.limit(bytes);
        long saved = position;
        position = 0;
        while (block.hasRemaining())
            if (readInto(block) <= 0)
                break;
        position = saved;
        block.flip();
        return block;
    }
}
