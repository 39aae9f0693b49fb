/*
 * Writes one CSV column's samples to its own binary data file. Each batch of doubles is converted
 * to the channel's storage type and appended. open must succeed before write: it creates a new
 * file and opens it for appending, and close releases it. Only raw values are written, in
 * ByteBuffer's default big-endian order, so the file length is the sample count times the element
 * size.
 */
package csvUtils.importer.recording;

import Channels.ChannelDataType;

import com.quarch.qc.utils.arrays.ArrayUtilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileChannel {

    private final Logger LOGGER = LoggerFactory.getLogger(DataFileChannel.class);

    protected String filename_fullPath;
    protected String filename;
    protected int fileNumber;
    /**
     * Zero-based column of each CSV row whose values go to this file.
     */
    protected int csvColIndex;
    /**
     * DataFileChannels sizes each channel's double[] buffer with this value and flushes after that
     * many rows, so it counts samples rather than bytes.
     */
    protected int bufferSizeBytes;
    protected ChannelDataType channelDataType;
    protected FileChannel fileChannel;

    public DataFileChannel(
            String filename_fullPath,
            String filename,
            int fileNumber,
            int csvColIndex,
            int bufferSizeBytes,
            ChannelDataType channelDataType
    ) {
        this.filename_fullPath = filename_fullPath;
        this.filename = filename;
        this.fileNumber = fileNumber;
        this.csvColIndex = csvColIndex;
        this.bufferSizeBytes = bufferSizeBytes;
        this.channelDataType = channelDataType;
    }

    public boolean open() {
        // Calling open again on an already open channel does nothing and reports success.
        if (fileChannel != null && fileChannel.isOpen()) {
            return true;
        }

        try {
            var filePath = Paths.get(filename_fullPath);
            // createFile throws if the file already exists or its directory is missing; open then
            // returns false without logging. DataFileChannels creates the group directory first
            // for this reason.
            Files.createFile(filePath);
        } catch (IOException exception) {
            return false;
        }

        try {
            var csvPath = Paths.get(filename_fullPath);
            // APPEND makes each batch land after the previous one, so successive write calls build
            // the file in order.
            fileChannel = FileChannel.open(csvPath, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            return true;
        } catch (FileNotFoundException exception) {
            LOGGER.error("Data file not found", exception);
            return false;
        } catch (IOException exception) {
            LOGGER.error("Data file exception", exception);
            return false;
        }
    }

    public boolean close() {
        // Closing a channel that was never opened, or is already closed, counts as success.
        if (fileChannel == null || ! fileChannel.isOpen()) {
            return true;
        }

        try {
            fileChannel.close();
            return true;
        } catch (IOException exception) {
            LOGGER.error("Exception closing data file", exception);
            return false;
        }

    }

    /**
     * Converts and writes the whole array; it requires a prior successful open.
     */
    public boolean write(double[] values) {
        try {
            var byteBuffer = dstByteBuffer(values);
            fileChannel.write(byteBuffer);
            return true;
        } catch (IOException exception) {
            LOGGER.error("Exception writing data to the data file", exception);
            return false;
        }
    }

    /**
     * Copies values[offset .. offset+length) into a new array first. For example, offset 0 and
     * length 3 writes only the first three samples. Indexes outside the array throw
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public boolean write(double[] values, int offset, int length) {
        try {
            var valuesExtracted = new double[length];
            for (int i = 0; i < length; i++) {
                valuesExtracted[i] = values[offset + i];
            }
            var byteBuffer = dstByteBuffer(valuesExtracted);
            fileChannel.write(byteBuffer);
            return true;
        } catch (IOException exception) {
            LOGGER.error("Exception writing data to the data file", exception);
            return false;
        }
    }

    /**
     * Each branch converts through ArrayUtilities, passing the target type's no-value marker
     * together with the double no-value marker. It then allocates count times element size bytes;
     * for example, 100 values stored as short take 200 bytes.
     */
    private ByteBuffer dstByteBuffer(double[] values) {
        ByteBuffer dstBuffer = null;
        if (channelDataType.isByte()) {
            byte[] dstValues = ArrayUtilities.toByteArray(values, ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * Byte.BYTES);
            dstBuffer.put(dstValues);
        } else if (channelDataType.isShort()) {
            short[] dstValues = ArrayUtilities.toShortArray(values, ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * Short.BYTES);
            // Putting through a view buffer leaves the parent buffer's position at 0.
            dstBuffer.asShortBuffer().put(dstValues);
        } else if (channelDataType.isInt()) {
            int[] dstValues = ArrayUtilities.toIntArray(values, ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * Integer.BYTES);
            dstBuffer.asIntBuffer().put(dstValues);
        } else if (channelDataType.isLong()) {
            long[] dstValues = ArrayUtilities.toLongArray(values, ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * Long.BYTES);
            dstBuffer.asLongBuffer().put(dstValues);
        } else if (channelDataType.isFloat()) {
            float[] dstValues = ArrayUtilities.toFloatArray(values, ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * Float.BYTES);
            dstBuffer.asFloatBuffer().put(dstValues);
        } else if (channelDataType.isDouble()) {
            dstBuffer = ByteBuffer.allocate(values.length * Double.BYTES);
            // The double case needs no conversion; the values go straight into the buffer.
            dstBuffer.asDoubleBuffer().put(values);
        } else {
            LOGGER.error("Invalid data type for data file");
            // An unrecognised type returns null after logging.
            return dstBuffer;
        }
        // Rewind is needed for the byte branch, where put advanced the position to the end;
        // without it the write would send nothing. For the view-buffer branches it has no effect.
        dstBuffer.rewind();
        return dstBuffer;
    }

}
