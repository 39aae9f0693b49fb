package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;

import dataSource.SaveDataStruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

/**
 * Handling of a set of StreamFiles - some input, some output
 * Uses a StreamFileIndex to read in the data
 */

public abstract class FileSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSet.class);

    /**
     * Still read by channelInfoRecord and getDataByteLength, so it must be set before either is
     * called.
     */
    @Deprecated
    protected StreamFileIndex streamFileIndex;

    // store the device base directory
    protected final List<String> fileBaseDir = new ArrayList<>();

    protected final List<StreamOutFile> outFiles = new ArrayList<>();
    protected final List<DataInFileBase> inFiles = new ArrayList<>();

    protected static final String fileSeparator = AppProperties.fileSeparator;

    /**
     * Copy one file to another
     * @param src Source file
     * @param dst Destination file
     * @return boolean true if success
     */
    protected boolean copyFile(File src, File dst) {

        // Failures are logged and reported as false, never thrown; an existing destination is
        // overwritten.
        boolean retVal = false;
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            retVal = true;
        }
        catch (IOException e) {
            LOGGER.error ("Error copying file from {} to {}",
                    src.getAbsolutePath(), dst.getAbsolutePath(), e);
        }
        return retVal;
    }

    /**
     * Get stream file index instance
     * @return StreamFileIndex
     */
    @Deprecated
    public StreamFileIndex getStreamFileIndex() {
        return streamFileIndex;
    }

    /**
     * Set stream file index instance
     * @param streamFileIndex StreamFileIndex instance
     */
    @Deprecated
    public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
        this.streamFileIndex = streamFileIndex;
    }

    // Some constants

    public static final long maxDataRecordsPerFile = Long.MAX_VALUE;      // limit on number of data records per file

    /**
     * Gets the ChannelInfoRecord object containing data for the fileIdx and groupId defined
     * @param fileIndex  file index
     * @param groupId  group id
     * @return ChannelInfoRecord object
     */
    public ChannelInfoRecord channelInfoRecord(int fileIndex, int groupId) {
        // Throws NullPointerException if no index was set, and IndexOutOfBoundsException for an
        // unknown fileIndex. The cast throws if that entry is not a ChannelInfoRecord.
        return streamFileIndex.header.getDetailsList(groupId).get(fileIndex);
    }

    /**
     * Gets the data byte length of the fileIdx and groupId defined
     * @param fileIndex  file index
     * @param groupId  group id
     * @return int value
     */
    public int getDataByteLength(int fileIndex, int groupId) {
        ChannelInfoRecord cir = channelInfoRecord(fileIndex, groupId);
        ChannelDataType dataType = cir.getChannelDataType();
        // Bytes per sample for the channel's data type, not a file length.
        return dataType.dataSizeBytes();
    }

    /**
     * Copies the part of this set's data given by the save's range into the save's target folder, with the
     * recording's other files when saveAdditionalFiles is set.
     * @return true if everything was copied
     */
    public abstract boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles);
}
