package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.copy.IndexDataFileToCopy;
import FileIO.sparse.SparseStreamOutFile;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import com.quarch.qc.files.sparse.CombinedSparseIndexValueFile;
import com.quarch.qc.files.sparse.IntermediateValueType;
import com.quarch.qc.files.sparse.SparseFile;
import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.arrays.ArrayUtilities;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import sparseData.SparseDataInFile;

import utils.FileUtils;
import utils.SizedRetireBuffer;
import utils.SizedRetireBufferList;

/*
 * Manages a single data file index (e.g data000) and all the data files from it
 * This includes the index object itself, the array of strings to provide the files to input/output
 * The input and output data files themselves
 */
public class IndexedFileSet extends FileSet {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexedFileSet.class);

	private int[] currentFileDataRecordCount;	// record count for each file 
	protected InternalIndexRecord currentIndexRecord;
	private String fullBaseDir; 				// full base path/directory, without the index name
	private String baseDataName;				// base data file name
	private StreamHeaderBase streamHeader;  	// file based stream header
	private final String indexFileName;			// file index name
	private Consumer<Integer> fileCreatedIncrementConsumer = integer -> {};



	/**
	 * Create and new IndexedDataSet object, filling out the file paths and index object
	 * @param fullBaseDir				- full base path of the data set
	 * @param baseDataName				- base name of the index file
	 * @param streamHeader				- header applicable to this data set
	 * @param useHeaderEntry			- data set index e.g. 0==data000, 1==data101, 2==data102 .. etc
	 * @param startingIndexType			- initial type of the stream file index
	 * @param fileCreatedIncrementConsumer - increments the app total file count every time new files are created
	 * @throws IOException
	 */
	public IndexedFileSet(String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader,
			int useHeaderEntry, StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
		this.fullBaseDir = fullBaseDir;
		this.baseDataName = baseDataName;
		this.setStreamHeader(streamHeader);
		this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;
		int dataSetNumber;
		if (useHeaderEntry == 0) {
			dataSetNumber = 0; // default data set is index 0 so run data will be data000
		} else {
			dataSetNumber = useHeaderEntry + 100; // others use 101, 102 .. resulting in index names data101, data102 ..
		}
		// %03d pads to three digits. For example, 0 gives "data000" and 101 gives "data101"; a set
		// number of 1000 or more would give four digits.
		this.indexFileName = baseDataName + String.format("%03d", dataSetNumber);		
		// The index must exist before numElements is read, because the element count comes from
		// it.
		this.setStreamFileIndex(new StreamFileIndex(fullBaseDir, indexFileName, streamHeader, useHeaderEntry, startingIndexType));

		int numElements = getStreamFileIndex().getNumDataElements(useHeaderEntry);
		this.currentFileDataRecordCount = new int[numElements];
		this.currentIndexRecord = null;

		for (int i = 0; i < numElements; i++) {
			currentFileDataRecordCount[i] = 0; // current file lengths
			// Every element gets the same directory. In this constructor fullBaseDir is
			// concatenated directly, so it must already end with a separator. The third
			// constructor appends the separator itself.
			fileBaseDir.add(fullBaseDir + indexFileName + fileSeparator);
		}
		// Must run after the loop above, because one output file is created per fileBaseDir entry.
		createDataFilesRW(indexFileName);
	}


	/**
	 * Copy constructor for an IndexedFileSet object
	 * @param indexedFileSet
	 * @param useHeaderEntry
	 * @throws IOException
	 */
	public IndexedFileSet(IndexedFileSet indexedFileSet, int useHeaderEntry) throws IOException {
		this.fullBaseDir = indexedFileSet.fullBaseDir;
		this.baseDataName = indexedFileSet.baseDataName;
		this.indexFileName = indexedFileSet.indexFileName;
		this.setStreamHeader(indexedFileSet.streamHeader);
		// The array reference is shared, not copied, so record counts updated through either
		// object are seen by both.
		this.currentFileDataRecordCount = indexedFileSet.currentFileDataRecordCount;
		this.currentIndexRecord = null;
		this.setStreamFileIndex(indexedFileSet.getStreamFileIndex());
	}


	/**
	 * Create and new IndexedDataSet object, filling out the file paths and index object
	 * @param fullBaseDir
	 * @param streamHeader
	 * @throws IOException
	 */
	public IndexedFileSet(String fullBaseDir, StreamHeaderBase streamHeader, int useHeaderEntry) throws IOException {
		this.fullBaseDir = fullBaseDir + fileSeparator;
		this.baseDataName = "data";
		this.setStreamHeader(streamHeader);
		int dataSetNumber;
		if (useHeaderEntry == 0) {
			dataSetNumber = 0; // default data set is index 0 so run data will be data000
		} else {
			dataSetNumber = useHeaderEntry + 100; // others use 101, 102 .. resulting in index names data101, data102 ..
		}
		this.indexFileName = baseDataName + String.format("%03d", dataSetNumber);
		this.setStreamFileIndex(new StreamFileIndex(indexFileName, this.fullBaseDir));
		int numElements = getStreamFileIndex().getNumDataElements(0);
		this.currentFileDataRecordCount = new int[numElements];
		this.currentIndexRecord = null;

		for (int i = 0; i < numElements; i++) {
			currentFileDataRecordCount[i] = 0; // current file lengths
			fileBaseDir.add(this.fullBaseDir + indexFileName + fileSeparator);
		}

		// no data files are created or opened here
	}

	/*
     Copies (portions of) the data and ancillary files to the selected directory.

     Calculate how many records we need to skip from the first file
     Calculate how many records to write from the last file
	 */
	@Override
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) {
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		String path = localSaveDataStruct.selectedDirectory.getPath();

		if (!path.endsWith(fileSeparator)) {
			path = path + fileSeparator;
		}
		localSaveDataStruct.dstBaseDir = path;

		localSaveDataStruct.dstDataPath = path + indexFileName;
		File dest = new File(localSaveDataStruct.dstDataPath);
		boolean retVal = dest.mkdir() || dest.isDirectory();
		localSaveDataStruct.dstDataPath = localSaveDataStruct.dstDataPath + fileSeparator;
		

		localSaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;
		localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + indexFileName + fileSeparator;


		if (saveDataStruct.rangeList.size() > 0) {
			
			
			//** CALCULATE THE RANGE **//
			
			long firstSkip = localSaveDataStruct.rangeList.getFindEarliest() - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
			// Records to copy from the start of the last file set, the latest one included. For
			// example, a set starting at 5000 with a latest record of 5300 copies 301 records.
			long lastWriteLen = localSaveDataStruct.rangeList.getFindLatest() - localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size()-1).fileIndexRecord.getFirstRecNo() + 1;
	
			
			
			//** SET THE NUMBER OF FILES TO COPY **//
			int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
			int fileSets = localSaveDataStruct.rangeList.size();
			int extraFiles = 4;
			saveDataStruct.setNumberOfFiles((fileSets * filesPerSet) + extraFiles);
			// The total feeds progress reporting. The count restarts at 0 because every copied
			// file calls incrementFileCount.
			saveDataStruct.setFileCount(0);
										
			
			
			//** iterate thru list (of sets of files) **//
			
			int groupId = streamFileIndex.getGroupId();
			if (localSaveDataStruct.rangeList.size() == 1) {
				localSaveDataStruct.fileSetIndex = 0;
				// With a single file set, both offsets count from that set's first record. For
				// example, a first record of 1000, earliest 1250 and latest 1400 give firstSkip
				// 250 and lastWriteLen 401, so 401 - 250 = 151 records are copied.
				retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen - firstSkip, 0, groupId, localSaveDataStruct);
			} else {
				localSaveDataStruct.fileSetIndex = 0;
				// The first set is copied from firstSkip to its end (-1), and the last set from
				// its start for lastWriteLen records. Each step is joined with &&, so once retVal
				// is false the later copies are not attempted.
				retVal = retVal && copyDataFileSet(firstSkip, -1, 0, groupId, localSaveDataStruct);  
				int i = 1; 

				while (i < localSaveDataStruct.rangeList.size()-1 && retVal) {
					// first and last files in the array get partial copies - handle them outside the loop
					localSaveDataStruct.fileSetIndex = i;
					// Middle sets are copied whole, and this overload uses srcDataPath/dstDataPath
					// directly. The ranged overload instead builds a subdirectory from each file
					// name.
					retVal = retVal && copyDataFileSet(localSaveDataStruct, 0, groupId);
					i++;
				}
				localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size()-1;
				retVal = retVal && copyDataFileSet(0, lastWriteLen, localSaveDataStruct.rangeList.size()-1, groupId, localSaveDataStruct);
			}
			
		} else {
			retVal = true;
		}
		// Sparse, annotation and ancillary files are saved only after the data copy succeeded.
		if (retVal && saveAdditionalFiles) {
			retVal = retVal && saveSparseData(saveDataStruct);

			// if there are annotations save them to the destination file
			if( saveDataStruct.annotations != null) {
				Annotations annoSave = new Annotations(saveDataStruct.annotations, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
				annoSave.saveToFile(path + "annotations.xml");
			}

			// Globals.chartWindowClass must be a ChartWindowController, or this cast throws
			// ClassCastException.
			ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
			VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
			// The recording path and configuration are updated only while the device responds.
			if (virtualDevice.isDeviceResponding()) {
				Globals.qpsMainController.getDevice().getInitialConfig().setRecordingPath(path);
				if(Globals.qpsMainController.getArchiveConfig().getRecordingConfiguration() != null) {
					Globals.qpsMainController.getArchiveConfig().saveRecordingConfiguration();
				}
			}
			retVal = retVal && saveAncilFiles(saveDataStruct, path);
		}
		return retVal;
	}

	/**
	 * Copies the data files of the current file set, each from its own sub directory
	 * @param skip           records to skip
	 * @param writeLen       records to write (-1 => whole file)
	 * @param fileSetIndex
	 * @param groupId
	 * @param saveDataStruct
	 * @return true if all files were copied
	 */
	private boolean copyDataFileSet(long skip, long writeLen, int fileSetIndex, int groupId, SaveDataStruct saveDataStruct) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;
		String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
		int numberDataFiles = dataFileNameStrings.length;
		for (int i = 0; i < numberDataFiles; i++) {

			int fileIndex = i;
			String s = dataFileNameStrings[i];
			// Null name entries are skipped here and are neither counted nor copied.
			if (s != null) {
				String subDir = getDefaultSubDir(s);
				saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
				saveDataStruct.incrementFileCount();
				
				String srcPath = srcBaseDir + subDir + "/";
				String dstPath = dstBaseDir + subDir + "/";
				// After a failed copy, && stops further copies, but the remaining files are still
				// counted toward progress.
				retVal = retVal && copyDataFile(skip, writeLen, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
			}
		}
		return retVal;
	}


	/**
	 * Copies the whole data files of the current file set
	 * @param saveDataStruct
	 * @param fileSetIndex
	 * @param groupId
	 * @return true if all files were copied
	 */
	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int fileSetIndex, int groupId) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

		String srcPath = saveDataStruct.srcDataPath;		
		String dstPath = saveDataStruct.dstDataPath;
		String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
		int numberDataFiles = dataFileNameStrings.length;
		for (int i = 0; i < numberDataFiles; i++) {
			int fileIndex = i;
			String s = dataFileNameStrings[i];
			saveDataStruct.setCurrentDestFileName(s);
			saveDataStruct.incrementFileCount();
			retVal = retVal && copyDataFile(0, -1, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
		}
		return retVal;
	}


	/**
	 * this method returns a list of the files to be copied. The skip and length
	 * fields define the offset and length in records to transfer from any source file.
	 *
	 * @param skip          records to skip
	 * @param writeLen      records to write
	 * @param fileSetIndex
	 * @param groupId
	 * @param saveDataStruct opaque data structure storing other data/refs
	 * @return List<IndexDataFileToCopy> the file copy descriptors
	 */
	private List<IndexDataFileToCopy> copyDataFileSet_NEW(long skip, long writeLen, int fileSetIndex, int groupId, SaveDataStruct saveDataStruct) {
		List<IndexDataFileToCopy> filesToCopy = new ArrayList<>();

		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;
		String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
		int numberDataFiles = dataFileNameStrings.length;

		// for all data files in the set
		for (int i = 0; i < numberDataFiles; i++) {

			int fileIndex = i;
			String s = dataFileNameStrings[i];
			if (s != null) {
				String subDir = getDefaultSubDir(s);
				saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
				saveDataStruct.incrementFileCount();

				String srcPath = srcBaseDir + subDir + "/";
				String dstPath = dstBaseDir + subDir + "/";

				IndexDataFileToCopy fileToCopy = new IndexDataFileToCopy(this, skip, writeLen, fileIndex, groupId, (srcPath + s), (dstPath + s), saveDataStruct.fileCopyPercent);
				filesToCopy.add(fileToCopy);
			}
		}
		return filesToCopy;
	}

	/**
	 * IndexDataFileToCopy array builder for a single index file
	 * @param saveDataStruct on exit its file count is incremented for each file (file count is key to property update progress)
	 * @param fileSetIndex
	 * @param groupId
	 * @return List<IndexDataFileToCopy>
	 */
	private List<IndexDataFileToCopy> copyDataFileSet_NEW(SaveDataStruct saveDataStruct, int fileSetIndex, int groupId) {
		List<IndexDataFileToCopy> filesToCopy = new ArrayList<>();
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcPath = saveDataStruct.srcDataPath;
		String dstPath = saveDataStruct.dstDataPath;
		String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
		int numberDataFiles = dataFileNameStrings.length;
		for (int i = 0; i < numberDataFiles; i++) {
			int fileIndex = i;
			String s = dataFileNameStrings[i];
			saveDataStruct.setCurrentDestFileName(s);
			saveDataStruct.incrementFileCount();
			IndexDataFileToCopy fileToCopy = new IndexDataFileToCopy(this, 0, -1, fileIndex, groupId, (srcPath + s), (dstPath + s), saveDataStruct.fileCopyPercent);
			filesToCopy.add(fileToCopy);
		}
		return filesToCopy;
	}

	/**
	 * @param s data file name
	 * @return the part of the name before the first '_'
	 */
	private String getDefaultSubDir(String s) {
		String retVal = "";
		int pos = s.indexOf("_");
		// Returns the text before the first '_', so "abc_x" gives "abc". A name with no '_' makes
		// indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		retVal = s.substring(0, pos);
		return retVal;
	}

	/**
	 * A data file copy method that supports segment based partial file
	 * transfers and segment progress reporting using an int as segment width
	 * <p>
	 * Divides the file to be copied into 1% segments (at least 4096 bytes).
	 * <p>
	 *
	 * @param skip            start record to copy from source
	 * @param writeLen        number of records to copy from the source (-1 => whole)
	 * @param fileIndex       the stream file index
	 * @param groupId         the stream group Id
	 * @param srcFullPath     source file string
	 * @param dstFullPath     destination full path string
	 * @param fileCopyPercent property reflects progress percentage for the file copy
	 * @return true if operation completed okay
	 */
	private boolean copyDataFile(long skip, long writeLen, int fileIndex, int groupId, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {
		// a sparsely stored channel's file holds index/value entries, so it is copied by value, not by
		// byte slices
		ChannelInfoRecord sparseCir = channelInfoRecord(fileIndex, groupId);
		if (isSparseStored(sparseCir)) {
			return copySparseDataFile(skip, writeLen, sparseCir, srcFullPath, dstFullPath, fileCopyPercent);
		}
		boolean retVal = false;
		RandomAccessFile raSrc = null;
		RandomAccessFile raDst = null;
		try {
			fileCopyPercent.set(0);
			raSrc = new RandomAccessFile(srcFullPath, "r");
			FileChannel fcSrc = raSrc.getChannel();
			long fileSize = raSrc.length();
			raDst = new RandomAccessFile(dstFullPath, "rw");
			FileChannel fcDst = raDst.getChannel();

			// channel data record type has the data sample byte length
			ChannelInfoRecord cir = channelInfoRecord(fileIndex, groupId);
			int dataSize = cir.getChannelDataType().dataSizeBytes();

			// handle case where the write length is set to -1
			if (writeLen == -1) {
				// -1 becomes Long.MAX_VALUE, so the transfer runs until transferTo returns 0 at
				// the end of the source.
				writeLen = Long.MAX_VALUE;
			} else {
				// Records are converted to bytes. For example, 300 records of a 4-byte type give
				// 1200 bytes.
				writeLen = writeLen * dataSize;
			}

			// define transfer segment buffer size; 1/100 of the file size
			long segment = fileSize / 100;
			if (segment < 4096) {
				segment = 4096;
			}

			// points to next offset or start read address in bytes
			long start = skip * dataSize;
			long remainingBytes = writeLen;

			// handle case where the remaining bytes are less than a buffer's worth!
			if (remainingBytes < segment) {
				// Shrinks the first transfer so it never exceeds the requested length.
				segment = remainingBytes;
			}
			long n;

			// iterate through the transfer of segments
			while ((n = fcSrc.transferTo(start, segment, fcDst)) > 0) {
				start += n;
				remainingBytes = remainingBytes - n;

				// calculate the completePercentage
				double completePercentage = (((double) (writeLen - remainingBytes)) / Math.min(writeLen, fileSize - skip * dataSize)) * 100.0;
				fileCopyPercent.set((int) completePercentage);

				if (remainingBytes < segment) {
					segment = remainingBytes;
				}
			}

			// close open files
			fcSrc.close();
			raSrc.close();
			fcDst.close();
			raDst.close();
			retVal = true;

		} catch (IOException e) {
			LOGGER.error("Error copying data file from {} to {}", srcFullPath, dstFullPath, e);
		} finally {
			FileUtils.closeQuietly(raSrc);
			FileUtils.closeQuietly(raDst);
		}
		return retVal;
	}

	/**
	 * Whether a channel's data file is written sparsely: the same choice createDataFilesRW makes.
	 */
	private boolean isSparseStored(ChannelInfoRecord cir) {
		double dataStorageVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
		return !LoopRecordingManager.getInstance().isEnabled()
				&& (dataStorageVersion == 2.1 || (dataStorageVersion == 2.2 && cir.isDigital()));
	}

	/**
	 * Copies records skip .. skip+writeLen-1 (writeLen -1 = to the end) of a sparsely stored data file
	 * into a new sparse file whose first record is record skip.
	 */
	private boolean copySparseDataFile(long skip, long writeLen, ChannelInfoRecord cir, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {
		SparseFile srcFile = new SparseFile(new File(srcFullPath));
		SparseFile dstFile = new SparseFile(new File(dstFullPath));
		try {
			fileCopyPercent.set(0);
			if (!srcFile.open() || !dstFile.open()) {
				return false;
			}
			DataType valueType = cir.getChannelDataType().getDataType();
			CombinedSparseIndexValueFile src = new CombinedSparseIndexValueFile(srcFile, valueType, false);
			CombinedSparseIndexValueFile dst = new CombinedSparseIndexValueFile(dstFile, valueType, false);
			src.open();
			dst.open();
			dst.setPositionIndex(0);
			int valueSize = src.valueTypeSizeBytes();
			int blockValues = 64 * 1024;
			ByteBuffer buffer = ByteBuffer.allocate(blockValues * valueSize);
			long total = (writeLen == -1) ? Long.MAX_VALUE : writeLen;
			long copied = 0;
			while (copied < total) {
				int n = (int) Math.min(blockValues, total - copied);
				buffer.clear();
				buffer.limit(n * valueSize);
				int bytes = src.getDenseValuesAsBuffer(skip + copied, skip + copied + n - 1, IntermediateValueType.VALUE, buffer);
				if (bytes <= 0) {
					break;
				}
				buffer.limit(bytes);
				dst.addValues(buffer);
				int values = bytes / valueSize;
				dst.setPositionIndex(dst.getPositionIndex() + values);
				copied += values;
				if (writeLen != -1) {
					fileCopyPercent.set((int) (copied * 100 / writeLen));
				}
			}
			fileCopyPercent.set(100);
			return true;
		} catch (IOException e) {
			LOGGER.error("Error copying sparse data file from {} to {}", srcFullPath, dstFullPath, e);
			return false;
		} finally {
			closeQuietly(srcFile);
			closeQuietly(dstFile);
		}
	}

	private static void closeQuietly(SparseFile sparseFile) {
		try {
			if (sparseFile.getRandomAccessFile() != null) {
				sparseFile.getRandomAccessFile().close();
			}
		} catch (IOException e) {
			LOGGER.error("Error closing {}", sparseFile.getFile(), e);
		}
	}

	/**
	 * Saves all related sparse data files to the target directory.
	 * Copies the .hdr files of the data001 directory and saves each sparse data set.
	 *
	 * @param saveDataStruct information from the file copy dialog
	 * @return true if all files were copied
	 */
	private boolean saveSparseData(SaveDataStruct saveDataStruct) {

		boolean retVal = true;
		// With no range entries there is nothing to save. Only the first
		// entry's sparse list decides whether anything is saved.
		if (saveDataStruct.rangeList.size() == 0) {
			return retVal;
		}
		InternalIndexRecord iir = saveDataStruct.rangeList.get(0);
		if (iir.sparseDataList.size() > 0) {
			String srcBaseDir = saveDataStruct.srcBaseDir;
			String dstBaseDir = saveDataStruct.dstBaseDir;
			String subDir = "data001";
			String srcPath = srcBaseDir + subDir + "/";
			String dstPath = dstBaseDir + subDir + "/";
			File srcDir = new File(srcPath);
			// list() returns null if srcPath is not an existing directory, so the loop below needs
			// the data001 directory to be present.
			String[] files = srcDir.list();
			File destDir = new File(dstPath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			for (String s : files) {
				File srcFile = new File(srcPath + s);
				File dstFile = new File(dstPath + s);
				// Only .hdr files are copied, with the suffix matched case-insensitively.
				if (srcFile.getName().toLowerCase().endsWith(".hdr")) {
					saveDataStruct.setCurrentDestFileName("data001/" + s);
					saveDataStruct.incrementFileCount();

					retVal = retVal && copyFile(srcFile, dstFile);
				}
			}
			for (SparseDataInFile sdif : this.getStreamFileIndex().getSparseDataList()) {
				sdif.saveTo(saveDataStruct);
			}
		}
		return retVal;
	}

	/**
     Save all the various ancillary files that belong with the configuration of this device / app,
     e.g.  notes.txt, triggers.txt, conf.xml, window and trace colour properties and also the recording file.

     Each file is only copied if it exists.
	 */

	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;
		File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
		File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
		File conf = new File(localSaveDataStruct.srcBaseDir + "conf.xml");
		File annotations = new File(localSaveDataStruct.srcBaseDir + "annotations.xml");
		// The File(parent, child) forms add the separator themselves. The concatenated forms above
		// need srcBaseDir to end with a separator.
		File windowProperties = new File(localSaveDataStruct.srcBaseDir, "window.properties");
		File colorProperties = new File(localSaveDataStruct.srcBaseDir, "trace-colors.properties");

		if (notes.exists()) {
			saveDataStruct.setCurrentDestFileName("notes.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "notes.txt");
			retVal = retVal && copyFile(notes, dest);
		}
		if (triggers.exists()) {
			saveDataStruct.setCurrentDestFileName("triggers.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "triggers.txt");
			retVal = retVal && copyFile(triggers, dest);
		}
		if (conf.exists()) {
			saveDataStruct.setCurrentDestFileName("conf.xml");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "conf.xml");
			retVal = retVal && copyFile(conf, dest);
		}
		if (windowProperties.exists()) {
			saveDataStruct.setCurrentDestFileName("window.properties");
			saveDataStruct.incrementFileCount();
			File dest = new File(path, "window.properties");
			retVal = retVal && copyFile(windowProperties, dest);
		}
		if (colorProperties.exists()) {
			saveDataStruct.setCurrentDestFileName("trace-colors.properties");
			saveDataStruct.incrementFileCount();
			File dest = new File(path, "trace-colors.properties");
			retVal = retVal && copyFile(colorProperties, dest);
		}
		// if there's an active archive we save that file as well...
		// if there isn't we save an empty file

		String archiveName = QPSFile.archiveName(localSaveDataStruct.srcBaseDir);
		if(archiveName != null) {
			File recording = new File(localSaveDataStruct.srcBaseDir + archiveName);
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			// The archive is copied under recordingName, not under its source name.
			File dest = new File(path + localSaveDataStruct.recordingName);
			retVal = retVal && copyFile(recording, dest);
		}
		else {
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path + localSaveDataStruct.recordingName);

			try {
				// An empty placeholder means the destination always has a recording file.
				// createNewFile returns false without error if the file already exists.
				dest.createNewFile();
			} catch (IOException e) {
				LOGGER.error("Error saving ancillary file {}", dest.getAbsolutePath(), e);
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Open streamOut files, ready for writing
	 * @param defaultIndexName
	 */
	private void createDataFilesRW(String defaultIndexName) {
		String[] fileNames = new String[fileBaseDir.size()];

		int groupId = streamFileIndex.getGroupId();
		DataFormatVersion dataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
		double dataStorageVersion = dataFormatVersion.getDataStorageVersion();

		for (int i = 0; i < fileBaseDir.size(); i++) {
			// Output file i is built from header detail i of the group, so outFiles order must
			// match the header's channel order.
			ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(i);
			try {
				// Loop recording takes precedence over the data format version.
				if (LoopRecordingManager.getInstance().isEnabled()) {
					// the window holds this group's records, at its own sample period
					outFiles.add(new LoopStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0, (int) cir.getSampleTime_nS()));
				} else if (dataStorageVersion == 2.1) {
					outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
				} else if (dataStorageVersion == 2.2) {
					if (cir.isDigital()) {
						outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
					} else {
						outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
					}
				} else {
					outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
				}

				outFiles.get(i).open();
				// If opening fails, fileNames[i] stays null, and that null is passed into the new
				// index record.
				fileNames[i] = outFiles.get(i).fileName();
				fileCreatedIncrementConsumer.accept(1);
			} catch (FileNotFoundException e) {
				LOGGER.error("Error creating data file for writing: {}", fileBaseDir.get(i) + defaultIndexName, e);
			}
		}

		// The first index record of a new file set starts at record 0.
		currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, 0);
	}

	private void closeOutFile(int fileIdx) {
		outFiles.get(fileIdx).closeRW();
	}

	private void openNextOutFile(int fileIdx) {
		try {
			// The current file is closed before the file number advances, so the old file is
			// finished before the next one is opened.
			closeOutFile(fileIdx);
			outFiles.get(fileIdx).incFileNumber();
			outFiles.get(fileIdx).open();
			fileCreatedIncrementConsumer.accept(1);
		} catch (FileNotFoundException e) {
			LOGGER.error("Error opening next output data file for writing", e);
		}
	}

	// Write data for one channel, in outFiles[fileIdx], starting at
	// buffer index startIdx with requested numElements
	private long writeToFile(int fileIdx, int startIdx, int numElements, SourceDataBuffer_double dataBuffer) {
		int groupId = streamFileIndex.getGroupId();
		ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
		ChannelDataType channelDataType = cir.getChannelDataType();
		int dataByteLength = channelDataType.dataSizeBytes();
		// For example, 1000 elements of a 2-byte short type give 2000 bytes.
		int lenBytes = numElements * dataByteLength;


		try {
			// ByteBuffer.allocate is big-endian by default, and readFromFile decodes with the same
			// default order, so written and read values match.
			ByteBuffer fileWriteByteBuffer = ByteBuffer.allocate(lenBytes);
			if (channelDataType.isByte()) {
				fileWriteByteBuffer.put(dataBuffer.getDataByte(), startIdx, numElements);
			} else if (channelDataType.isShort()) {
				fileWriteByteBuffer.asShortBuffer().put(dataBuffer.getDataShort(), startIdx, numElements);
			} else if (channelDataType.isInt()) {
				fileWriteByteBuffer.asIntBuffer().put(dataBuffer.getDataInt(), startIdx, numElements);
			} else if (channelDataType.isLong()) {
				fileWriteByteBuffer.asLongBuffer().put(dataBuffer.getDataLong(), startIdx, numElements);
			} else if (channelDataType.isFloat()) {
				fileWriteByteBuffer.asFloatBuffer().put(dataBuffer.getDataFloat(), startIdx, numElements);
			} else if (channelDataType.isDouble()) {
				fileWriteByteBuffer.asDoubleBuffer().put(dataBuffer.getDataDouble(), startIdx, numElements);
			}
			// Only the byte path advances this buffer's position, because typed views keep their
			// own position. Rewinding makes the whole lenBytes visible to write in every case.
			fileWriteByteBuffer.rewind();
			outFiles.get(fileIdx).write(fileWriteByteBuffer);
			fileWriteByteBuffer.clear();
		} catch (IOException | NullPointerException e) {
			LOGGER.error("Error writing data to file index {}", fileIdx, e);
		}

		// Returns the requested byte length whether or not the write succeeded. A type matching
		// none of the branches writes a zero-filled buffer.
		return lenBytes;
	}


	/**
	 * Write data from all channels (in dataList) to their respective files;  
	 * 
	 * The data list holds one SourceDataBuffer_double per channel.
	 * @param dataList
	 * @return total bytes written
	 */
	public long writeDataList(SourceDataBufferList dataList) {

		long retVal = 0;

		// this check uses the first channel, but they should all be the same
		SourceDataBuffer_double firstSDB = (SourceDataBuffer_double) dataList.getSourceDataBuffer(0);

		if ((currentFileDataRecordCount[0] + firstSDB.getValidDataByteLenAsType(8)) >= Long.MAX_VALUE) {
			// File span happens when the next write will go past the Long.MAX_VALUE sample point
			// For this condition the data needs to be split in two parts; the part that fits and the part that does not
			// The part that does not fit will be written to new files
			// So - create a new index record from a new set of data files, else write to existing files

			retVal = dataBufferListToFileSpan(dataList, retVal, firstSDB);

		} else {

			retVal = dataBufferListToFile(dataList, retVal, firstSDB);
		}

		return retVal;
	}

	/** Normal writes to the file channel
	 * @param dataList
	 * @param retVal
	 * @param firstSDB
	 * @return total bytes written
	 */
	public long dataBufferListToFile(SourceDataBufferList dataList, long retVal, SourceDataBuffer_double firstSDB) {
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			int numElements = sdb.getValidDataByteLenAsType(8);
			retVal += writeToFile(i, 0, numElements, sdb);		
			currentFileDataRecordCount[i] += sdb.getValidDataByteLenAsType(8);

		}

		// The index record advances by the first channel's count only, so all channels are
		// expected to carry the same number of records.
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataByteLenAsType(8));
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataByteLenAsType(8));

		return retVal;
	} 

	/**
	 * When the file is near capacity, write as much as possible to the first data files, then roll over to new data files 
	 * 
	 * @param dataList
	 * @param retVal
	 * @param firstSDB
	 * @return total bytes written
	 */
	public long dataBufferListToFileSpan(SourceDataBufferList dataList, long retVal, SourceDataBuffer_double firstSDB) {
		int splitFirstRecordCount = (int) (Long.MAX_VALUE - currentFileDataRecordCount[0]);
		int secondRecordCount = firstSDB.getValidDataByteLenAsType(8) - splitFirstRecordCount;

		// Write first part to the first files
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			retVal += writeToFile(i, 0, splitFirstRecordCount, sdb);		
		}
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirstRecordCount);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirstRecordCount);

		// Close and write the previous index
		long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
		// Order matters here: write the head, close the old record, open the next files, start a
		// new record, then write the tail.
		getStreamFileIndex().closeIndexRecord(currentIndexRecord);
		currentIndexRecord = null;

		// Start new index
		String[] fileNames = new String[dataList.size()];
		for (int i = 0; i < dataList.size(); i++) {
			openNextOutFile(i);
			fileNames[i] = outFiles.get(i).fileName();
			// Counts are reset before the tail is written, so they count only records in the new
			// files.
			currentFileDataRecordCount[i] = 0; // current file lengths
		}
		// The new record continues numbering. For example, if the old record ended at 9999, the
		// new one starts at 10000.
		currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo + 1);

		// Write remaining part to the new files
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			// The tail starts at buffer index splitFirstRecordCount, right after the part already
			// written.
			retVal += writeToFile(i, splitFirstRecordCount, secondRecordCount, sdb);
			currentFileDataRecordCount[i] += secondRecordCount;
		}
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondRecordCount);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondRecordCount);
		return retVal;
	}

	// Closes the current index record
	public void closeIndexRecord() {
		getStreamFileIndex().closeIndexRecord(currentIndexRecord);
	}


	/**
	 * Static, so the pool of retired buffers is shared by every IndexedFileSet. Sizes run from 256
	 * bytes up to 100000 × 1024 bytes.
	 */
	private static final SizedRetireBufferList<ByteBuffer> retireBufferList = new SizedRetireBufferList<>(
	        new int[]{256, 512, 1024, 10240, 100 * 1024, 1000 * 1024, 10000 * 1024, 100000 * 1024});

	private ByteBuffer getFreeBuffer(int capacity) {
		SizedRetireBuffer<ByteBuffer> matchingRetiredBuffer = retireBufferList.getMatchingRetiredBuffer(capacity);
		if (matchingRetiredBuffer != null && !matchingRetiredBuffer.isQEmpty()) {
			ByteBuffer match = matchingRetiredBuffer.poll();
			if (match != null) {
				// Resets position and limit that the buffer held when it was retired.
				match.clear();
			}
			return match;
		} else {
			return ByteBuffer.allocate(retireBufferList.getModifiedLength(capacity));
		}
	}

	// This read starts and ends a read operation
	// It reuses a retired byteBuffer where one is available, otherwise allocates one
	// startRecNo is relative to the data set being searched for data
	private void readFromFile(int fileIdx, long startRecNo, int numElements, SourceDataBuffer_double dataBuffer) {
		int groupId = streamFileIndex.getGroupId();
		ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
		ChannelDataType channelDataType = cir.getChannelDataType();
		int dataByteLength = channelDataType.dataSizeBytes();

		try {
			int capacity = numElements * dataByteLength;
			ByteBuffer bBuffer = getFreeBuffer(capacity);
			//The limit specifies how much data should be written to the buffer
			bBuffer.limit(capacity);
			//a negative start record number is read from the start of the file
			if (startRecNo < 0) {
				// A negative start record is clamped to 0, so the read begins at the start of the
				// file.
				startRecNo = 0;
			}

			// setting position before reading the bytes
			inFiles.get(fileIdx).position(startRecNo * dataByteLength);

			// read the file portion into the byte buffer
			int bytesRead = inFiles.get(fileIdx).read(bBuffer);
			// read may return fewer bytes than requested, or -1 at end of file, and the value is
			// stored as returned.
			dataBuffer.setDiskReadByteCount(bytesRead);

			if (channelDataType.isByte()) {
				byte[] bArray = new byte[dataBuffer.getData().length];
				// copy the bytes from the bytebuffer to bArray

				bBuffer.get(bArray, 0, dataBuffer.getValidDataElementLen());
				ArrayUtilities.copyArray(bArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(),
						ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			} else if (channelDataType.isShort()) {
				short[] sArray = new short[dataBuffer.getData().length];
				// reading the bytes in ShortBuffer
				ShortBuffer dest = bBuffer.asShortBuffer();
				dest.get(sArray, 0, dataBuffer.getValidDataElementLen());

				ArrayUtilities.copyArray(sArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(),
						ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			} else if (channelDataType.isInt()) {
				int[] iArray = new int[dataBuffer.getData().length];
				IntBuffer dest = bBuffer.asIntBuffer();
				dest.get(iArray, 0, dataBuffer.getValidDataElementLen());

				ArrayUtilities.copyArray(iArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(),
						ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			} else if (channelDataType.isLong()) {
				long[] lArray = new long[dataBuffer.getData().length];
				LongBuffer dest = bBuffer.asLongBuffer();
				dest.get(lArray, 0, dataBuffer.getValidDataElementLen());

				ArrayUtilities.copyArray(lArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(),
						ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			} else if (channelDataType.isFloat()) {
				float[] fArray = new float[dataBuffer.getData().length];
				FloatBuffer dest = bBuffer.asFloatBuffer();
				dest.get(fArray, 0, dataBuffer.getValidDataElementLen());

				ArrayUtilities.copyArray(fArray, dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen(),
						ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
			} else if (channelDataType.isDouble()) {
				// copy the bytes to dest double array from the bytebuffer
				DoubleBuffer dest = bBuffer.asDoubleBuffer();
				dest.get(dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen());
			}
			// The buffer goes back to the shared pool once its data has been copied out.
			bBuffer.clear();
			retireBufferList.addToRetireQ(bBuffer, bBuffer.capacity()); // return the Buffer to the retire Queue
		} catch (IOException e) {
			LOGGER.error("Error reading data from file index {}", fileIdx, e);
		}
	}


	// Fill 1 buffer with data from 1 channel of 1 file
	private void readData(int fileIdx, SourceDataBuffer_double dataBuffer) {
		// Each buffer supplies its own start record and length.
		readFromFile(fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataByteLenAsType(8), dataBuffer);
	}



	// Fill multiple buffers
	// Use this method to 'fill' buffers with data to plot
	// Buffer i of dataList is filled from input file i; null buffers are skipped.
	// dataList is the List of Source-Data-Buffers each with its own specific start-record-number
	public void readDataList_double(SourceDataBufferList dataList) {
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.getSourceDataBuffer(i);
			if (sdb != null) {
				readData(i, sdb);
			}
		}
	}

	public StreamHeaderBase getStreamHeader() {
		return streamHeader;
	}

	public void setStreamHeader(StreamHeaderBase streamHeader) {
		this.streamHeader = streamHeader;
	}

	public String getIndexFileName() {
		return indexFileName;
	}

}
