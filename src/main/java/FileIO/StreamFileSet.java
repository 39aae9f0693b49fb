/*
 * Keeps one recording folder of stream data in which each channel group has its own
 * IndexedFileSet, and routes writes, reads, copies and shutdown through them. The constructors
 * build the set in one of three ways: a new live recording gets its folder, marker files and one
 * group per header channel group; an existing folder is reopened from its header and index files;
 * or the groups of another set are reopened. Group-level writeDataList and readDataList_double
 * hand the list at position i to indexedFileSets[i], while the deprecated flat methods work on the
 * inherited outFiles, inFiles and currentIndexRecord. constrainedCopy copies a chosen record range
 * plus sparse data and side files into another folder, reporting progress through the
 * SaveDataStruct. shutdown closes output files, then read files, then index records and indexes.
 */
package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.copy.StreamDataFileToCopy;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import application.Globals;
import application.QPSFile;
import application.configuration.Configuration;

import com.quarch.qc.utils.arrays.ArrayUtilities;

import dataSource.DataStorage;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDataGroupList;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;

import deviceUIControllerInterface.DeviceInfoBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sparseData.SparseDataInFile;

import utils.DebugUtil;
import utils.FileUtils;
import utils.SizedRetireBuffer;
import utils.SizedRetireBufferList;
import utils.stats.CacheStats;

public class StreamFileSet extends FileSet
{
	private static final Logger LOGGER = LoggerFactory.getLogger( StreamFileSet.class );
	
	/**
	 * Base name handed to each IndexedFileSet for its data files.
	 */
	private static final String defaultBaseDataName = "data";
    /**
     * Index name checked for validity when an existing folder is opened.
     */
    private static final String defaultIndexName = "data000";
    /**
     * Data sub-folder that constrainedCopy creates in the destination and reads whole middle files
     * from in the source.
     */
    private static final String defaultDataDirName = "data000";
    private static final String fileNameSeparator = "_";

    /**
     * Comes from the constructor argument, or, for a set copied from another, from the device line
     * of the file-set ID file.
     */
    private String deviceName = null;
	/**
	 * Index record that the deprecated flat write path extends; it is null while output files are
	 * being switched and after shutdown.
	 */
	private InternalIndexRecord currentIndexRecord;
	public  InternalIndexRecord fileSetIndexRecord = null;
	/**
	 * Element count per flat output file, sized by initialise(StreamFileIndex, String[]) and reset
	 * to 0 whenever a file is switched.
	 */
	private int[] currentFileDataCount;
	/**
	 * Recording folder; when initialise builds it, it ends with the path separator, and the folder
	 * constructor stores it as given.
	 */
	public String fullBaseDir = null;

	/**
	 * One entry per channel group, in group order; every group-level method matches list position
	 * to group index.
	 */
	public List<IndexedFileSet> indexedFileSets = new ArrayList<>();
	
	private String fixtureNameString;
	private DeviceInfoBase deviceDetails;
	private boolean isLive;
    
    
    /**
     * Live-recording constructor that names the folder after the device plus a timestamp, which is
     * built only from digits and hyphens so it can appear in a folder name.
     */
    public StreamFileSet( boolean isLive, final String directoryPath, final String deviceName, 
    		final DeviceInfoBase deviceInfoBase, 
    		StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer )
    {
    	this.isLive = isLive;
	    // initialise reports IOException, which is wrapped so the constructor throws an unchecked
	    // exception instead of declaring one.
	    try
	    {
	        DateFormat  df  = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	        String dateTime = df.format(new Date(System.currentTimeMillis()));
            initialise(directoryPath, "", dateTime, deviceName, deviceInfoBase, streamHeader, useHeaderEntry, startingIndexType, fileCreatedIncrementConsumer);
	    }
	    catch(IOException exception)
        {
            LOGGER.error("Failed to create stream file structure", exception);
            throw new UncheckedIOException("Failed to create stream file structure", exception);
        }
    	
    }

    /**
     * Named-recording constructor; the empty dateTime makes initialise use recordingName as the
     * folder name.
     */
    public StreamFileSet( boolean isLive, final String directoryPath, final String recordingName, final String deviceName, 
    		final DeviceInfoBase deviceInfoBase, 
    		StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer )
    {
    	this.isLive = isLive;
	    try
	    {
    		String dateTime = "";
            initialise(directoryPath, recordingName, "", deviceName, deviceInfoBase, streamHeader, useHeaderEntry, startingIndexType, fileCreatedIncrementConsumer);
	    }
	    catch(IOException exception)
        {
            LOGGER.error("Failed to create stream file structure", exception);
            throw new UncheckedIOException("Failed to create stream file structure", exception);
        }
    	
    }
    
    
	/**
	 * Order matters: the folder path is fixed, the folder and marker files are created, the path
	 * is published to the device configuration, the stats cache is started, any pending recording
	 * configuration is saved, and only then are the group file sets created inside the folder.
	 * recordingName must not be null. Example: directory "/rec", device "devA", dateTime "T" gives
	 * "/rec" + separator + "devA_T" + separator.
	 */
	public void initialise( String directoryPath, String recordingName, String dateTime, String deviceName, 
			DeviceInfoBase deviceInfoBase, 
			StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer ) throws IOException 
	{
		deviceDetails = deviceInfoBase;
		// With no name given, the folder is the device name, an underscore and the timestamp, and
		// the timestamp also becomes the recording name used for the ID file.
		if(recordingName.isEmpty())
		{
	        // set full path to recording folder
	        fullBaseDir = directoryPath + fileSeparator + deviceName + "_" + dateTime + fileSeparator;
	        // use the date time for the recording name - user has not given
	        recordingName = dateTime;
	    }
		else {
	        // set full path to recording folder
	        fullBaseDir = directoryPath + fileSeparator + recordingName + fileSeparator;
	    }
        // deviceDetails (set just above) must be in place before createFileStructure, because that
        // method writes the device information into the ID file.
        setDeviceName(deviceName);
        // Nothing after this point runs if any part of the folder structure could not be created.
        if(!createFileStructure(fullBaseDir, recordingName))
        {
            throw new IOException("Failed to create stream file structure");
        }

        // update path to the recording folder
        Globals.qpsMainController.getDevice().getInitialConfig().setRecordingPath(fullBaseDir);

        //-----------------------------------------
        // Initialise the stats data cache
        if(CacheStats.getInstance().getStatsTimelineCacheLive().isEnabled()) {
	        // The cache must be given the folder before it is started.
	        CacheStats.getInstance().getStatsTimelineCacheLive().initialise(fullBaseDir);
	        CacheStats.getInstance().getStatsTimelineCacheLive().start();
        }

        // save the next recording configuration if one was set
        if(Globals.qpsMainController.getArchiveConfig().getRecordingConfiguration() != null) {
        	Globals.qpsMainController.getArchiveConfig().saveRecordingConfiguration();
        }

        //-----------------------------------------
        // Initialise indexed file sets
        for(int i=0; i<streamHeader.getChannelGroupCount(); i++) {
        	this.getIndexedFileSets().add(new IndexedFileSet(fullBaseDir, defaultBaseDataName, streamHeader, i, startingIndexType, fileCreatedIncrementConsumer));
        }
        // Retain stream file index for group 0 allowing reads to get the global index range
        setStreamFileIndex(getIndexedFileSets().get(0).getStreamFileIndex());
    }

