// Stand-in for the maker's in-house library qcommon (class TmpBuffers), written from its callers.
package com.quarch.qc.files.cbuffers;

import java.nio.ByteBuffer;

/**
 * A scratch buffer of a fixed size, made on first use and kept for reuse until cleared.
 */
public class TmpBuffers
{
    private final int numberBytes;
    private ByteBuffer buffer = null;

    public TmpBuffers(int numberBytes)
    {
        this.numberBytes = Math.max(0, numberBytes);
    }

    /** The scratch buffer, cleared, with at least the given capacity. */
    public synchronized ByteBuffer buffer(int capacity)
    {
        if (buffer == null || buffer.capacity() < capacity)
            buffer = ByteBuffer.allocate(Math.max(capacity, numberBytes));
        buffer.clear();
        return buffer;
    }

    public synchronized void clear()
    {
        buffer = null;
    }
}
