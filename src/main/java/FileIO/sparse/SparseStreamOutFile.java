/*
 * Writes channel values into a sparse index-value file, adapting the StreamOutFile interface to a
 * CombinedSparseIndexValueFile built from the superclass's file name and the channel's data type.
 * Both write methods hand values to the sparse file and then advance its position index by the
 * number of values written, so later writes continue after them. open() opens the parent's files,
 * then the sparse file, and adds the sparse file's handles to the inherited lists.
 */
package FileIO.sparse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.StreamOutFile;

import com.quarch.qc.files.sparse.CombinedSparseIndexValueFile;
import com.quarch.qc.files.sparse.SparseFile;
import com.quarch.qc.utils.DataType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SparseStreamOutFile extends StreamOutFile {

    private final CombinedSparseIndexValueFile sparseIndexValueFile;

    public SparseStreamOutFile(ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int fileIndex,
                               int fileNumber) {
        super(fileBaseDir, baseFileName, fileIndex, fileNumber);

        // careful here, this uses the result from superclass to create the filePath
        String fileName = fileName();
        String filePath = fileBaseDir + fileName;

        ChannelDataType channelDataType = cir.getChannelDataType();

        DataType valueType = channelDataType.getDataType();

        String indexValueFileStr = filePath;
        File indexValueFile = new File(indexValueFileStr);

        SparseFile sparseFile = new SparseFile(indexValueFile);
        this.sparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, true);
    }

    @Override
    public void write(ByteBuffer buff) throws IOException {

        int numberBytes = buff.remaining();
        int valueTypeBytes = sparseIndexValueFile.getValueType().dataSizeBytes();
        // The count is taken before addValues, which may consume the buffer; integer division
        // counts whole values only, e.g. 20 bytes of 8-byte values advance the position by 2.
        int numberValues = numberBytes / valueTypeBytes;

        this.sparseIndexValueFile.addValues(buff);

        // advance the position index past the values just written...
        long positionIndex = this.sparseIndexValueFile.getPositionIndex();
        positionIndex += numberValues;
        this.sparseIndexValueFile.setPositionIndex(positionIndex);
    }

    @Override
    public void write(long recNumber, double value) throws IOException {

        this.sparseIndexValueFile.addValue(recNumber, value);

        long positionIndex = this.sparseIndexValueFile.getPositionIndex();
        // The position moves by exactly one whatever recNumber is, so it counts values written
        // rather than tracking record numbers.
        positionIndex += 1;
        this.sparseIndexValueFile.setPositionIndex(positionIndex);
    }

    @Override
    public void open() throws FileNotFoundException {

        super.open();

        // Opened after super.open(), so the handles fetched below come from the opened sparse
        // file.
        this.sparseIndexValueFile.open();

        // add the index fileChannel and randomAccessFile only to list of file channels...
        SparseFile indexValueFile = this.sparseIndexValueFile.getIndexValueFile();
        this.raFiles.add(indexValueFile.getRandomAccessFile());
        this.fileChannels.add(indexValueFile.getFileChannel());
    }
}
