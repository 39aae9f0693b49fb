/*
 * Scans one raw channel data file and records its value range, its storage layout and whether any
 * of its values have a fractional part. Callers set the file and source data type, call
 * determineProperties, and then read the results through the accessors or
 * dataTypeFromMinMaxValues. determineProperties picks sparse or dense handling from the
 * recording's data storage version and, for dense files, dispatches on the source element type to
 * one of six scanners. Each dense scanner reads the file, or only the requested record range,
 * through a fixed 2048-byte buffer and tracks min and max while skipping no-value markers. Every
 * successful scan stores its range into minMaxValues and bumps the converter's processed-file
 * count when a progress task exists.
 */
package archive.dsconverter;

import Channels.ChannelDataType;

import com.quarch.qc.files.sparse.CombinedSparseIndexValueFile;
import com.quarch.qc.files.sparse.SparseFile;
import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.StorageType;
import com.quarch.qc.utils.Utilities;
import com.quarch.qc.utils.pairs.DoubleMinMax;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Holds mutable per-file state: the scan methods overwrite srcStorageType, minMaxValues and
 * containsNonIntegerValues, so one instance describes one file at a time.
 */
public class DataFileProperties {

    /**
     * May be null; the version lookup then falls back to the DataStorage singleton, and progress
     * reporting is skipped.
     */
    protected DataStorageConverter dataStorageConverter;

    /**
     * Must be set before determineProperties or any directory method; the constructor leaves it
     * null.
     */
    protected File file;

    /**
     * Must be set to a concrete type before a dense scan, because the unknown type left by the
     * constructor makes determineProperties_dense return false.
     */
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    /**
     * Set by determineProperties to SPARSE or DENSE from the version; stays UNKNOWN until then.
     */
    protected StorageType srcStorageType;
    protected StorageType dstStorageType;
    /**
     * Starts as (NaN, NaN) and is updated in place by setMinMax after a successful scan, so
     * callers holding this object see the new range.
     */
    protected DoubleMinMax minMaxValues;
    /**
     * Changes both the storage choice for version 2.2 and the result of dataTypeFromMinMaxValues,
     * so it should be set before either is called.
     */
    protected boolean isDigital;
    /**
     * True once any scanned float or double value is not a whole number; the integer scanners
     * reset it to false.
     */
    protected boolean containsNonIntegerValues;

    /**
     * When false, the dense scanners read only the records from recordRange's start up to, but not
     * including, its end.
     */
    protected boolean allRecords;
    protected Range recordRange;

    /**
     * 2048 is a multiple of 1, 2, 4 and 8, so each buffer holds a whole number of elements of
     * every supported type.
     */
    private final int bufferSizeBytes = 2048;

//--------------------------------------- Constructor --------------------------------------------