    /**
     * Reopens an existing recording folder for reading; isLive keeps its default of false and no
     * device name is read.
     */
    public StreamFileSet( final String directoryPath) throws IOException
    {
        fullBaseDir = directoryPath;
        StreamHeaderBase streamHeader = new StreamHeader_V2( directoryPath );
        
        // Opened only to check that the folder's base index is usable.
        StreamFileIndex baseFileIndex = new StreamFileIndex( defaultIndexName, directoryPath );

        //------------------------------------------
        // Check that the base index file is valid
        if( baseFileIndex.isValid() == false )
        {
        	// An invalid base index aborts construction with a message-less IOException.
        	throw new IOException();
        }
        
        // The header's list of index file names gives one group set per name, built in that order.
        for(int i=0; i< streamHeader.indexFileNames.size() ; i++) {
            getIndexedFileSets().add(new IndexedFileSet(fullBaseDir, streamHeader, i));
        }
        // Retain stream file index for group 0 allowing reads to get the global index range
        setStreamFileIndex(getIndexedFileSets().get(0).getStreamFileIndex());
    }
    
    /**
     * Flat constructor that reads the named files directly through inFiles instead of through
     * group sets.
     */
    public StreamFileSet(boolean isLive, StreamFileIndex baseFileIndex, String[] fileNames)
    {
    	this.isLive = isLive;
        initialise(baseFileIndex, fileNames);
    }
    
    /**
     * Copy constructor: it reopens every group of fileSet and shares its folder path, device name
     * and fixture name.
     */
    public StreamFileSet(boolean isLive, StreamFileSet fileSet)
    {
    	this.isLive=isLive;
    	int nGroups = fileSet.getIndexedFileSets().size();
    	// This must run before the names are copied, because it fills in the source set's device
    	// and fixture names when the source has no device name.
    	readFileSetIdInfo(fileSet);
    	
    	fullBaseDir = fileSet.fullBaseDir;
    	setDeviceName(fileSet.getDeviceName());
    	setFixtureName(fileSet.getFixtureName());
    	
    	
    	
    	// A group that fails to open is logged and ends construction with an exception.
    	// With no groups, get(0) below throws.
    	for(int i=0; i< nGroups;i++) {
    		try {
				getIndexedFileSets().add(new IndexedFileSet(fileSet.getIndexedFileSets().get(i), i));
			} catch (IOException e) {
				LOGGER.error("Failed to create StreamFileSet", e);
				throw new UncheckedIOException("Failed to create StreamFileSet", e);
			}
    	}
        // Retain stream file index for group 0 allowing reads to get the global index range
        setStreamFileIndex(getIndexedFileSets().get(0).getStreamFileIndex());
    }

    /**
     * Makes baseFileIndex this set's index and prepares the flat read path; openDataFilesRO looks
     * up fileBaseDir.get(i) for fileNames[i], so the directories are appended in the same order as
     * the names.
     */
    private void initialise(StreamFileIndex baseFileIndex, String[] fileNames )
    {
        streamFileIndex = baseFileIndex;
        
        final int numFiles = fileNames.length;

        currentFileDataCount = new int[numFiles];
        currentIndexRecord = null;

        // This local hides the fullBaseDir field, so the field is not set on this path.
        String fullBaseDir = streamFileIndex.directoryPath;

        for (int i = 0 ; i < numFiles; i++)
        {
            currentFileDataCount[i] = 0;
            // The sub-folder is inferred from the file name itself, then joined to the index's
            // directory with a trailing separator.
            String xfileBaseDir = DataInFileFactory.inferBaseDir(fileNames[i]);
            fileBaseDir.add(fullBaseDir + xfileBaseDir + fileSeparator);
        }
        
        openDataFilesRO(fileNames);
        
    }
    
    public boolean isLive() {
		return isLive;
	}

    /**
     * Creates the folder (an existing one is accepted), the empty notes, triggers, window and
     * trace-colour files, the ID file named recordingName + ".qps", and the configuration file,
     * then writes the device details into the ID file. It returns false if the folder could not be
     * made or any step throws; steps after a failing one are not done.
     */
    private boolean createFileStructure(String fullBaseDir, String recordingName)
    {
        File dir = new File(fullBaseDir);
        // An existing folder counts as success. createNewFile leaves existing
        // files as they are.
        boolean fileIOSuccess = dir.mkdirs() || dir.isDirectory();
        File notes = new File(fullBaseDir + "notes.txt");
        File triggers = new File(fullBaseDir + "triggers.txt");
        File fileSetId = new File(fullBaseDir + recordingName + ".qps");
        File windowProperties = new File(fullBaseDir, "window.properties");
        File traceColors = new File(fullBaseDir, "trace-colors.properties");

        try
        {
            fileSetId.createNewFile();
            notes.createNewFile();
            triggers.createNewFile();
            windowProperties.createNewFile();
            traceColors.createNewFile();
            // The configuration file is created in the new folder before it is loaded, so
            // loadConfig reads this recording's configuration.
            Configuration.getInstance().createNewFile( fullBaseDir );
            Configuration.getInstance().loadConfig();
            
            // deviceDetails must not be null here.
            deviceDetails.writeFileSetIdInfo( fileSetId );

            
        }
        catch (IOException e)
        {
            // Any failure in the steps above marks the whole structure as failed, which makes
            // initialise throw.
            fileIOSuccess = false;
            LOGGER.error("Failed to create stream file structure", e);
            
        }

        return fileIOSuccess;
    }

