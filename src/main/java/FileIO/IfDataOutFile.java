package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Write side of a data file: dense big-endian values, or a single value at a record number.
 */
public interface IfDataOutFile
{
    void write(ByteBuffer buffer) throws IOException;

    void write(long recNumber, double value) throws IOException;
}
