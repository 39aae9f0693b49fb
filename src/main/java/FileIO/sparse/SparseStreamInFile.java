package FileIO.sparse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.StreamInFile;

import com.quarch.qc.files.sparse.CombinedSparseIndexValueFile;
import com.quarch.qc.files.sparse.IntermediateValueType;
import com.quarch.qc.files.sparse.SparseFile;
import com.quarch.qc.utils.DataType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads a channel held in a combined sparse index/value file, handing callers a dense buffer of
 * values as if the file were a plain stream.
 */
public class SparseStreamInFile extends StreamInFile {

    private final CombinedSparseIndexValueFile sparseIndexValueFile;

    /**
     * Kept in bytes as callers expect, and turned into a record index on each read.
     */
    private long readFilePosBytes;

    private boolean isLive;

    public SparseStreamInFile(ChannelInfoRecord cir, String fileBaseDir, String baseFileName, boolean isLive) {
        super(fileBaseDir, baseFileName);
        
        this.isLive = isLive;

        ChannelDataType channelDataType = cir.getChannelDataType();

        DataType valueType = channelDataType.getDataType();

        String indexValueFileStr = fileBaseDir + File.separator + baseFileName;
        File indexValueFile = new File(indexValueFileStr);

        SparseFile sparseFile = new SparseFile(indexValueFile);
        this.sparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, isLive);
    }

    @Override
    public long position() {
        return readFilePosBytes;
    }

    @Override
    public boolean position(long pos) {

        // Only stored; nothing is read or checked until the next read.
        readFilePosBytes = pos;

        return true;
    }

    @Override
    public int read(ByteBuffer buff) throws IOException {

        // indices relate to record numbers, not bytes...

        int reqNumberBytes = buff.limit();

        int valueTypeSizeBytes = sparseIndexValueFile.valueTypeSizeBytes();
        // Whole records only, sized from the limit, e.g. a limit of 1000 with 8-byte values asks
        // for 125 records; leftover bytes are ignored.
        int reqNumberRecords = reqNumberBytes / valueTypeSizeBytes;

        // e.g. byte position 800 with 8-byte values is record index 100.
        long startIndex = readFilePosBytes / valueTypeSizeBytes;  // position is also an index...
        long endIndex = startIndex + (reqNumberRecords - 1);

        // guard against a negative end index when no whole record is requested
        if (endIndex < 0) {
            endIndex = 0;
        }

        // only an array of values is required, with missing values
        // left as 'holes' in the dense buffer.
        IntermediateValueType intermediateValueType = IntermediateValueType.VALUE;

        // Indices are inclusive, so 125 records starting at 100 run to 224.
        return sparseIndexValueFile.getDenseValuesAsBuffer(startIndex, endIndex, intermediateValueType, buff);

    }

    @Override
    public void open() throws FileNotFoundException {

        super.open();

        this.sparseIndexValueFile.open();

        // add the index fileChannel and randomAccessFile only to list of file channels...
        SparseFile indexValueFile = this.sparseIndexValueFile.getIndexValueFile();
        // The handles are fetched only after the sparse file is opened, then added to the
        // inherited lists.
        this.raFiles.add(indexValueFile.getRandomAccessFile());
        this.fileChannels.add(indexValueFile.getFileChannel());
    }

}
