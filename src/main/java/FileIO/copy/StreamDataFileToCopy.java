package FileIO.copy;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import javafx.beans.property.IntegerProperty;

import utils.FileUtils;

/**
 * Copies one channel's stream data file from skip records in through to the end of the source
 * file, reporting progress through fileCopyPercent.
 */
public class StreamDataFileToCopy {

  protected StreamFileSet streamFileSet;
  protected long skip;
  protected long writeLen;
  protected int fileIndex;
  protected int groupId;
  protected String srcFullPath;
  protected String dstFullPath;

  protected IntegerProperty fileCopyPercent;

  public StreamDataFileToCopy(StreamFileSet streamFileSet, long skip, long writeLen,
      int fileIndex, int groupId, String srcFullPath, String dstFullPath,
      IntegerProperty fileCopyPercent) {
    this.streamFileSet = streamFileSet;
    this.skip = skip;
    this.writeLen = writeLen;
    this.fileIndex = fileIndex;
    this.groupId = groupId;
    this.srcFullPath = srcFullPath;
    this.dstFullPath = dstFullPath;
    this.fileCopyPercent = fileCopyPercent;
  }

  public boolean copyDataFile() {
    boolean retVal = false;
    RandomAccessFile raSrc = null;
    RandomAccessFile raDst = null;

    try {
      this.fileCopyPercent.set(0);
      raSrc = new RandomAccessFile(this.srcFullPath, "r");
      FileChannel fcSrc = raSrc.getChannel();

      long fileSize = raSrc.length();

      raDst = new RandomAccessFile(this.dstFullPath, "rw");
      FileChannel fcDst = raDst.getChannel();

      ChannelInfoRecord cir = this.streamFileSet.channelInfoRecord(this.fileIndex, this.groupId);
      int dataSize = cir.getChannelDataType().dataSizeBytes();

      // NOTE: the writeLen is actually not used in calculations anywhere...
      //       the skip and writeLen are values in record count, not bytes...
      //       so to use them for calculation we must convert to a byte based figure...

      // if a length of -1 passed then copy all bytes to end of file...
      // (i.e. treated same as if a length equivalent to end of file was passed...)

      if (writeLen == -1) {
        writeLen = Long.MAX_VALUE;
      } else {
        writeLen *= dataSize;
      }

      // Roughly one transfer per percent of the file, with a 4096-byte floor, e.g. 50,000,000
      // bytes copies in 500,000-byte chunks.
      long segment = fileSize / 100;

      if (segment < 4096) {
        segment = 4096;
      }

      // skip is a record count, so it becomes a byte offset, e.g. 10 records of 8 bytes start at
      // byte 80.
      long start = skip * dataSize;
      long n;

      // No byte limit is applied here; transfers repeat until the end of the source, where
      // transferTo returns 0.
      while ((n = fcSrc.transferTo(start, segment, fcDst)) > 0) {
        start += n;
        // Progress is measured against the whole file, skipped bytes included, e.g. byte 5000 of
        // 10,000 shows 50. An empty file never enters the loop, so fileSize is never 0 here.
        this.fileCopyPercent.set((int)(start * 100 / fileSize));
      }

      fcSrc.close();
      raSrc.close();

      fcDst.close();
      raDst.close();

      retVal = true;

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      FileUtils.closeQuietly(raSrc);
      FileUtils.closeQuietly(raDst);
    }

    return retVal;
  }

}
