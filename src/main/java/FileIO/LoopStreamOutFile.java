/*
 * Sizes a circular buffer to one window of samples and registers itself with LoopRecordingManager
 * under its file name. Writes go into that buffer, but only after open has handed it the file
 * channel. Writes made before open are dropped.
 */
package FileIO;

import Channels.ChannelInfoRecord;

import com.quarch.qc.files.cbuffers.FileCircularBuffer;
import com.quarch.qc.files.cbuffers.TmpBuffers;

import dataSource.LoopRecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A stream data file of a loop (windowed) recording: it keeps only the last window of values, written round
 * a circular buffer in the file.
 */
public class LoopStreamOutFile extends StreamOutFile
{
    private final FileCircularBuffer fileCircularBuffer;

    public LoopStreamOutFile(ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int fileIndex,
                             int fileNumber, int dt_nS)
    {
        super(fileBaseDir, baseFileName, fileIndex, fileNumber);
        String fileName = fileName();
        int dataTypeSizeBytes = cir.getChannelDataType().dataSizeBytes();
        long windowTime_nS = LoopRecordingManager.getInstance().windowTime_nS();
        // Example: a window of 10,000,000,000 nS at dt 1,000,000 nS with 4-byte samples gives
        // 10,000 × 4 = 40,000 bytes. The division truncates, and toIntExact throws if the size
        // exceeds the int range.
        int numberBytes = Math.toIntExact((windowTime_nS / dt_nS) * dataTypeSizeBytes);
        TmpBuffers tmpBuffers = LoopRecordingManager.getInstance().loopStreamOutTmpBuffers(fileName, numberBytes);
        fileCircularBuffer = new FileCircularBuffer(fileBaseDir + fileName, dataTypeSizeBytes, windowTime_nS, dt_nS, tmpBuffers);
        LoopRecordingManager.getInstance().addLoopStreamOutFile(fileName, this);
    }

    public FileCircularBuffer getFileCircularBuffer()
    {
        return fileCircularBuffer;
    }

    @Override
    public void open() throws FileNotFoundException
    {
        super.open();
        // Must follow super.open, which sets fChannel.
        fileCircularBuffer.setFileChannel(fChannel);
    }

    @Override
    public void write(ByteBuffer bBuffer) throws IOException
    {
        // A null channel means open has not run, and the buffer is skipped.
        if (fChannel != null)
            fileCircularBuffer.write(bBuffer);
    }
}