    /**
     * Works only when the source set has no device name; it finds the ID file through
     * QPSFile.archiveName in the source folder and writes the names onto the source set, not this
     * one. A RuntimeException while reading is logged and leaves both names unset.
     */
    private void readFileSetIdInfo(StreamFileSet fileSet)
    {
    	if(fileSet.getDeviceName()==null)
    	{
        	// file-filter extracts the device name from the file-path name...
        	// As we have the information from the file-set-id file initialise the device name from that
        	String archiveName = QPSFile.archiveName(fileSet.fullBaseDir);
        	
        	String fullFilePath = fileSet.fullBaseDir;
        	// The folder path may or may not end with a separator, so one is added before the file
        	// name.
        	if(!fullFilePath.endsWith(fileSeparator))
        		fullFilePath += fileSeparator;
        	fullFilePath += archiveName;
        	File fileSetIdFile = new File(fullFilePath);
        	try {
				// The device and fixture names are the file-set ID file's "Device:" and "Fixture:"
				// entries.
				String deviceNameString = QPSFile.device(QPSFile.qpsFileDeviceLine(fileSetIdFile));
				String fixtureNameString = QPSFile.fixture(QPSFile.qpsFileFixtureLine(fileSetIdFile));

	        	if(deviceNameString!=null)
	        	{
		        	// strip the device name off the SIN string if present
		        	// i.e. SIN=QTFPro2_QTFPro2v102
		        	int pos = deviceNameString.indexOf("_")+1;
		        	fileSet.setDeviceName(deviceNameString.substring(pos));
	        	} else {
	        		// A missing device line leaves the device name null.
	        		fileSet.setDeviceName(deviceNameString);
	        	}
	        	// A missing fixture line becomes an empty fixture name rather than null.
	        	if(fixtureNameString!=null)
	        		fileSet.setFixtureName(fixtureNameString);
	        	else
	        		fileSet.setFixtureName("");
	        		
			} catch (RuntimeException e) {
				LOGGER.error("Failed to read file set ID info", e);
			}
    	}
    }

    /**
     * Rebuilds inFiles from scratch, resolving each name against the fileBaseDir entry at the same
     * position. A file that throws FileNotFoundException on opening is logged and not added.
     */
    public void openDataFilesRO(String[] fileNames)
    {
        inFiles.clear();
        // The index header's sample period is handed to each reader as an int.
        long dt_nS = streamFileIndex.header.getSamplePeriod_nS();
        for (int i = 0 ; i < fileNames.length ; i++)
        {	
        	String fileName = fileNames[i];
        	try
        	{
                File dataFile = new File(Paths.get(fileBaseDir.get(i), fileName).toString());
                if(dataFile.exists())
                {
                	// The factory picks the reader type; the file is opened before it is added, so
                	// every entry added here is ready to read.
                	DataInFileBase dataInFile = DataInFileFactory.newDataInFile(this, i, fileBaseDir.get(i), fileName, (int) dt_nS);
            		dataInFile.open();
            		inFiles.add(dataInFile);
                }
                else
                {
                	// A file that does not exist keeps its place as an empty file, so positions in
                	// inFiles still match positions in fileNames.
                	inFiles.add(new DataInFileBase());
                }
        	} catch (FileNotFoundException e)
            {
        		LOGGER.error("Failed to open data file read-only: " + fileName, e);
            }
        }

    }

    /**
     * Closes group read files first, then the flat ones; files already closed are skipped, so a
     * second call does nothing.
     */
    public void closeDataFilesRO()
    {
    	for(IndexedFileSet iFileSet : indexedFileSets)
    	{
    		for(DataInFileBase iFile : iFileSet.inFiles)
    		{
    			if(iFile.isOpen)
    			{
    				iFile.closeRO();
    			}
    		}
    	}

    	for(DataInFileBase inFile : inFiles)
    	{
            if(inFile.isOpen)
            {
                inFile.closeRO();
            }
    	}
    }
    /**
     * Packs numElements values of the channel's type, starting at startIdx, into a new buffer of
     * numElements times the type size and writes it to outFiles[fileIdx]. Example: 100 short
     * values give 200 bytes. A type that matches no branch writes a zero-filled buffer.
     */
    @Deprecated
    private long writeToFile(int fileIdx, int startIdx, int numElements, SourceDataBuffer_double dataBuffer)
    {
    	ChannelInfoRecord cir = dataBuffer.getChanelDefinition();
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataByteLength = channelDataType.dataSizeBytes();
        int byteLength = numElements * dataByteLength;

        try
        {
            ByteBuffer fileWriteByteBuffer = ByteBuffer.allocate(byteLength);

            // Only the byte branch advances the buffer's own position; the typed views keep their
            // own positions, so the rewind below brings every case back to position 0 before the
            // write.
            if (channelDataType.isByte())
            {
                fileWriteByteBuffer.put(dataBuffer.getDataByte(), startIdx, numElements);
            }
            else if (channelDataType.isShort())
            {
                fileWriteByteBuffer.asShortBuffer().put(dataBuffer.getDataShort(), startIdx, numElements);
            }
            else if (channelDataType.isInt())
            {
                fileWriteByteBuffer.asIntBuffer().put(dataBuffer.getDataInt(), startIdx, numElements);
            }
            else if (channelDataType.isLong())
            {
                fileWriteByteBuffer.asLongBuffer().put(dataBuffer.getDataLong(), startIdx, numElements);
            }
            else if (channelDataType.isFloat())
            {
                fileWriteByteBuffer.asFloatBuffer().put(dataBuffer.getDataFloat(), startIdx, numElements);
            }
            else if (channelDataType.isDouble())
            {
                fileWriteByteBuffer.asDoubleBuffer().put(dataBuffer.getDataDouble(), startIdx, numElements);
            }

            fileWriteByteBuffer.rewind();

            outFiles.get(fileIdx).write(fileWriteByteBuffer);
    
            fileWriteByteBuffer.clear();
     }
        catch (IOException | NullPointerException e)
        {
            LOGGER.error("Failed to write to file index " + fileIdx, e);
        }

    	// The requested byte count is returned even when the write failed.
    	return byteLength;
    
    }
    
