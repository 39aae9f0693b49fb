/*
 * Reads one channel file through a FileCircularBuffer sized to the loop-recording window, so
 * positioning and reading go to that buffer instead of straight to the channel. The constructor
 * sizes the buffer and registers this reader with LoopRecordingManager, and open must run before
 * reads so the buffer receives the file channel.
 */
package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import com.quarch.qc.files.cbuffers.FileCircularBuffer;
import com.quarch.qc.files.cbuffers.TmpBuffers;

import dataSource.LoopRecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class LoopStreamInFile extends StreamInFile
{
    private final FileCircularBuffer fileCircularBuffer;

    public LoopStreamInFile(
            ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int dt_nS)
    {
        super(fileBaseDir, baseFileName);
        String filePath = fileBaseDir+baseFileName;
        ChannelDataType channelDataType
            = cir.getChannelDataType();
        int dataTypeSizeBytes = channelDataType.dataSizeBytes();
        long maxWindowTime_nS
            = LoopRecordingManager.getInstance().windowTime_nS();
        // Window length divided by sample period gives the value count. For example, a
        // 1,000,000,000 nS window at 1,000 nS is 1,000,000 values, or 4,000,000 bytes for a 4-byte
        // type. A zero dt_nS throws ArithmeticException, and a result over Integer.MAX_VALUE bytes
        // makes toIntExact throw.
        long numberValues = maxWindowTime_nS/dt_nS;
        int numberBytes = Math.toIntExact(numberValues*dataTypeSizeBytes);
        TmpBuffers tmpBuffers = LoopRecordingManager.getInstance().loopStreamInTmpBuffers(
            baseFileName, numberBytes);
        fileCircularBuffer = new FileCircularBuffer(
            filePath, dataTypeSizeBytes, maxWindowTime_nS, dt_nS, tmpBuffers);
        LoopRecordingManager.getInstance().addLoopStreamInFile(baseFileName, this);
    }

    public FileCircularBuffer getFileCircularBuffer()
    {
        return fileCircularBuffer;
    }

    public int getDt_nS()
    {
        return fileCircularBuffer.getDt_nS();
    }

    public long elapsedTime_nS()
    {
        return fileCircularBuffer.elapsedTime_nS();
    }

    @Override
    public long position()
    {
        return fileCircularBuffer.position();
    }

    @Override
    public boolean position(long pos)
    {
        return fileCircularBuffer.position(pos);
    }

    @Override
    public int read(ByteBuffer buff) throws IOException
    {
        return fileCircularBuffer.read(buff);
    }

    @Override
    public void open() throws FileNotFoundException
    {
        super.open();
        // fChannel only exists after super.open, so the hand-over has to follow it.
        fileCircularBuffer.setFileChannel(fChannel);
    }
}
