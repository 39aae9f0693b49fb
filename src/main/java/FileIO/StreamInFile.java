/*
 * Reads a stream file read-only through its FileChannel, optionally through a 16 MB ring-buffer
 * cache shared by readers with the same key. open creates the channel and registers it with the
 * StreamFile trackers; position and read use that channel, so they need open first.
 */
package FileIO;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class StreamInFile extends StreamFile
{
    private CacheRingBuffer cacheRingBuffer;
    private boolean cacheEnabled = false;
    private String dicEntry;
    static Map<String, CacheRingBuffer> cacheMap = new HashMap<>();

    public StreamInFile(String fileBaseDir, String baseFileName, int fileIndex, int fileNumber)
    {
        this.fileBaseDir = fileBaseDir;
        this.baseFileName = baseFileName;
        this.fileIndex = fileIndex;
        this.fileNumber = fileNumber;
    }


    public StreamInFile(String fileBaseDir, String fileName)
    {
        this.fileBaseDir = fileBaseDir;
        parseFileName(fileName);
    }

    @Override
    public void setCacheMode(String groupId, boolean cacheOn)
    {
        if(cacheOn)
        {
            // Readers with the same group, directory and base name share one cache through the
            // static cacheMap. Turning caching off keeps the buffer but stops read from using it.
            dicEntry = groupId + "::" + fileBaseDir + baseFileName;
            if(cacheMap.containsKey(dicEntry))
            {
                cacheRingBuffer = cacheMap.get(dicEntry);
            }
            else
            {
                // 1<<24 is 16,777,216 bytes. The size must be a power of two, because indexes wrap
                // by masking with size minus one.
                cacheRingBuffer = new CacheRingBuffer(1<<24); // 16MB cache
                cacheMap.put(dicEntry, cacheRingBuffer);
            }
        }
        cacheEnabled = cacheOn;
    }

    @Override
    public void open() throws FileNotFoundException
    {
        file = new File(fileBaseDir, fileName());
        raFile = new RandomAccessFile(file, "r");
        fChannel = raFile.getChannel();

        isOpen = true;

        fileTracker = new FileTracker("IN", file.getPath(), Thread.currentThread().getName(), raFile, fChannel, file);
        debugOpenFiles.add(fileTracker);

        ChartWindowController controller =
                (ChartWindowController) Globals.chartWindowClass;
        files.put(file, controller.getVirtualDevice().isDeviceResponding());

        raFiles.add(raFile);
        fileChannels.add(fChannel);
    }

    @Override
    public long position()
    {
        try
        {
            return fChannel.position();
        }
        catch (IOException ex)
        {
            // An I/O error is reported as -1 instead of being thrown; position(long) likewise
            // returns false.
            return -1;
        }
    }

    @Override
    public boolean position(long pos)
    {
        try
        {
            fChannel.position(pos);
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    @Override
    public int read(ByteBuffer buff) throws IOException
    {
        int retVal = 0;

        if(cacheEnabled)
        {
            retVal = cacheRingBuffer.fillByteBuffer(fChannel, buff);
            // the cache reads by position, so the channel is moved on past what was read, as a
            // plain read moves it
            if(retVal > 0)
            {
                fChannel.position(fChannel.position() + retVal);
            }
        }
        else
        {
            retVal = fChannel.read(buff);
        }

        // Leaves the buffer at position zero with its limit unchanged, ready to be read from the
        // start.
        buff.rewind();
        return retVal;
    }

    static class CacheRingBuffer
    {
        final byte[] data;
        final int dataSizeMinusOne;

        /**
         * head is the array index after the newest cached byte, and headFilePosition is the file
         * offset just past it. tail and tailFilePosition stay zero, so a file offset maps to index
         * offset & dataSizeMinusOne.
         */
        int head = 0;
        int tail = 0;
        long headFilePosition = 0;
        long tailFilePosition = 0;

        public CacheRingBuffer(int size)
        {
            this.dataSizeMinusOne = size-1;
            this.data = new byte[size];
        }

        public int fillByteBuffer(FileChannel fChannel, ByteBuffer bb) throws IOException
        {
            int retVal = 0;
            final int bbLimitInitial = bb.limit();
            final int bbSizeReq = bb.limit()-bb.position();
            final long positionReq = fChannel.position();
            final long endPositionReq = positionReq +  bbSizeReq;

            final int bbPositionInitial = bb.position();

            //add more bytes at the head if required
            if (endPositionReq > headFilePosition) {
                int bytesToRead = (int)(endPositionReq -headFilePosition);
                if (bytesToRead > bb.limit()) {
                    bytesToRead = bb.limit();
                    headFilePosition = endPositionReq - bytesToRead;
                    head = (int)(headFilePosition & dataSizeMinusOne);
                }
                bb.position(0);
                bb.limit(bytesToRead);

                int bytesRead = fChannel.read(bb, headFilePosition);// bb.limit()=bytesToRead so
                // maximum of bytesToRead bytes read
                if (bytesRead < 0)
                    bytesRead = 0;
                bb.rewind();
                // Bytes past the array's end wrap to index 0. A -1 from the read has been clamped
                // to 0, so nothing is copied.
                int firstPart = Math.min(bytesRead, data.length - head);
                bb.get(data, head, firstPart);
                bb.get(data, 0, bytesRead - firstPart);
                updateHead(bytesRead, headFilePosition+bytesRead);
                //update position
                bb.position(bbPositionInitial);
                bb.limit(bbLimitInitial);
            }

            int startIdx = (int)((tail + (positionReq -tailFilePosition)) & dataSizeMinusOne);
            // Reports the number of bytes available from the cache, or -1 at end of file.
            retVal = (int)Math.max(0, Math.min(bbSizeReq, headFilePosition - positionReq));
            // A zero-length request returns 0, not -1. Continuing the example, startIdx is 1000
            // and 100 bytes are returned; a later 50-byte request at 1050 is served from the cache
            // without touching the file.
            if (retVal == 0 && bbSizeReq > 0)
                return -1;

            // Output always starts at index zero of bb, whatever its position was on entry.
            bb.rewind();
            int firstCopy = Math.min(retVal, data.length - startIdx);
            bb.put(data, startIdx, firstCopy);
            bb.put(data, 0, retVal - firstCopy);
            return retVal;
        }

        private void updateHead(int bytesRead, long filePosition)
        {
            headFilePosition = filePosition;
            this.head += bytesRead;
            if(this.head >= data.length)
            {
                this.head -= data.length;
            }
        }
    }
}