    /**
     * Deprecated flat write: buffer i goes to output file i, and currentIndexRecord is extended by
     * the first buffer's element count, so all buffers are expected to hold the same number of
     * elements. currentIndexRecord must be open and currentFileDataCount must have at least
     * dataList.size() entries.
     */
    @Deprecated
    public long writeDataList(SourceDataBufferList dataList)
    {
    	long retVal=0;
    	
        SourceDataBuffer_double firstSDB = (SourceDataBuffer_double) dataList.getSourceDataBuffer(0);

        // When the count would pass the limit, splitFirst elements finish the current files and
        // the remaining secondLen elements, read from offset splitFirst of each buffer, start new
        // files.
        if (currentFileDataCount[0] + (firstSDB.getValidDataByteLenAsType(8)) >= Long.MAX_VALUE)
        {
            // Split the write between the current file and the next one
            int splitFirst = (int) (Long.MAX_VALUE - currentFileDataCount[0]);
            int secondLen = (firstSDB.getValidDataByteLenAsType(8) - splitFirst);

            for (int i = 0; i < dataList.size(); i++)
            {
                SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, 0, splitFirst, sdb);
            }

            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirst);
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirst);

            // The last record number is read before the record is closed, so the new record can
            // start at endingRecordNo + 1 with no gap in numbering.
            long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();

            getStreamFileIndex().closeIndexRecord(currentIndexRecord);

            currentIndexRecord = null;

            // The names are collected after openNextOutFile, so the new index record lists the
            // newly opened files.
            String[] fileNames = new String[dataList.size()];

            for (int i = 0; i < dataList.size(); i++)
            {
            	openNextOutFile(i);
                fileNames[i] = outFiles.get(i).fileName();
                currentFileDataCount[i] = 0;
            }

            currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo + 1);

            for (int i = 0; i < dataList.size(); i++)
            {
            	SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, splitFirst, secondLen, sdb);
                currentFileDataCount[i] += secondLen;
            }

            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondLen);
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondLen);
        }
        else
        {
            for (int i = 0; i < dataList.size(); i++)
            {
            	SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, 0, sdb.getValidDataByteLenAsType(8), sdb);
                currentFileDataCount[i] += sdb.getValidDataByteLenAsType(8);
            }
            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataByteLenAsType(8));
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataByteLenAsType(8));
        }
        
    	return retVal;
    }

    /**
     * List i of the group list goes to group set i; groups whose list has no data are skipped, and
     * the returned count is the sum over the groups that wrote. The outer list must have at least
     * as many entries as there are groups.
     */
    public long writeDataList(SourceDataGroupList dataBufferGroupList) {
    	long retVal = 0;

    	for(int i=0; i<getIndexedFileSets().size(); i++) {
    		SourceDataBufferList sdbl = dataBufferGroupList.getOuterGroupBufferList()[i];
    		if(sdbl.hasData())
    			retVal += getIndexedFileSets().get(i).writeDataList(sdbl);
    	}
    	
    	return retVal;
    }
    
    @Deprecated
    private void closeOutFile(int fileIdx)
    {
        outFiles.get(fileIdx).closeRW();
    }

    /**
     * Closes the file, moves it to its next file number and reopens it; a failure to open is
     * logged and leaves that output closed.
     */
    @Deprecated
    private void openNextOutFile(int fileIdx)
    {
        try
        {
            closeOutFile(fileIdx);

            outFiles.get(fileIdx).incFileNumber();
            outFiles.get(fileIdx).open();
        }
        catch(FileNotFoundException e)
        {
            LOGGER.error("Failed to open next output file for index " + fileIdx, e);
        }

    }
    
    @Deprecated
    private void _closeOutFile(int fileIdx)
    {
        closeOutFile(fileIdx);

    }

    /**
     * Shutdown order: flat output files, open group output files, all read files, then each
     * group's pending index record and index, and last this set's own record and index. Each
     * pending record is closed before its index is closed and dropped.
     */
    public void shutdown()
    {
        for(int i = 0; i < outFiles.size(); i++)
        {
            _closeOutFile(i);
        }
        for(IndexedFileSet ifs : indexedFileSets) {
	        for(DataInFileBase outFile : ifs.outFiles)
	        {
	            if (outFile.isOpen)
	            {
	                outFile.closeRW();
	            }
	        }
    	}

        closeDataFilesRO();

        for(IndexedFileSet ifs : indexedFileSets) {
            if (ifs.currentIndexRecord != null)
            {
                ifs.getStreamFileIndex().closeIndexRecord(ifs.currentIndexRecord);
            }
            
            ifs.currentIndexRecord = null;
            
            try
            {
            	if(ifs.getStreamFileIndex()!=null)
            	{
            		if(ifs.getStreamFileIndex().isOpen())
            		{
            			ifs.getStreamFileIndex().close();
            		}

            		ifs.setStreamFileIndex(null);
            	}
            }
            catch (Exception e)
            {
                LOGGER.error("Error during stream file set shutdown", e);
            }
    	}
        
        if (currentIndexRecord != null)
        {
            getStreamFileIndex().closeIndexRecord(currentIndexRecord);
        }
        
        currentIndexRecord = null;
        
        // The constructors take this index from group 0, so it is usually the object already
        // closed in the loop above; the isOpen check then skips a second close.
        if (getStreamFileIndex() != null)
        {
            try
            {
                if(getStreamFileIndex().isOpen())
                {
                	getStreamFileIndex().close();
                }
                setStreamFileIndex(null);
            }
            catch (IOException e)
            {
                LOGGER.error("Error during stream file set shutdown", e);
            }
        }	
    }

    /**
     * Static pool shared by all instances; retired read buffers are grouped by the size classes
     * listed, in bytes, and reused by getFreeBuffer.
     */
    static private final SizedRetireBufferList<ByteBuffer> retireBufferList =
            new SizedRetireBufferList<>(new int[]{256, 512, 1024, 10*1024, 100*1024, 1000*1024, 10000*1024, 100000*1024});
    /**
     * Returns a pooled buffer from the size class that matches capacity, cleared for reuse, or a
     * new buffer of getModifiedLength(capacity) bytes when that class has none queued. If poll
     * returns null, null is returned, and readFromFile's catch logs the resulting failure.
     */
    @Deprecated
    private ByteBuffer getFreeBuffer(int capacity)
    {
        SizedRetireBuffer<ByteBuffer> matchingRetiredBuffer = retireBufferList.getMatchingRetiredBuffer(capacity);
        if( (null == matchingRetiredBuffer) || (matchingRetiredBuffer.isQEmpty()))
        {
            return ByteBuffer.allocate(retireBufferList.getModifiedLength(capacity));
        }
        ByteBuffer match = matchingRetiredBuffer.poll();
        if (match != null) {
            match.clear();
        }
        return match;
    }
    
    /**
     * Reads numElements values from file fileIdx starting at record startRecNo, converts them into
     * the buffer's double array with each type's no-value marker turned into the double no-value
     * marker, and records the byte and element counts read. Example: an int channel with
     * startRecNo 10 reads from byte 40; numElements 50 gives a 200-byte limit, and 120 bytes read
     * make 30 valid elements.
     */
    @Deprecated
    private void readFromFile(int fileIdx, long startRecNo, int numElements, SourceDataBuffer_double dataBuffer)
    {
        ChannelInfoRecord cir = dataBuffer.getChanelDefinition();
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataByteLength = channelDataType.dataSizeBytes();
        
        // A size of -1 marks an unknown type; the type is then taken from the channel's group
        // under the current data format version and stored on the channel record, so later reads
        // skip this step.
        if( dataByteLength == -1 )
        {
        	ChannelDataType dataType = DataStorage.getInstance().getDataFormatVersion().dataTypeFromGroup(cir.getGroup());
        	dataByteLength = dataType.dataSizeBytes();
        	cir.setChannelDataType(dataType);  // Fix up the channel's data type from its group.
        	channelDataType = dataType;
        }
        try
        {
            final int capacity = numElements * dataByteLength;
            final ByteBuffer bBuffer = getFreeBuffer(capacity);
            // A pooled buffer can be larger than asked for, so the limit caps the read at exactly
            // capacity bytes.
            bBuffer.limit(capacity);

            // A negative start record is read from the start of the file.
            if (startRecNo < 0)
            {
                startRecNo = 0;
            }
            long startRecordByteNo = startRecNo * dataByteLength;

            // An index with no open reader leaves dataBuffer unchanged.
            if(fileIdx >= inFiles.size())
            {
                // No input file open for this index
                return;
            }

            inFiles.get(fileIdx).position(startRecordByteNo);
            int bytesRead = inFiles.get(fileIdx).read(bBuffer);
            if (bytesRead <= 0)
            {
                LOGGER.debug("readFromFile() - the number of bytes read <= 0");
            }
            int numElementsRead = (bytesRead / dataByteLength);
            dataBuffer.setDiskReadByteCount(bytesRead);
            dataBuffer.setValidDataElementLen(numElementsRead);

            // retrieve the data buffer from byte buffer
            // check for no value availabe and change to floating point no value - NaN
        	if (channelDataType.isByte())
            {
                // A temporary array of the full data length is filled with only the valid
                // elements, then copyArray converts them into the double array while swapping
                // no-value markers.
                final byte[] bArray = new byte[dataBuffer.getData().length];
                bBuffer.get(bArray, 0, dataBuffer.getValidDataElementLen());
                ArrayUtilities.copyArray(bArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(), ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            }
            else if (channelDataType.isShort())
            {
                final short[] sArray = new short[dataBuffer.getData().length];
                bBuffer.asShortBuffer().get(sArray, 0, dataBuffer.getValidDataElementLen());
                ArrayUtilities.copyArray(sArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(), ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			}
            else if (channelDataType.isInt())
            {
                final int[] iArray = new int[dataBuffer.getData().length];
                bBuffer.asIntBuffer().get(iArray, 0, dataBuffer.getValidDataElementLen());
                ArrayUtilities.copyArray(iArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(), ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			}
            else if (channelDataType.isLong())
            {
                final long[] lArray = new long[dataBuffer.getData().length];
                bBuffer.asLongBuffer().get(lArray, 0, dataBuffer.getValidDataElementLen());
                ArrayUtilities.copyArray(lArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(), ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			}
            else if (channelDataType.isFloat())
            {
                final float[] fArray = new float[dataBuffer.getData().length];
                bBuffer.asFloatBuffer().get(fArray, 0, dataBuffer.getValidDataElementLen());
                ArrayUtilities.copyArray(fArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(), ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			}
            else if (channelDataType.isDouble())
            {
                // Double data needs no conversion and is read straight into the buffer's array, so
                // no marker is swapped here.
                bBuffer.asDoubleBuffer().get(dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen());
			}
            bBuffer.clear();
            // The buffer goes back into the pool under its capacity so a later read of the same
            // size class can reuse it.
            retireBufferList.addToRetireQ(bBuffer, bBuffer.capacity());
        }
        catch(Exception exception)
        {
            LOGGER.error("Failed to read from file index " + fileIdx, exception);
        }
    }
    
    /**
     * The start record comes from the buffer and the element count from
     * getValidDataByteLenAsType(8).
     */
    @Deprecated
    private void readData(final int fileIdx, final SourceDataBuffer_double dataBuffer)
    {
        readFromFile(fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataByteLenAsType(8), dataBuffer);
    }
    
    /**
     * Fills each non-null buffer i from flat read file i. With the simple file I/O debug switch
     * on, reads run one after another on the calling thread; otherwise each runs as its own task
     * on the common fork-join pool, and this method waits for all of them before returning.
     */
    @Deprecated
    public void readDataList_double(final SourceDataBufferList dataList)
    {
        final List<CompletableFuture<Void>> readFutures = new ArrayList<>();

        if (DebugUtil.isEnableSimpleFileIO())
        {
            for (int i = 0; i < dataList.size(); i++)
            {
                SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
                if (sdb != null)
                    readData(i, sdb);
            }
            return;
        }

        for (int i = 0; i < dataList.size(); i++)
        {
            SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
            if (sdb != null)
            {
                final int localIdx = i;
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> readData(localIdx, sdb));
                readFutures.add(future);
            }
        }
        // Each future is awaited in turn; a failed or interrupted one is logged and the rest are
        // still awaited.
        for (final CompletableFuture<Void> future : readFutures)
        {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("Error during asynchronous data read", e);
            }
        }
    }

    /**
     * List i of the group list is read by group set i; the outer list must have at least one entry
     * per group.
     */
    public void readDataList_double(final SourceDataGroupList dataBufferGroupList) {
    	for(int i=0; i<getIndexedFileSets().size(); i++) {
    		getIndexedFileSets().get(i).readDataList_double(dataBufferGroupList.getOuterGroupBufferList()[i]);
    	}
	}

    
	/**
	 * Builds one buffer per requested channel, starting at record start with room for len
	 * elements, gives buffer i the definition of requestedChannels[i], and fills them through the
	 * flat read path.
	 */
	public SourceDataBufferList readData( ArrayList< ChannelInfoRecord > requestedChannels, long start, long end, int len )
	{
		SourceDataBufferList dataList = SourceDataBufferList.newSourceDataBufferList( requestedChannels.size(), start, len, 8, null );
		
		for( int i = 0; i < dataList.bufferList.size(); i++ )
		{
			SourceDataBuffer_double sdb = dataList.bufferList.get( i );
			ChannelInfoRecord cir = requestedChannels.get( i);
			sdb.setChanelDefinition(cir);
		}
		
		this.readDataList_double( dataList );
		
		return dataList;
	}

	/**
	 * Copies the record range in saveDataStruct.rangeList into the selected folder. Example:
	 * records starting at 1000 and 5000 with earliest 1200 and latest 5300 give firstSkip 200 and
	 * lastWriteLen 300; the first file set is copied from element 200 to its end, middle sets
	 * whole, and the last set's first 300 elements. With one record starting at 1000, earliest
	 * 1200 and latest 1700, 500 elements are copied from element 200.
	 */
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) 
	{
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		
    	String path = localSaveDataStruct.selectedDirectory.getPath();
        if (!path.endsWith(fileSeparator))
        {
            path += fileSeparator;
        }
        
        localSaveDataStruct.dstBaseDir = path;
            	 
        // Create top level structure
        localSaveDataStruct.dstDataPath = path + defaultDataDirName;
        File dest = new File(localSaveDataStruct.dstDataPath);
        // mkdir returns false when the folder already exists or cannot be made; retVal then stays
        // false and the && chain below copies no data files.
        boolean retVal = dest.mkdir(); 
        localSaveDataStruct.dstDataPath += fileSeparator;
        localSaveDataStruct.srcBaseDir  = getStreamFileIndex().directoryPath;
        localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + defaultDataDirName + fileSeparator;
        

        // Get start and end offsets
        long firstSkip = localSaveDataStruct.rangeList.getFindEarliest() - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
        long lastWriteLen = (localSaveDataStruct.rangeList.getFindLatest() - localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size()-1).fileIndexRecord.getFirstRecNo());
        
        int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
        int fileSets = localSaveDataStruct.rangeList.size();
        int extraFiles = 4;
        
        // The total file count set for progress covers every data file in the range plus a fixed
        // number of extra files.
        saveDataStruct.setNumberOfFiles(filesPerSet*fileSets + extraFiles);
        saveDataStruct.setFileCount(0);
        
        // The group id comes from this set's own index, which the constructors take from group 0.
        int groupId = streamFileIndex.getGroupId();
        
        if (localSaveDataStruct.rangeList.size() == 1)
        {
        	localSaveDataStruct.fileSetIndex =0;
            retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen - firstSkip, 0, groupId, localSaveDataStruct);
        }
        else
        {
        	// copyDataFileSet reads its index record from saveDataStruct.fileSetIndex, not from
        	// its fileSetIndex argument, so this field must be set before each call.
        	localSaveDataStruct.fileSetIndex =0;
            retVal = retVal && copyDataFileSet(firstSkip, -1, 0, groupId, localSaveDataStruct);
            // Middle sets are copied whole; the loop stops at the first failed copy.
            for (int i = 1; i < localSaveDataStruct.rangeList.size() - 1 && retVal; i++)
            {
            	localSaveDataStruct.fileSetIndex = i;
                retVal = retVal && copyDataFileSet(localSaveDataStruct, 0, groupId);
            }
        	localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size() - 1;
            retVal = retVal && copyDataFileSet(0, lastWriteLen, localSaveDataStruct.rangeList.size() - 1, groupId, localSaveDataStruct);
        }

        // Sparse data, annotations and side files are saved only after every data copy has
        // succeeded.
        if(retVal && saveAdditionalFiles){
        	
        	retVal = retVal && saveSparseData(saveDataStruct);
			if(saveDataStruct.annotations !=null){
				// The annotations are limited to the saved range before they are written as
				// annotations.xml in the destination.
				Annotations annoSave = new Annotations(saveDataStruct.annotations,saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
				annoSave.saveToFile(path+"annotations.xml");
			}

            retVal = retVal && saveAncilFiles(saveDataStruct, path);
        }
    	return retVal;
	}
	
	/**
	 * Runs only when the first range record lists sparse data: the .hdr files of the source
	 * data001 folder are copied, counting each one for progress, and each sparse data file of this
	 * set's index then saves itself into the destination.
	 */
	private boolean saveSparseData(SaveDataStruct saveDataStruct) 
	{
		boolean retVal = true;

		// Only save sparse data when required
		InternalIndexRecord iir = saveDataStruct.rangeList.get(0);
		
		if(iir.sparseDataList.size() > 0)
		{
			String srcBaseDir = saveDataStruct.srcBaseDir; 
			String dstBaseDir = saveDataStruct.dstBaseDir;
			String subDir = "data001";
			String srcPath = srcBaseDir + subDir + "/";
			String dstPath = dstBaseDir + subDir + "/";
			
			File srcDir = new File(srcPath);
			String[] files = srcDir.list();
			
	        File destDir = new File(dstPath);
	        if(!destDir.exists())
	        {
	        	// The destination sub-folder is created only when missing.
	        	destDir.mkdirs();
	        }
	        
			for(String s : files)
			{
			 	File srcFile = new File(srcPath + s);
	            File dstFile = new File(dstPath + s);
	            
	            if(srcFile.getName().toLowerCase().endsWith(".hdr"))
	            {
	            	saveDataStruct.setCurrentDestFileName("data001/" + s);
					saveDataStruct.incrementFileCount();
	            	retVal = retVal && copyFile(srcFile, dstFile);
	            }
			}
		
			
			
			for(SparseDataInFile sdif : getStreamFileIndex().getSparseDataList())
			{
				sdif.saveTo(saveDataStruct);
			}
		}
		
		return retVal;
	}

	/**
	 * Copies each side file that exists in the source folder into path under the same name,
	 * counting each for progress. The file-set ID file is copied under the recording name; if none
	 * is found, an empty file with that name is created instead. Once a copy fails, later copies
	 * are skipped by the && but still counted.
	 */
	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) 
	{
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;
		
        // Auxiliary files that may be deemed appropriate for a constrained copy file set
		File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
		File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
		File conf = new File(localSaveDataStruct.srcBaseDir + "conf.xml");
		File windowProperties = new File(localSaveDataStruct.srcBaseDir, "window.properties");
		File colorProperties = new File(localSaveDataStruct.srcBaseDir, "trace-colors.properties");
		File annos = new File(localSaveDataStruct.srcBaseDir + "annotations.xml");

		

		if(notes.exists())
		{
			saveDataStruct.setCurrentDestFileName("notes.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "notes.txt");
			retVal = retVal && copyFile(notes, dest);
		}
		
		if(triggers.exists())
		{
			saveDataStruct.setCurrentDestFileName("triggers.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "triggers.txt");
			retVal = retVal && copyFile(triggers, dest);
		}
		
		if(conf.exists())
		{
			saveDataStruct.setCurrentDestFileName("conf.xml");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "conf.xml");
			retVal = retVal && copyFile(conf, dest);
		}
		
		if(windowProperties.exists())
		{
			saveDataStruct.setCurrentDestFileName("window.properties");
			saveDataStruct.incrementFileCount();
			File dest = new File(path, "window.properties");
			retVal = retVal && copyFile(windowProperties, dest);
		}
		
		if(colorProperties.exists())
		{
			saveDataStruct.setCurrentDestFileName("trace-colors.properties");
			saveDataStruct.incrementFileCount();
			File dest = new File(path, "trace-colors.properties");
			retVal = retVal && copyFile(colorProperties, dest);
		}


		String archiveName = QPSFile.archiveName(localSaveDataStruct.srcBaseDir);
		if(archiveName != null){
			File recording = new File(localSaveDataStruct.srcBaseDir + archiveName);
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path+ localSaveDataStruct.recordingName);
			retVal = retVal && copyFile(recording, dest);
		}
		else{
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path+ localSaveDataStruct.recordingName);
			try {
				dest.createNewFile();
			} catch (IOException e) {
				LOGGER.error("Failed to create ancillary file: " + dest.getAbsolutePath(), e);
				retVal=false;
			}
		}

		

		
		return retVal;
	}


	/**
	 * Copies from element skip onward, for writeLen elements or to the end of the file when
	 * writeLen is -1, converting elements to bytes with the channel's type size, and writes from
	 * the start of the new destination file. Example: a 1,000,000-byte int file, skip 200 and
	 * writeLen 500 copy bytes 800 to 2800 in one 10,000-byte segment, and the progress shown is
	 * 0%.
	 */
	private boolean copyDataFile(long skip, long writeLen, int fileIndex, int groupId, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {
		boolean retVal = false;
		RandomAccessFile raSrc = null;
		RandomAccessFile raDst = null;
		
		try
		{
			// Reset the percent status
			fileCopyPercent.set(0);
			
	        raSrc = new RandomAccessFile(srcFullPath, "r");
	        FileChannel fcSrc = raSrc.getChannel();
	        long fileSize = raSrc.length();
	        
	        // Create destination
	        raDst = new RandomAccessFile(dstFullPath, "rw");
	        FileChannel fcDst = raDst.getChannel();
		
	        // The element size depends on the channel recorded at this file position within the
	        // group.
	        ChannelInfoRecord cir = channelInfoRecord(fileIndex, groupId);
	        int dataSize = cir.getChannelDataType().dataSizeBytes();
	        
	        if(writeLen == -1)
	        {
	        	// Long.MAX_VALUE stands for the whole remainder; the check on end below keeps
	        	// start + writeLen from overflowing.
	        	writeLen = Long.MAX_VALUE;
	        }
	        else
	        {
	        	writeLen *= dataSize;
	        }
	        
	        long n = 0; 
	        // Segments are 1% of the file, with a 4096-byte minimum so small files are not copied
	        // in tiny pieces.
	        long segment = fileSize / 100;
	        if(segment < 4096)
	        	segment = 4096;
	        long start = skip*dataSize;
	        
	        // Copies in chunks from the skip offset until writeLen bytes are copied or transferTo
	        // returns 0 at end of file.
	        // Percent is measured against the whole file size, so a copy that skips in starts
	        // above 0.
	        long end = (writeLen > fileSize - start) ? fileSize : start + writeLen;
	        while (start < end && (n = fcSrc.transferTo(start, Math.min(segment, end - start), fcDst)) > 0) 
	        {
	            start += n;
	            fileCopyPercent.set((int)((start*100)/fileSize));
	        }
	 
	        // These closes serve the success path; the finally block closes the files again
	        // quietly to cover the exception path.
	        fcSrc.close();
	        raSrc.close();
	        fcDst.close();
	        raDst.close();
	        
	        retVal = true;
		}
		catch(IOException e){
            LOGGER.error("Failed to copy data file from " + srcFullPath + " to " + dstFullPath, e);
        }
		finally {
			FileUtils.closeQuietly(raSrc);
			FileUtils.closeQuietly(raDst);
		}

		return retVal;
	}

	/**
	 * Returns the part of a data file name before its first underscore, e.g. "data000_0000.dat"
	 * gives "data000"; a name with no underscore makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private String getDefaultSubDir(String s) 
	{
    	String retVal = "";
    	
    	// expect group substyle index convention data%2s%1d_%04d.dat
    	// i.e. data000_0000.dat
    	int pos = s.indexOf("_");
    	retVal = s.substring(0, pos);
    	
    	
    	return retVal;
	}

	/**
	 * Copies every non-null data file named by the index record at saveDataStruct.fileSetIndex
	 * into the same sub-folder of the destination, with the sub-folder taken from the file name;
	 * after the first failure the remaining files are counted but not copied.
	 */
	private boolean copyDataFileSet(long skip, long writeLen, int fileSetIndex, int groupId, SaveDataStruct saveDataStruct) {
        boolean retVal = true;
        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
        
        String srcBaseDir = saveDataStruct.srcBaseDir;
        String dstBaseDir = saveDataStruct.dstBaseDir;
        
        String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
        int numberDataFiles = dataFileNameStrings.length; 
        
        for (int i = 0; i < numberDataFiles; i++)
        {
    		int fileIndex = i;
        	String s = dataFileNameStrings[i];
    		
        	if(s != null)
        	{
        		String subDir = getDefaultSubDir(s);
        		
        		saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
        		saveDataStruct.incrementFileCount();
        		
        		String srcPath = srcBaseDir + subDir + "/";
        		String dstPath = dstBaseDir + subDir + "/";
        		
        		retVal = retVal &&   copyDataFile(skip, writeLen, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
        	}
        }

        return retVal;
	}

	/**
	 * Whole-file variant used for middle sets: files come from the fixed source and destination
	 * data folders, and null names are not skipped.
	 */
	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int fileSetIndex, int groupId) {
        boolean retVal = true;
        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
        
        String srcPath = saveDataStruct.srcDataPath;
        String dstPath = saveDataStruct.dstDataPath;
        
        String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
        int numberDataFiles = dataFileNameStrings.length; 
        
        for (int i = 0; i < numberDataFiles; i++)
        {
    		int fileIndex = i;
        	String s = dataFileNameStrings[i];
    		
    		saveDataStruct.setCurrentDestFileName(s);
    		saveDataStruct.incrementFileCount();
        	retVal = retVal &&   copyDataFile(0, -1, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
        }

        return retVal;
	}

	/**
	 * Builds copy descriptors with the same paths, skip and length as the matching copyDataFileSet
	 * instead of copying, and also updates the progress name and file count for each file.
	 */
	private List<StreamDataFileToCopy> copyDataFileSet_NEW(long skip, long writeLen, int fileSetIndex, int groupId, SaveDataStruct saveDataStruct) {
        List<StreamDataFileToCopy> filesToCopy = new ArrayList<>();

        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
    	String srcBaseDir = saveDataStruct.srcBaseDir; 
		String dstBaseDir = saveDataStruct.dstBaseDir;
        
        String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
        int numberDataFiles = dataFileNameStrings.length; 
        
        for (int i = 0; i < numberDataFiles; i++)
        {
    		int fileIndex = i;
        	String s = dataFileNameStrings[i];
        	
        	if(s != null)
        	{
        		String subDir = getDefaultSubDir(s);
        		
        		saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
        		saveDataStruct.incrementFileCount();
        		
        		String srcPath = srcBaseDir + subDir + "/";
        		String dstPath = dstBaseDir + subDir + "/";
        		
        		StreamDataFileToCopy fileToCopy = new StreamDataFileToCopy(this, skip, writeLen, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
        		
        		filesToCopy.add(fileToCopy);
        	}
        }

        return filesToCopy;
	}
	
	/**
	 * Descriptor form of the whole-file variant, using the fixed data folders and -1 for the
	 * length.
	 */
	private List<StreamDataFileToCopy> copyDataFileSet_NEW(SaveDataStruct saveDataStruct, int fileSetIndex, int groupId) {

        List<StreamDataFileToCopy> filesToCopy = new ArrayList<>();
    	
        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
        
        String srcPath = saveDataStruct.srcDataPath;
        String dstPath = saveDataStruct.dstDataPath;
        
        String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
        int numberDataFiles = dataFileNameStrings.length; 
        
        
        for (int i = 0; i < numberDataFiles; i++)
        {
    		int fileIndex = i;
        	String s = dataFileNameStrings[i];
    		
    		saveDataStruct.setCurrentDestFileName(s);
    		saveDataStruct.incrementFileCount();
        	
    		StreamDataFileToCopy fileToCopy = new StreamDataFileToCopy(this, 0, -1, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
    		
    		filesToCopy.add(fileToCopy);
        }

        return filesToCopy;
	}
	
    public void addToInfiles(DataInFileBase difb)
    {
        inFiles.add(difb);
    }

    /**
     * Counts one read file per name, a missing file's empty placeholder included.
     */
    public int getChannelCount()
    {
        return( inFiles.size());
    }
    
    /**
     * Closes each group's pending index record; groups without one are skipped.
     */
    public void flush() {
    	List<IndexedFileSet> l_IndexedFileSets = getIndexedFileSets();
    	for(int i=0; i<l_IndexedFileSets.size(); i++) {
    	    IndexedFileSet indexedFileSet = l_IndexedFileSets.get(i);
    	    if(indexedFileSet.currentIndexRecord!=null) {
    	        indexedFileSet.closeIndexRecord();
    	    }
    	}
    }

	public List<IndexedFileSet> getIndexedFileSets() {
		return indexedFileSets;
	}

	public void setIndexedFileSets(List<IndexedFileSet> indexedFileSets) {
		this.indexedFileSets = indexedFileSets;
	}

    /**
     * Applies only to the flat read files; because the calling thread's name is the group id,
     * calls from different threads set different cache groups.
     */
    public void setCacheMode(boolean mode)
    {
        // The current thread name is used as the cache group ID
        String groupId = Thread.currentThread().getName();
        for(DataInFileBase difb: inFiles)
        {
            difb.setCacheMode(groupId,mode);
        }
    }

	/**
	 * Throws IndexOutOfBoundsException for a group index outside the list.
	 */
	public StreamFileIndex getStreamFileIndexForGroup(int groupIdx) {
		return getIndexedFileSets().get(groupIdx).getStreamFileIndex();
	}

	public String getDeviceName() {
		return deviceName;
	}

	private void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public DeviceInfoBase getDeviceDetails() {
		return deviceDetails;
	}

	private void setFixtureName(String fixtureNameString) {
		this.fixtureNameString = fixtureNameString;		
	}

	
	public String getFixtureName() {
		return fixtureNameString;
	}
	
	public List<StreamOutFile> getOutFiles()
	{
		return  outFiles;
	}
	
	public List<DataInFileBase> getInFiles() {
		return inFiles;
	}
	
	/**
	 * Groups every channel of every group's header by sample time, in ascending order of time,
	 * because a TreeMap is used. Within a list, channels keep group, data group and channel order,
	 * and a channel already present (by equals) is not added again. Example: channels a and b at
	 * 1000 ns and c at 250 ns give {250: [c], 1000: [a, b]}.
	 */
	public Map<Long, List<ChannelInfoRecord> > sampleTimeChannels()
	{
		Map<Long, List<ChannelInfoRecord>> sampleTimeChannels = new TreeMap<>();
		
		//-------------------------------------------
		// Create sorted map of channels by sample frequency (sample time) 
		for(int i=0; i<indexedFileSets.size(); i++) {
			IndexedFileSet indexedFileSet = indexedFileSets.get(i);
			StreamHeaderBase streamHeader = indexedFileSet.getStreamHeader();
			
			ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
			
			for(int j=0; j<dataGroups.size(); j++) {
				StreamDataGroup_V2 dataGroup = dataGroups.get(j);
				ArrayList<ChannelInfoRecord> groupCIRs = dataGroup.getDetailsList();
				
				for(int k=0; k<groupCIRs.size(); k++) {
					ChannelInfoRecord cir = groupCIRs.get(k);
					long dt_nS = cir.getSampleTime_nS();
					List<ChannelInfoRecord> dtCIRs = sampleTimeChannels.get(dt_nS);
					
					// Create the CIR list for the specified dt or add channel to existing list
					if(dtCIRs == null)
					{
						dtCIRs = new ArrayList<>();
						dtCIRs.add(cir);
						sampleTimeChannels.put(dt_nS, dtCIRs);
					}
					else if(!dtCIRs.contains(cir)) 
					{
						dtCIRs.add(cir);
					}
				}
			}
		}
		
		return sampleTimeChannels;
	}
}
