package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random-access read side of a data file; positions are in bytes.
 */
public interface IfDataInFile
{
    long position();

    boolean position(long newPosition);

    int read(ByteBuffer buffer) throws IOException;
}