    public DataFileProperties(DataStorageConverter dataStorageConverter, boolean allRecords, Range recordRange) {

        this.dataStorageConverter = dataStorageConverter;

        file = null;

        srcDataType = ChannelDataType.makeUnknown();
        dstDataType = ChannelDataType.makeUnknown();
        srcStorageType = StorageType.UNKNOWN;
        dstStorageType = StorageType.UNKNOWN;
        // NaN marks the range as not yet computed.
        minMaxValues = new DoubleMinMax(Double.NaN, Double.NaN);

        isDigital = false;
        containsNonIntegerValues = false;

        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

//----------------------------------------- Accessors --------------------------------------------

    public File getFile() { return file; }
    public void setFile(File file) { this.file = file; }

    public ChannelDataType getSrcDataType() { return srcDataType; }
    public void setSrcDataType(ChannelDataType srcDataType) { this.srcDataType = srcDataType; }

    public ChannelDataType getDstDataType() { return dstDataType; }
    public void setDstDataType(ChannelDataType dstDataType) { this.dstDataType = dstDataType; }

    public StorageType getSrcStorageType() { return srcStorageType; }
    public void setSrcStorageType(StorageType srcStorageType) { this.srcStorageType = srcStorageType; }

    public StorageType getDstStorageType() { return dstStorageType; }
    public void setDstStorageType(StorageType dstStorageType) { this.dstStorageType = dstStorageType; }

    public DoubleMinMax getMinMaxValues() { return minMaxValues; }
    public void setMinMaxValues(DoubleMinMax minMaxValues) { this.minMaxValues = minMaxValues; }

    public boolean isDigital() { return isDigital; }
    public void setDigital(boolean digital) { isDigital = digital; }

    /**
     * No setter exists; the value is only produced by the float and double scans.
     */
    public boolean isContainsNonIntegerValues() { return containsNonIntegerValues; }

//---------------------------------- Data Directory methods --------------------------------------


    public File dataDir() {
        // Built from the parent path, so a file with no parent directory gives a null path and the
        // File constructor throws NullPointerException.
        return new File(file.getParent());
    }

    public String dataDirName() {
        File dataDir = dataDir();
        return dataDir.getName();
    }

    public String dataFileName() {
        return file.getName();
    }

//-------------------------------- Determine data type methods -----------------------------------

    public ChannelDataType dataTypeFromMinMaxValues() {

        // Digital channels always map to byte, whatever range was measured.
        if (isDigital) {
            return ChannelDataType.makeByte();
        }

        // Relies on minMaxValues, so call determineProperties first; before that the range is
        // still (NaN, NaN).
        return DataFormatVersion.dataTypeFromMinMaxValues(minMaxValues);
    }

//--------------------------------- Determine properties methods ---------------------------------

    public boolean determineProperties() {

        // The storage of the files is that of the recording being converted.
        double version = dataStorageConverter != null ? dataStorageConverter.srcDSVersionNumber
                : DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

        // The chosen storage type is written to srcStorageType before the scan, so it is set even
        // when the scan fails.
        boolean ok;

        // Version 2.1 stores every channel sparse; 2.2 stores only digital channels sparse; any
        // other version is treated as dense.
        if (version == 2.1) {
            srcStorageType = StorageType.SPARSE;
            ok = determineProperties_sparse();
        } else if (version == 2.2) {
            if (isDigital) {
                srcStorageType = StorageType.SPARSE;
                ok = determineProperties_sparse();
            } else {
                srcStorageType = StorageType.DENSE;
                ok = determineProperties_dense();
            }
        } else {
            srcStorageType = StorageType.DENSE;
            ok = determineProperties_dense();
        }

        return ok;
    }

//-------------------------------------- Dense methods -------------------------------------------

    private boolean determineProperties_dense() {

        boolean ok;

        // Each branch reads raw elements of the matching width; the first type check that matches
        // wins.
        if (srcDataType.isByte()) {
            ok = determineProperties_byte();
        } else if (srcDataType.isShort()) {
            ok = determineProperties_short();
        } else if (srcDataType.isInt()) {
            ok = determineProperties_int();
        } else if (srcDataType.isLong()) {
            ok = determineProperties_long();
        } else if (srcDataType.isFloat()) {
            ok = determineProperties_float();
        } else if (srcDataType.isDouble()) {
            ok = determineProperties_double();
        } else {
            // An unknown or unsupported type yields false without opening the file, and
            // minMaxValues stays unchanged.
            ok = false;
        }

        return ok;
    }

//------------------------------------ Property Methods ------------------------------------------

    private boolean determineProperties_byte() {


        // Starting at the extremes makes the first accepted value replace both; if no value is
        // accepted, these sentinels are what get stored.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        // Integer element types cannot hold fractions, so the flag is cleared rather than
        // computed.
        containsNonIntegerValues = false;  // always integers

        try (
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                FileChannel channel = reader.getChannel();
        ) {

            // Only used for the allRecords case, where reading simply runs to end of file.
            long fileSizeBytes = channel.size();

            long startFilePos;    // use long as may have large files ( > 2GB)
            long endFilePos;

            if (allRecords) {
                startFilePos = 0L;
                endFilePos = fileSizeBytes / 1L;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber   = recordRange.getEnd();
                // With one byte per record, the record number is the byte offset; range 10 to 50
                // covers bytes 10 to 49.
                startFilePos = startRecNumber * 1L;
                endFilePos   = endRecNumber * 1L;
            }

            // Positions the channel at the first requested record so the first read starts there.
            channel.position(startFilePos);

            int numberValues = bufferSizeBytes / 1;   // byte = 1 byte
            byte[] values = new byte[numberValues];

            ByteBuffer buffer = ByteBuffer.allocate(bufferSizeBytes);  // read from file into byte buffer

            boolean continueRead = true;

            int numBytesRead;

            while (continueRead) {

                // Resets the buffer position so each read refills it from index 0 instead of
                // appending after the previous data.
                buffer.rewind();

                // A read may return fewer bytes than the buffer holds, for example near end of
                // file; only numBytesRead of them are counted below.
                numBytesRead = channel.read(buffer);

                // Read returns -1 only at end of file; a short final block is still processed
                // before that.
                if (numBytesRead == -1) {              // end of file reached
                    continueRead = false;
                } else {

                    buffer.rewind();
                    // Copies the whole buffer, so entries past numBytesRead may hold data from an
                    // earlier read and are excluded by the count below.
                    buffer.get(values);               // get the bytes of data from the buffer

                    int numBytes = numBytesRead;

                    // After a read the channel position is the byte just past the data read, so
                    // anything beyond endFilePos belongs to records outside the range and is
                    // trimmed.
                    if (!allRecords) {
                        long filePos = channel.position();
                        if (filePos > endFilePos) {
                            long overlap = filePos - endFilePos;
                            // Example for bytes: range 10 to 50, one 2048-byte read gives position
                            // 2058, overlap 2008, so 40 bytes are kept.
                            numBytes = (int) (numBytesRead - overlap);
                            continueRead = false;
                        }
                    }

                    int numValues = numBytes / 1;   // byte = 1 bytes

                    for (int i = 0; i < numValues; i++) {
                        byte value = values[i];
                        // Values flagged as no-value markers are left out of the range.
                        if (!ChannelDataType.isNoValueAvailable(value)) {
                            if (value < min) { min = value; }
                            if (value > max) { max = value; }
                        }
                    }
                }
            }

        } catch (IOException exception) {
            return false;
        }

        // Mutates the shared DoubleMinMax instead of replacing it.
        minMaxValues.setMinMax(min, max);

        // Progress advances only after a successful scan, never on an IOException.
        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }

    /**
     * Same flow as the byte scanner, with 2-byte elements decoded through a short view of the
     * buffer.
     */
    private boolean determineProperties_short() {

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        containsNonIntegerValues = false;  // always integers

        try (
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                FileChannel channel = reader.getChannel();
        ) {

            long fileSizeBytes = channel.size();

            long startFilePos;    // use long as may have large files ( > 2GB)
            long endFilePos;

            if (allRecords) {
                startFilePos = 0L;
                endFilePos = fileSizeBytes / 2L;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber   = recordRange.getEnd();
                // Record numbers are scaled by 2 to get byte offsets; range 100 to 200 spans bytes
                // 200 to 400.
                startFilePos = startRecNumber * 2L;
                endFilePos   = endRecNumber * 2L;
            }


            channel.position(startFilePos);

            // 2048 bytes give 1024 shorts per read.
            int numberValues = bufferSizeBytes / 2;   // short = 2 bytes
            short[] values = new short[numberValues];

            ByteBuffer buffer = ByteBuffer.allocate(bufferSizeBytes);  // read from file into byte buffer

            boolean continueRead = true;

            int numBytesRead;

            while (continueRead) {

                buffer.rewind();

                numBytesRead = channel.read(buffer);

                if (numBytesRead == -1) {              // end of file reached
                    continueRead = false;
                } else {

                    buffer.rewind();
                    // The view uses the buffer's byte order, which is big-endian for a newly
                    // allocated ByteBuffer.
                    buffer.asShortBuffer().get(values);     // get the bytes of data from the buffer

                    int numBytes = numBytesRead;

                    if (!allRecords) {
                        long filePos = channel.position();
                        // Continuing the 100 to 200 example: a full read leaves position 2248,
                        // overlap 1848, so 200 bytes and 100 shorts are counted.
                        if (filePos > endFilePos) {
                            long overlap = filePos - endFilePos;
                            numBytes = (int) (numBytesRead - overlap);
                            continueRead = false;
                        }
                    }

                    // An odd leftover byte from a short read is dropped by the integer division.
                    int numValues = numBytes / 2;   // short = 2 bytes

                    for (int i = 0; i < numValues; i++) {
                        short value = values[i];
                        if (!ChannelDataType.isNoValueAvailable(value)) {
                            if (value < min) { min = value; }
                            if (value > max) { max = value; }
                        }
                    }
                }
            }

        } catch (IOException exception) {
            return false;
        }

        minMaxValues.setMinMax(min, max);

        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }

    /**
     * Same flow as the short scanner with 4-byte ints, 512 per buffer.
     */
    private boolean determineProperties_int() {

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        containsNonIntegerValues = false;  // always integers

        try (
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                FileChannel channel = reader.getChannel();
        ) {

            long fileSizeBytes = channel.size();

            long startFilePos;
            long endFilePos;

            if (allRecords) {
                startFilePos = 0L;
                endFilePos = fileSizeBytes / 4L;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber   = recordRange.getEnd();
                startFilePos = startRecNumber * 4L;
                endFilePos   = endRecNumber * 4L;
            }

            channel.position(startFilePos);

            int numberValues = bufferSizeBytes / 4;   // int = 4 bytes
            int[] values = new int[numberValues];

            ByteBuffer buffer = ByteBuffer.allocate(bufferSizeBytes);  // read from file into byte buffer

            boolean continueRead = true;

            int numBytesRead;

            while (continueRead) {

                buffer.rewind();

                numBytesRead = channel.read(buffer);

                if (numBytesRead == -1) {              // end of file reached
                    continueRead = false;
                } else {

                    buffer.rewind();
                    // Decodes the buffer as big-endian ints into the reused array.
                    buffer.asIntBuffer().get(values);

                    int numBytes = numBytesRead;

                    if (!allRecords) {
                        long filePos = channel.position();
                        // Range 0 to 100 ends at byte 400; a full 2048-byte read leaves position
                        // 2048, so 400 bytes and 100 ints are kept.
                        if (channel.position() > endFilePos) {
                            long overlap = filePos - endFilePos;
                            numBytes = (int) (numBytesRead - overlap);
                            continueRead = false;
                        }
                    }

                    int numValues = numBytes / 4;   // int = 4 bytes

                    for (int i = 0; i < numValues; i++) {
                        int value = values[i];
                        if (!ChannelDataType.isNoValueAvailable(value)) {
                            if (value < min) { min = value; }
                            if (value > max) { max = value; }
                        }
                    }
                }
            }

        } catch (IOException exception) {
            return false;
        }

        minMaxValues.setMinMax(min, max);

        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }

    /**
     * Same flow with 8-byte longs, 256 per buffer.
     */
    private boolean determineProperties_long() {

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        containsNonIntegerValues = false;  // always integers

        try (
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                FileChannel channel = reader.getChannel();
        ) {

            long fileSizeBytes = channel.size();

            long startFilePos;
            long endFilePos;

            if (allRecords) {
                startFilePos = 0L;
                endFilePos = fileSizeBytes / 8L;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber   = recordRange.getEnd();
                startFilePos = startRecNumber * 8L;
                endFilePos   = endRecNumber * 8L;
            }

            channel.position(startFilePos);

            int numberValues = bufferSizeBytes / 8;   // long = 8 bytes
            long[] values = new long[numberValues];

            ByteBuffer buffer = ByteBuffer.allocate(bufferSizeBytes);  // read from file into byte buffer

            boolean continueRead = true;

            int numBytesRead;

            while (continueRead) {

                // No rewind here: the rewind before decoding leaves the buffer position at 0, so
                // the next read still fills from the start.
                numBytesRead = channel.read(buffer);

                if (numBytesRead == -1) {              // end of file reached
                    continueRead = false;
                } else {

                    buffer.rewind();
                    // Decodes big-endian longs.
                    buffer.asLongBuffer().get(values);

                    int numBytes = numBytesRead;

                    if (!allRecords) {
                        long filePos = channel.position();
                        if (channel.position() > endFilePos) {
                            long overlap = filePos - endFilePos;
                            numBytes = (int) (numBytesRead - overlap);
                            continueRead = false;
                        }
                    }

                    int numValues = numBytes / 8;   // long = 8 bytes

                    for (int i = 0; i < numValues; i++) {
                        long value = values[i];
                        if (!ChannelDataType.isNoValueAvailable(value)) {
                            // Each long is widened to double for the comparison and stored
                            // min/max, so values larger than 2^53 in magnitude may be rounded.
                            if (value < min) { min = value; }
                            if (value > max) { max = value; }
                        }
                    }
                }
            }

        } catch (IOException exception) {
            return false;
        }

        minMaxValues.setMinMax(min, max);

        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }


    /**
     * Same flow as the int scanner for 4-byte floats, adding NaN filtering, zero snapping and the
     * fractional-value check.
     */
    private boolean determineProperties_float() {

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        // Values whose size is within this tolerance of zero are treated as exactly zero.
        double zeroTolerance = 0.0000000001;

        try (
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                FileChannel channel = reader.getChannel();
        ) {

            long fileSizeBytes = channel.size();

            long startFilePos;
            long endFilePos;

            if (allRecords) {
                startFilePos = 0L;
                endFilePos = fileSizeBytes / 4L;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber   = recordRange.getEnd();
                startFilePos = startRecNumber * 4L;
                endFilePos   = endRecNumber * 4L;
            }

            channel.position(startFilePos);

            int numberValues = bufferSizeBytes / 4;   // float = 4 bytes
            // 2048 bytes give 512 floats per read.
            float[] values = new float[numberValues];

            ByteBuffer buffer = ByteBuffer.allocate(bufferSizeBytes);  // read from file into byte buffer

            boolean continueRead = true;

            int numBytesRead;

            while (continueRead) {

                // The buffer is rewound before each decode, so this read starts filling at index
                // 0.
                numBytesRead = channel.read(buffer);

                if (numBytesRead == -1) {              // end of file reached
                    continueRead = false;
                } else {

                    buffer.rewind();
                    buffer.asFloatBuffer().get(values);     // get the bytes of data from the buffer

                    int numBytes = numBytesRead;

                    if (!allRecords) {
                        long filePos = channel.position();
                        if (channel.position() > endFilePos) {
                            long overlap = filePos - endFilePos;
                            numBytes = (int) (numBytesRead - overlap);
                            continueRead = false;
                        }
                    }

                    int numValues = numBytes / 4;   // float = 4 bytes

                    for (int i = 0; i < numValues; i++) {

                        float value = values[i];

                        // NaN values are skipped as well as no-value markers, because NaN compares
                        // false and would never update min or max.
                        if (!ChannelDataType.isNoValueAvailable(value) && !Double.isNaN(value)) {

                            // Snapping tiny values to 0 keeps near-zero rounding noise out of the
                            // range and out of the fractional-value check, and turns -0.0 into
                            // 0.0.
                            if (Utilities.isZero(value, zeroTolerance)) { value = 0.0f; }

                            if (value < min) { min = value; }
                            if (value > max) { max = value; }

                            // The flag is not cleared at the start of this method, so once set it
                            // stays true for the rest of the scan.
                            if (!Utilities.isInteger(value)) {
                                containsNonIntegerValues = true;
                            }
                        }

                    }

                }

            }

        } catch (IOException exception) {
            return false;
        }

        // If every value was NaN or a no-value marker, the stored range is (Double.MAX_VALUE,
        // -Double.MAX_VALUE).
        minMaxValues.setMinMax(min, max);

       if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }


    /**
     * Same flow as the float scanner for 8-byte doubles, 256 per buffer.
     */
    private boolean determineProperties_double() {

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double zeroTolerance = 0.0000000001;

        try (
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                FileChannel channel = reader.getChannel();
        ) {

            long fileSizeBytes = channel.size();

            long startFilePos;
            long endFilePos;

            if (allRecords) {
                startFilePos = 0L;
                endFilePos = fileSizeBytes / 8L;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber   = recordRange.getEnd();
                startFilePos = startRecNumber * 8L;
                endFilePos   = endRecNumber * 8L;
            }

            channel.position(startFilePos);

            int numberValues = bufferSizeBytes / 8;   // double = 8 bytes
            double[] values = new double[numberValues];

            ByteBuffer buffer = ByteBuffer.allocate(bufferSizeBytes);  // read from file into byte buffer

            boolean continueRead = true;

            int numBytesRead;

            while (continueRead) {

                numBytesRead = channel.read(buffer);

                if (numBytesRead == -1) {              // end of file reached
                    continueRead = false;
                } else {

                    buffer.rewind();
                    // Decodes big-endian doubles.
                    buffer.asDoubleBuffer().get(values);

                    int numBytes = numBytesRead;

                    if (!allRecords) {
                        long filePos = channel.position();
                        if (channel.position() > endFilePos) {
                            long overlap = filePos - endFilePos;
                            numBytes = (int) (numBytesRead - overlap);
                            continueRead = false;
                        }
                    }

                    int numValues = numBytes / 8;   // double = 8 bytes

                    for (int i = 0; i < numValues; i++) {

                        double value = values[i];

                        // NaN and no-value markers are excluded from both the range and the
                        // fractional-value check.
                        if (!ChannelDataType.isNoValueAvailable(value) && !Double.isNaN(value)) {

                            // For example 1e-12 becomes 0.0, while 1e-9 is larger than the
                            // tolerance and is kept as is.
                            if (Utilities.isZero(value, zeroTolerance)) { value = 0.0; }

                            if (value < min) { min = value; }
                            if (value > max) { max = value; }

                            // A value such as 2.5 sets the flag; 3.0 does not.
                            if (!Utilities.isInteger(value)) {
                                containsNonIntegerValues = true;
                            }
                        }

                    }

                }

            }

        } catch (IOException exception) {
            return false;
        }

        // Stored even if only integral values were seen; containsNonIntegerValues then stays at
        // its previous value.
        minMaxValues.setMinMax(min, max);

        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }


//------------------------------------ Sparse methods --------------------------------------------

    private boolean determineProperties_sparse() {

        // Sparse files are not read directly; the range comes from the combined index/value reader
        // below.
        SparseFile indexValueFile = new SparseFile(file);
        indexValueFile.open();

        // The value width comes from srcDataType, so that type must be set before a sparse scan
        // too.
        DataType valueType = srcDataType.getDataType();
        CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile(indexValueFile, valueType,false);

        try {
            try {
            DoubleMinMax min_max = combinedSparseIndexValueFile.minMaxValues();
            // Digital channels get a lower bound of 0.0 whatever the smallest stored value is.
            if (isDigital) {
                min_max.setMin(0.0);
            }
            // Copies the values into the existing minMaxValues object instead of replacing it.
            minMaxValues.setMinMax(min_max.getMin(),min_max.getMax());
            } finally {
                // The finally block closes the underlying file whether or not the range lookup
                // throws.
                indexValueFile.getRandomAccessFile().close();
            }

        } catch (IOException exception) {
            // Any IOException, from the lookup or the close, makes the scan fail without advancing
            // progress.
            return false;
        }

        // Progress is counted only on success, matching the dense scanners.
        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }


        return true;
    }




}
