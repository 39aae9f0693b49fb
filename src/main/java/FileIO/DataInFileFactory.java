/*
 * Chooses the reader object for one stream data file. newDataInFile checks the file name's first
 * seven characters, then looks up the file's ChannelInfoRecord in the set's StreamFileIndex, and
 * picks a reader from the loop-recording setting and the stored data format version.
 */
package FileIO;

import Channels.ChannelInfoRecord;

import FileIO.sparse.SparseStreamInFile;

import FileIndex.StreamFileIndex;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;

import java.util.ArrayList;

import sparseData.SparseDataInFile;

public class DataInFileFactory
{
    public static DataInFileBase newDataInFile(
        StreamFileSet streamFileSet, int fileIdx, String baseDir, String fileName, int dt_nS)
    {
        String inferredBaseDir = inferBaseDir(fileName);

        // Names starting with data001, in any letter case, go to SparseDataInFile before any
        // channel record is looked up.
        if(inferredBaseDir.equalsIgnoreCase("data001"))
        {
            return new SparseDataInFile(baseDir, fileName);
        }

        ChannelInfoRecord cir = channelInfoRecord(streamFileSet, fileIdx,
                baseDir, fileName);
        DataFormatVersion dataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
        // The version is compared with ==, so only exactly 2.1 or 2.2 selects a sparse reader.
        // Under 2.2 only digital channels are sparse, and any other version gets a StreamInFile.
        double dataStorageVersion = dataFormatVersion.getDataStorageVersion();
        boolean isLive = streamFileSet.isLive();
        if(LoopRecordingManager.getInstance().isEnabled())
        {
            // the window holds this group's records, at its own sample period
            return new LoopStreamInFile(cir, baseDir, fileName, (int) cir.getSampleTime_nS());
        }
        else if (dataStorageVersion == 2.1)
        {
            return new SparseStreamInFile(cir, baseDir, fileName, isLive);
        }
        else if (dataStorageVersion == 2.2)
        {
            if(cir.isDigital())
            {
                return new SparseStreamInFile(cir, baseDir, fileName, isLive);
            }
            else
            {
                return new StreamInFile(baseDir, fileName);
            }
        }
        else
        {
            return new StreamInFile(baseDir, fileName);
        }
    }

    private static ChannelInfoRecord channelInfoRecord(
        StreamFileSet streamFileSet, int fileIdx, String baseDir, String fileName)
    {
        ChannelInfoRecord cir;
        boolean isLive = streamFileSet.isLive();
        // A live set indexes fileIdx within the current group's details list. Otherwise it indexes
        // the list of all records, so the same fileIdx can name different channels in the two
        // cases.
        if(isLive)
        {
            StreamFileIndex streamFileIndex = streamFileSet.getStreamFileIndex();
            int groupId = streamFileIndex.getGroupId();
            cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
        }
        else
        {
            StreamFileIndex streamFileIndex = streamFileSet.getStreamFileIndex();
            ArrayList<ChannelInfoRecord> channelInfoRecords
                = streamFileIndex.header.getAllDetailsList();
            cir = channelInfoRecords.get(fileIdx);
        }
        return cir;
    }

    public static String inferBaseDir(String fileName)
    {
        // Takes the first seven characters; a shorter name throws StringIndexOutOfBoundsException.
        return fileName.substring(0, 7);
    }
}
