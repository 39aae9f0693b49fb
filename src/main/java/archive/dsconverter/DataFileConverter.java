/*
 * Copies one channel data file block by block. convert first works out the first and last record
 * to copy. It then opens each side either as a raw file or as a combined sparse index/value file,
 * according to its storage type. Up to 65536 records at a time are read, each value turned into a
 * double and written back in the destination type. IOExceptions are logged and give false, and the
 * owning converter's progress task is told only after a successful copy.
 */
package archive.dsconverter;

import Channels.ChannelDataType;

import FileIndex.RecordingMetaData;

import com.quarch.qc.files.sparse.CombinedSparseIndexValueFile;
import com.quarch.qc.files.sparse.IntermediateValueType;
import com.quarch.qc.files.sparse.SparseFile;
import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.StorageType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts one channel data file into <dstRecDir>/<data dir>/<same name>: from its source value type and
 * storage (dense samples or combined sparse index/value file) to the destination ones, keeping all records
 * or only the records of the range (inclusive). No-value samples stay no-value.
 */
public class DataFileConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataFileConverter.class);
    /**
     * Records per read/write block; the buffers are sized from it, e.g. 65536 records of 8-byte
     * values take a 512 KiB buffer.
     */
    private static final int RECORDS_PER_BLOCK = 65536;

    private final DataStorageConverter dataStorageConverter;
    private final DataFileProperties dataFileProperties;
    private final String dstRecDir;
    private final ChannelDataType srcDataType;
    private final ChannelDataType dstDataType;
    private final StorageType srcStorageType;
    private final StorageType dstStorageType;
    private final boolean allRecords;
    private final Range recordRange;

    public DataFileConverter(DataStorageConverter dataStorageConverter, DataFileProperties dataFileProperties, String dstRecDir,
                             ChannelDataType srcDataType, ChannelDataType dstDataType,
                             StorageType srcStorageType, StorageType dstStorageType, boolean allRecords, Range recordRange) {
        this.dataStorageConverter = dataStorageConverter;
        this.dataFileProperties = dataFileProperties;
        this.dstRecDir = dstRecDir;
        this.srcDataType = srcDataType;
        this.dstDataType = dstDataType;
        this.srcStorageType = srcStorageType;
        this.dstStorageType = dstStorageType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

    public boolean convert() {
        File srcFile = dataFileProperties.getFile();
        // The destination mirrors the source's data directory and file name under dstRecDir.
        File dstFile = new File(dstRecDir + File.separator + dataFileProperties.dataDirName() + File.separator + dataFileProperties.dataFileName());
        boolean ok;
        try {
            long[] firstLast = srcRecordRange(srcFile);
            ok = convert(srcFile, dstFile, firstLast[0], firstLast[1]);
        } catch (IOException exception) {
            LOGGER.error("Error converting " + srcFile, exception);
            ok = false;
        }
        // Counts the file only on success, and only when an owning converter with a progress task
        // exists; both may be null.
        if (ok && dataStorageConverter != null && dataStorageConverter.progressTask != null)
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        return ok;
    }

    /**
     * The first and last record (within the file) to convert.
     */
    private long[] srcRecordRange(File srcFile) throws IOException {
        long numberRecords;
        if (srcStorageType == StorageType.SPARSE) {
            // a sparse file holds only changes: the record count comes from the recording's index
            File srcRecDir = dataFileProperties.dataDir().getParentFile();
            RecordingMetaData rmd = new RecordingMetaData(new File(srcRecDir, dataFileProperties.dataDirName() + ".dat"));
            if (!rmd.read())
                throw new IOException("Unable to read the index of " + srcFile);
            numberRecords = rmd.numberRecords;
        } else {
            // Dense files hold fixed-size samples, so a 4000-byte file of 4-byte values has 1000
            // records; a trailing partial record is dropped by the integer division.
            numberRecords = srcFile.length() / srcDataType.dataSizeBytes();
        }
        // With all records, an empty file gives last = -1, so the copy loop runs zero times and
        // the destination is left empty.
        if (allRecords)
            return new long[]{0, numberRecords - 1};
        // The range is clipped to the file: range 500..5000 on a 1000-record file gives 500..999,
        // and a range wholly past the end gives first > last, so nothing is copied.
        return new long[]{Math.max(0, recordRange.getStart()), Math.min(numberRecords - 1, recordRange.getEnd())};
    }

    private boolean convert(File srcFile, File dstFile, long first, long last) throws IOException {
        int srcSize = srcDataType.dataSizeBytes();
        int dstSize = dstDataType.dataSizeBytes();
        // A type without a positive size cannot be read or converted, so the file is rejected
        // before anything is opened.
        if (srcSize <= 0 || dstSize <= 0)
            return false;

        CombinedSparseIndexValueFile srcSparse = null;
        SparseFile srcSparseFile = null;
        if (srcStorageType == StorageType.SPARSE) {
            srcSparseFile = new SparseFile(srcFile);
            srcSparseFile.open();
            srcSparse = new CombinedSparseIndexValueFile(srcSparseFile, srcDataType.getDataType(), false);
            srcSparse.open();
        }
        CombinedSparseIndexValueFile dstSparse = null;
        SparseFile dstSparseFile = null;
        if (dstStorageType == StorageType.SPARSE) {
            boolean dstOpened = false;
            try {
                dstSparseFile = new SparseFile(dstFile);
                dstSparseFile.open();
                dstSparse = new CombinedSparseIndexValueFile(dstSparseFile, dstDataType.getDataType(), false);
                dstSparse.open();
                // Writing starts at destination record 0, which holds source record first.
                dstSparse.setPositionIndex(0);
                dstOpened = true;
            } finally {
                // If opening the destination throws, the finally further down is never reached, so
                // the already-open source sparse file is closed here before the exception
                // propagates.
                if (!dstOpened && srcSparseFile != null)
                    srcSparseFile.getRandomAccessFile().close();
            }
        }

        // Only the non-sparse sides get a RandomAccessFile; try-with-resources skips null
        // resources, so each sparse side is closed in the finally instead.
        try (RandomAccessFile srcRaf = srcSparse == null ? new RandomAccessFile(srcFile, "r") : null;
             RandomAccessFile dstRaf = dstSparse == null ? new RandomAccessFile(dstFile, "rw") : null) {
            FileChannel dstChannel = dstRaf == null ? null : dstRaf.getChannel();
            // Truncating drops any older, longer content of an existing destination file.
            if (dstChannel != null)
                dstChannel.truncate(0);
            ByteBuffer srcBuffer = ByteBuffer.allocate(RECORDS_PER_BLOCK * srcSize);
            ByteBuffer dstBuffer = ByteBuffer.allocate(RECORDS_PER_BLOCK * dstSize);
            for (long block = first; block <= last; block += RECORDS_PER_BLOCK) {
                // The last block may be short: copying records 0..99999 gives blocks of 65536 and
                // 34464.
                int count = (int) Math.min(RECORDS_PER_BLOCK, last - block + 1);
                srcBuffer.clear();
                if (srcSparse != null) {
                    srcSparse.getDenseValuesAsBuffer(block, block + count - 1, IntermediateValueType.VALUE, srcBuffer);
                } else {
                    // Limits the read to this block's bytes; the loop repeats because a channel
                    // read may return fewer bytes than asked.
                    srcBuffer.limit(count * srcSize);
                    FileChannel srcChannel = srcRaf.getChannel();
                    long position = block * srcSize;
                    while (srcBuffer.hasRemaining()) {
                        int read = srcChannel.read(srcBuffer, position);
                        if (read < 0)
                            break;
                        position += read;
                    }
                    // At end of file fewer bytes may have arrived, so count is cut to the whole
                    // records actually read.
                    count = srcBuffer.position() / srcSize;
                }
                srcBuffer.position(0);
                dstBuffer.clear();
                for (int i = 0; i < count; i++)
                    putValue(dstBuffer, dstDataType, getValue(srcBuffer, srcDataType));
                dstBuffer.flip();
                if (dstSparse != null) {
                    dstSparse.addValues(dstBuffer);
                    // The destination position moves on by count after each block, keeping
                    // destination record indices in step with the records written.
                    dstSparse.setPositionIndex(dstSparse.getPositionIndex() + count);
                } else {
                    // A channel write may take only part of the buffer, so it repeats until the
                    // block is written.
                    while (dstBuffer.hasRemaining())
                        dstChannel.write(dstBuffer);
                }
            }
        } finally {
            if (srcSparseFile != null)
                srcSparseFile.getRandomAccessFile().close();
            if (dstSparseFile != null)
                dstSparseFile.getRandomAccessFile().close();
        }
        return true;
    }

    /**
     * The next value of the buffer as a double; no-value markers give ChannelDataType.doubleNoValueAvailable().
     */
    static double getValue(ByteBuffer buffer, ChannelDataType type) {
        double noValue = ChannelDataType.doubleNoValueAvailable();
        if (type.isByte()) { byte v = buffer.get(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (type.isShort()) { short v = buffer.getShort(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (type.isInt()) { int v = buffer.getInt(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (type.isLong()) { long v = buffer.getLong(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        if (type.isFloat()) { float v = buffer.getFloat(); return ChannelDataType.isNoValueAvailable(v) ? noValue : v; }
        // Double values come back as read, with no no-value check.
        return buffer.getDouble();
    }

    static void putValue(ByteBuffer buffer, ChannelDataType type, double value) {
        // NaN is also written as the destination's no-value marker, as is the double marker that
        // getValue returns for no-value samples.
        boolean noValue = ChannelDataType.isNoValueAvailable(value) || Double.isNaN(value);
        // Integer types round to the nearest whole number before narrowing, e.g. 2.5 gives 3 and
        // -2.5 gives -2; values outside the type's range wrap in the cast.
        if (type.isByte()) buffer.put(noValue ? ChannelDataType.byteNoValueAvailable() : (byte) Math.round(value));
        else if (type.isShort()) buffer.putShort(noValue ? ChannelDataType.shortNoValueAvailable() : (short) Math.round(value));
        else if (type.isInt()) buffer.putInt(noValue ? ChannelDataType.intNoValueAvailable() : (int) Math.round(value));
        else if (type.isLong()) buffer.putLong(noValue ? ChannelDataType.longNoValueAvailable() : Math.round(value));
        else if (type.isFloat()) buffer.putFloat(noValue ? ChannelDataType.floatNoValueAvailable() : (float) value);
        else buffer.putDouble(noValue ? ChannelDataType.doubleNoValueAvailable() : value);
    }
}
