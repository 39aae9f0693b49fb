package dataSource;

import java.nio.ByteBuffer;

/**
 * Element access shared by the source data buffers.
 */
public interface ISourceDataBuffer
{
    void setValue(int idx, ByteBuffer bb);

    void setValue(int idx, double value);

    double getValueAsDouble(int idx);
}
