/*
 * Copies a byte range of one channel data file to a destination file with FileChannel.transferTo,
 * reporting progress through a JavaFX integer property. The range starts skip records in and runs
 * for writeLen records; both are converted to bytes using the value size of the channel data type
 * looked up from the indexed file set by file index and group. IO errors are printed and give a
 * false result, and both files are closed again quietly in the finally block.
 */
package FileIO.copy;

import Channels.ChannelInfoRecord;

import FileIO.IndexedFileSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import javafx.beans.property.IntegerProperty;

import utils.FileUtils;

public class IndexDataFileToCopy {

  protected IndexedFileSet indexedFileSet;
  protected long skip;
  protected long writeLen;
  protected int fileIndex;
  protected int groupId;
  protected String srcFullPath;
  protected String dstFullPath;

  protected IntegerProperty fileCopyPercent;

  public IndexDataFileToCopy(IndexedFileSet indexedFileSet, long skip, long writeLen,
      int fileIndex, int groupId, String srcFullPath, String dstFullPath,
      IntegerProperty fileCopyPercent) {
    this.indexedFileSet = indexedFileSet;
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

      ChannelInfoRecord cir = this.indexedFileSet.channelInfoRecord(this.fileIndex, this.groupId);
      int dataSize = cir.getChannelDataType().dataSizeBytes();

      if (writeLen == -1) {
        // With a length of -1 the rest of the file after the skipped records is copied, e.g. a
        // 1000-byte file with skip 10 and 8-byte values copies 1000 - 80 = 920 bytes; the max
        // stops a skip past the end from giving a negative length.
        writeLen = Math.max(0, fileSize - skip * dataSize);
      } else {
        writeLen *= dataSize;
      }

      // Chunks are about one percent of the file and at least 4096 bytes, e.g. a 1,000,000-byte
      // file copies in 10,000-byte chunks.
      long segment = fileSize / 100;

      if (segment < 4096) {
        segment = 4096;
      }

      long start = skip * dataSize;

      // set remainingBytes to be original writeLen, as this will reduce with copying...
      long remainingBytes = writeLen;

      // Capping the chunk at the bytes still wanted keeps transferTo from copying past the range;
      // a zero length makes the loop end at once.
      if (remainingBytes < segment) {
        segment = remainingBytes;
      }

      long n;

      while ((n = fcSrc.transferTo(start, segment, fcDst)) > 0) {
        start += n;
        remainingBytes -= n;
        // Progress is bytes done over bytes requested, e.g. 5,000 of 20,000 gives 25.
        double completePercentage = ((double)(writeLen - remainingBytes) / (double)writeLen) * 100.0;
        this.fileCopyPercent.set((int) completePercentage);

        if (remainingBytes < segment) {
          segment = remainingBytes;
        }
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
