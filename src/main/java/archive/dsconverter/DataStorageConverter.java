/*
 * Converts a recording directory from one data-storage version to another. It builds a
 * DataFileProperties entry for each channel data file found under data000 and data101 (and, for
 * non-1.0 sources, data102 onward), picks a destination data type and storage type per file, and
 * rewrites the files in parallel into the destination directory. convert() drives a fixed
 * sequence: gather properties, choose types, create directories, convert files, copy the remaining
 * top-level files and fixed sub-directories, rewrite the copied index files, then update and
 * rename the .qps file. Failures are reported through the shared errorMsg string together with a
 * false return, so callers read getErrorMsg() after a false result.
 */
package archive.dsconverter;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.IdxFileReader;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.StorageType;
import com.quarch.qc.utils.pairs.DoubleMinMax;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.pairs.StringPair;

/**
 * DataStorageConverter:
 * Converts the data storage of an existing recording between different data presentation formats.
 *
 **/
public class DataStorageConverter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStorageConverter.class);

    /**
     * Root of the recording being read; its top-level files and five named sub-directories are
     * copied, and its data directories are scanned for data files.
     */
    protected String                srcRecDir;
    /**
     * Directory that receives the converted recording; convert() creates it with File.mkdir, so
     * its parent directory must already exist.
     */
    protected String                dstRecDir;
    /**
     * Source format version; exactly 1.0 selects the .idx-based property reader, and any other
     * value selects the .dat-based one.
     */
    protected double                srcDSVersionNumber;
    /**
     * Target format version; 2.1 makes every file sparse, 2.2 makes digital files sparse and the
     * rest dense, and any other value gives dense storage.
     */
    protected double                dstDSVersionNumber;
    /**
     * May be null; it is told the number of files to process only when it is a
     * SingleRecProgressBarTask.
     */
    protected ProgressBarTask       progressTask;
    /**
     * When false, recordRange limits the conversion, and its start, end and element count are
     * written into every rewritten metadata file.
     */
    protected boolean               allRecords;
    protected Range                 recordRange;
    /**
     * Holds "OK" while the steps succeed and a description after a failure; it is null until
     * dataFilesProperties() first runs inside convert().
     */
    protected String                errorMsg;


    /**
     * Only stores its arguments; no file-system work happens until convert() is called.
     */
    public DataStorageConverter(String srcRecDir, String dstRecDir,
                                double srcDSVersionNumber, double dstDSVersionNumber,
                                boolean allRecords, Range recordRange, ProgressBarTask progressTask)
    {
        this.srcRecDir = srcRecDir;
        this.dstRecDir = dstRecDir;
        this.srcDSVersionNumber = srcDSVersionNumber;
        this.dstDSVersionNumber = dstDSVersionNumber;
        this.progressTask = progressTask;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }


    /**
     * Meaningful only after convert() has run: it holds the first failing step's message, or "OK"
     * after a normal successful run.
     */
    public String getErrorMsg()
    {
        return this.errorMsg;
    }


    /**
     * Runs the whole conversion and returns false at the first failing step. The order matters:
     * updateIdxFiles edits index files that copyNonDataFiles has just copied into dstRecDir, and
     * updateQPSFile needs the .qps file that was copied by the same step.
     */
    public boolean convert()
    {
        //Populate the properties for each original data file.
        //Each data file can be from any of the main data directories,
        //data000, data101, data102, ... data199.
        DataFilesProperties dataFilesProperties = dataFilesProperties();
        // Both property readers assign errorMsg before doing anything else, so it is never null
        // here; any value other than "OK" means an index or metadata file could not be read.
        if (!errorMsg.equals("OK"))
        {
            //Error message already populated
            return false;
        }
        int numberDataFiles = dataFilesProperties.numberDataFiles();
        // Twice the number of data files is reported; for example, 4 data files found give a count
        // of 8 for a single-recording progress bar.
        int numberFilesToProcess = (2 * numberDataFiles);
        if (progressTask != null && progressTask instanceof SingleRecProgressBarTask)
        {
            progressTask.setNumberFilesToProcess(numberFilesToProcess);
        }

        // Runs before the type-selection loop below, which reads the non-integer flag and the
        // min/max-based type from each file's properties; on failure only the generic message set
        // here is kept.
        boolean OK = dataFilesProperties.determineProperties();
        if (!OK) {
            errorMsg = "Error determining the data file properties";
            return false;
        }

        List<DataFileProperties> dataFiles = dataFilesProperties.getDataFiles();

        for (DataFileProperties dataFileProperties : dataFiles)
        {
            ChannelDataType dstDataType;
            // Order of the tests decides the type: digital files become bytes even if they hold
            // fractions, files holding any fractional value become doubles, and only the remaining
            // integer-only files get a type sized from their min/max values.
            if (dataFileProperties.isDigital)
            {
                dstDataType = ChannelDataType.makeByte();
            }
            else if (dataFileProperties.isContainsNonIntegerValues())
            {
                // Fractional values keep a floating point type whatever their range.
                dstDataType = ChannelDataType.makeDouble();
            }
            else
            {
                dstDataType = dataFileProperties.dataTypeFromMinMaxValues();
            }
            dataFileProperties.setDstDataType(dstDataType);

            StorageType dstStorageType;
            // Exact double comparison, so only the literal values 2.1 and 2.2 select the special
            // cases; for example, with 2.2 a digital channel gets SPARSE and an analogue one
            // DENSE, while 2.0 or 1.0 fall through to DENSE.
            if (dstDSVersionNumber == 2.1)
            {
                //DS2.1 is always sparse
                dstStorageType = StorageType.SPARSE;
            }
            else
            if (dstDSVersionNumber == 2.2)
            {
                if (dataFileProperties.isDigital())
                {
                    //Digital channels are always sparse
                    dstStorageType = StorageType.SPARSE;
                }
                else
                {
                    //Non-digital channels are always dense
                    dstStorageType = StorageType.DENSE;
                }
            }
            else
            {
                //DS1 is always dense
                //DS2.0 is always dense
                dstStorageType = StorageType.DENSE;
            }
            dataFileProperties.setDstStorageType(dstStorageType);
        }


        //Create the destination recording directory.
        File dstDir = new File(dstRecDir);
        // mkdir creates only the last path element and returns false if the parent is missing; an
        // existing directory is reused as it is, without being emptied.
        if (!dstDir.exists())
        {
            OK = dstDir.mkdir();
            if (!OK) {
                errorMsg = "Error creating destination directory: " + dstDir.getAbsolutePath();
                return false;
            }
        }

        //Create all needed data directories (if not already existing).
        for (DataFileProperties dataFileProperties : dataFiles)
        {
            // Each file keeps its source sub-directory name under dstRecDir, so every such
            // directory is created here before any worker thread starts writing into it.
            String dataDirName = dataFileProperties.dataDirName();
            String dstPath = dstRecDir + File.separator + dataDirName;

            File dstDataDir = new File(dstPath);
            if (!dstDataDir.exists())
            {
                OK = dstDataDir.mkdir();
                if (!OK) {
                    errorMsg = "Error creating destination data directory: " + dstDataDir.getAbsolutePath();
                    return false;
                }
            }
        }

        //Carry out the conversion between the different data file storage formats.
        OK = convertDataFiles(dataFilesProperties);
        if (!OK)
        {
            //Error message already populated
            return false;
        }

        //Copies all non data file files from the original recording to the destination recording
        // directory.
        OK = copyNonDataFiles();
        if (!OK)
        {
            //Error message already populated
            return false;
        }

        //Update the associated recording index files.
        OK = updateIdxFiles(dataFilesProperties);
        if (!OK)
        {
            return false;
        }

        //Update the properties in the qps file.
        OK = updateQPSFile();
        if (!OK)
        {
            return false;
        }

        return true;
    }


    /**
     * Exactly 1.0 uses the .idx readers, where every file is treated as dense doubles; any other
     * version reads per-channel records from the .dat metadata files.
     */
    private DataFilesProperties dataFilesProperties()
    {
        DataFilesProperties dataFilesProperties;

        if (srcDSVersionNumber == 1.0)
        {
            dataFilesProperties = dataFilesProperties_v1();
        }
        else
        {
            dataFilesProperties = dataFilesProperties_v2();
        }

        return dataFilesProperties;
    }


    /**
     * Scans data000 and then data101. A missing data000 ends the scan with no entries and errorMsg
     * still "OK", and data101 is looked at only when data000 exists. Version 1 index files give no
     * per-channel type, so every file is recorded as a dense double, and the digital flag applies
     * to a whole directory.
     */
    private DataFilesProperties dataFilesProperties_v1()
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);

        errorMsg = "OK";

        String data000Dir = srcRecDir + File.separator + "data000";
        File f = new File(data000Dir);
        // A missing directory is not treated as an error; the entries gathered so far are returned
        // with errorMsg left at "OK".
        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String data000Idx = srcRecDir + File.separator + "data000.idx";
        IdxFileReader idxReader = new IdxFileReader(data000Idx);
        boolean readOK = idxReader.read();
        if (!readOK) {
            errorMsg = "Error reading the index files";
            return dataFilesProperties;
        }

        //Does the recorded data from this recording include digital channels?
        StringPair[] grpChs = idxReader.groupChannels();
        boolean isDigital = false;
        // A single group channel whose key contains "digital" in any letter case marks every file
        // in this directory as digital; for example, a key "Digital 1" sets the flag and "Analog"
        // does not.
        for (StringPair ch : grpChs)
        {
            if (ch.getKey().toLowerCase().contains("digital"))
            {
                isDigital = true;
                break;
            }
        }

        //Create a DataFileProperties object for each data file in the data000 directory.
        Collection<File> data000DirFiles = FileUtils.listFiles(new File(data000Dir), null, false);
        for (File data000DirFile : data000DirFiles)
        {
            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
            dataFileProperties.setFile(data000DirFile);
            dataFileProperties.setSrcDataType(ChannelDataType.makeDouble());
            dataFileProperties.setSrcStorageType(StorageType.DENSE);
            dataFileProperties.setDigital(isDigital);
            dataFilesProperties.addDataFile(dataFileProperties);
        }

        String data101Dir = srcRecDir + File.separator + "data101";
        f = new File(data101Dir);
        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String data101Idx = srcRecDir + File.separator + "data101.idx";
        idxReader = new IdxFileReader(data101Idx);
        readOK = idxReader.read();
        if (!readOK) {
            errorMsg = "Error reading the index files";
            return dataFilesProperties;
        }

        //Does the recorded data from this recording include digital channels?
        grpChs = idxReader.groupChannels();
        // Reset so that a digital flag found for data000 does not carry over to the data101 files.
        isDigital = false;
        for (StringPair grpCh : grpChs)
        {
            if (grpCh.getKey().toLowerCase().contains("digital"))
            {
                isDigital = true;
                break;
            }
        }

        //Create a DataFileProperties object for each data file in the data101 directory.
        Collection<File> data101DirFiles = FileUtils.listFiles(new File(data101Dir), null, false);
        for (File data101DirFile : data101DirFiles)
        {
            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
            dataFileProperties.setFile(data101DirFile);
            dataFileProperties.setSrcDataType(ChannelDataType.makeDouble());
            dataFileProperties.setSrcStorageType(StorageType.DENSE);
            dataFileProperties.setDigital(isDigital);
            dataFilesProperties.addDataFile(dataFileProperties);
        }

        return dataFilesProperties;
    }


    /**
     * Reads each directory's .dat metadata and takes the source type, storage type and digital
     * flag of every file from its channel record. data000, data101 and then data102 onward are
     * scanned, each later one only when the earlier directories exist and their metadata was read.
     */
    private DataFilesProperties dataFilesProperties_v2()
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);

        errorMsg = "OK";

        String data000Dir = srcRecDir + File.separator + "data000";
        File f = new File(data000Dir);
        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String data000Idx = srcRecDir + File.separator + "data000.dat";
        RecordingMetaData rmd = new RecordingMetaData(data000Idx);
        boolean readOK = rmd.read();
        if (!readOK) {
            errorMsg = "Error reading the index files";
            return dataFilesProperties;
        }

        //Create a DataFileProperties object for each data file in the data000 directory.
        Collection<File> data000DirFiles = FileUtils.listFiles(new File(data000Dir), null, false);
        for (File data000DirFile : data000DirFiles)
        {
            String dataFileName = data000DirFile.getName();
            // The channel record is found by the bare file name inside this directory's metadata
            // only.
            ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
            String srcDataType = chRecord.getDataType();
            StorageType srcStorageType = chRecord.storageType();
            boolean isDigital = chRecord.isDigital();

            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
            dataFileProperties.setFile(data000DirFile);
            dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
            dataFileProperties.setSrcStorageType(srcStorageType);
            dataFileProperties.setDigital(isDigital);
            dataFilesProperties.addDataFile(dataFileProperties);
        }

        String data101Dir = srcRecDir + File.separator + "data101";
        f = new File(data101Dir);
        if (!f.exists())
        {
            return dataFilesProperties;
        }

        String data101Idx = srcRecDir + File.separator + "data101.dat";
        rmd = new RecordingMetaData(data101Idx);
        readOK = rmd.read();
        if (!readOK) {
            errorMsg = "Error reading the index files";
            return dataFilesProperties;
        }

        //Create a DataFileProperties object for each data file in the data101 directory.
        Collection<File> data101DirFiles = FileUtils.listFiles(new File(data101Dir), null, false);
        for (File data101DirFile : data101DirFiles)
        {
            String dataFileName = data101DirFile.getName();
            ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
            String srcDataType = chRecord.getDataType();
            StorageType srcStorageType = chRecord.storageType();
            boolean isDigital = chRecord.isDigital();

            DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
            dataFileProperties.setFile(data101DirFile);
            dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
            dataFileProperties.setSrcStorageType(srcStorageType);
            dataFileProperties.setDigital(isDigital);
            dataFilesProperties.addDataFile(dataFileProperties);
        }

        // The data102-onward entries are appended after those of data000 and data101; if one of
        // their .dat files cannot be read, the entries gathered so far are still appended and
        // convert() stops on the error message.
        DataFilesProperties dataFilesProperties_10n = dataFilesProperties_v2_10n();
        for (DataFileProperties dataFileProperties : dataFilesProperties_10n.dataFiles)
        {
            dataFilesProperties.addDataFile((dataFileProperties));
        }

        return dataFilesProperties;
    }


    /**
     * Walks data102 to data199 in order and stops at the first missing directory, so a gap
     * (data104 absent while data105 exists) hides every later directory from the conversion.
     */
    private DataFilesProperties dataFilesProperties_v2_10n()
    {
        DataFilesProperties dataFilesProperties = new DataFilesProperties(this);

        errorMsg = "OK";

        for (int i=2; i<100; i++)
        {
            // For example, i = 2 gives "data102" and i = 45 gives "data145".
            String dataDir = "data1" + paddedNumber(i);
            String data10nDir = srcRecDir + File.separator + dataDir;
            File f = new File(data10nDir);
            if (!f.exists())
            {
                //No more original data10n directories
                return dataFilesProperties;
            }

            // Each such directory has a sibling metadata file with the same name plus .dat, for
            // example data102.dat next to data102.
            String data10nIdx = srcRecDir + File.separator + dataDir + ".dat";
            RecordingMetaData rmd = new RecordingMetaData(data10nIdx);
            boolean readOK = rmd.read();
            if (!readOK)
            {
                errorMsg = "Error reading the index files";
                return dataFilesProperties;
            }

            //Create a DataFileProperties object for each data file in each original data10n directory.
            Collection<File> data10nDirFiles = FileUtils.listFiles(new File(data10nDir), null, false);
            for (File data10nDirFile : data10nDirFiles)
            {
                String dataFileName = data10nDirFile.getName();
                ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                String srcDataType = chRecord.getDataType();
                StorageType srcStorageType = chRecord.storageType();
                boolean isDigital = chRecord.isDigital();

                DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
                dataFileProperties.setFile(data10nDirFile);
                dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
                dataFileProperties.setSrcStorageType(srcStorageType);
                dataFileProperties.setDigital(isDigital);
                dataFilesProperties.addDataFile(dataFileProperties);
            }
        }
        
        return dataFilesProperties;
    }


    /**
     * Left-pads 0 to 9 with a single zero and returns larger values unchanged; for example, 7
     * gives "07" and 23 gives "23".
     */
    private String paddedNumber(int number)
    {
        return (number < 10 ? "0" + number : String.valueOf(number));
    }


    /**
     * Builds one task per data file, each with its own DataFileConverter, submits all of them to a
     * work-stealing pool, then waits on the futures in submission order. The first false result or
     * exception shuts the pool down and returns false; shutdown does not cancel tasks that were
     * already submitted, so they may keep running.
     */
    private boolean convertDataFiles(DataFilesProperties dataFilesProperties)
    {
        // Reset so that the final check only sees messages raised by this step's tasks.
        errorMsg = "OK";

        List<DataFileProperties> dataFiles = dataFilesProperties.getDataFiles();
        List<Callable<Boolean>> callables = new ArrayList<>();

        for (DataFileProperties dataFile : dataFiles)
        {
            ChannelDataType srcDataType = dataFile.getSrcDataType();
            ChannelDataType dstDataType = dataFile.getDstDataType();
            StorageType srcStorageType = dataFile.getSrcStorageType();
            StorageType dstStorageType = dataFile.getDstStorageType();
            DataFileConverter dataFileConverter = new DataFileConverter(this, dataFile, dstRecDir, srcDataType, dstDataType,
                                                              srcStorageType, dstStorageType, allRecords, recordRange);
            // A failing task writes its own file path into errorMsg before returning false, which
            // is how convert() reports which file failed.
            callables.add(() -> {
                boolean OK = dataFileConverter.convert();
                if (!OK) {
                    errorMsg = "Error converting data file " + dataFile.getFile().getAbsolutePath();
                }
                return OK;
            });
        }

        // The pool's parallelism follows the number of available processors, so tasks may run
        // concurrently and finish in any order.
        ExecutorService executor = Executors.newWorkStealingPool();

        List<Future<Boolean>> futures = new ArrayList<>();
        for (Callable<Boolean> callable : callables)
        {
            futures.add(executor.submit(callable));
        }

        for (Future<Boolean> future : futures)
        {
            try
            {
                // get() blocks until that task finishes; a failure in a later task is only noticed
                // when its own future is reached.
                boolean result = future.get();
                if (!result)
                {
                    executor.shutdown();
                    return false;
                }
            }
            catch (InterruptedException exception)
            {
                executor.shutdown();
                errorMsg = "convertDataFiles() InterruptedException exception: " + exception.getMessage();
                return false;
            }
            catch (ExecutionException exception)
            {
                executor.shutdown();
                errorMsg = "convertDataFiles() ExecutionException exception: " + exception.getMessage();
                return false;
            }
        }

        // Reached only when every future returned true.
        executor.shutdown();

        if (!errorMsg.equals("OK"))
        {
            LOGGER.error("Error converting data files: " + errorMsg);
        }

        return true;
    }


    /**
     * Copies each regular file at the top of srcRecDir, then the data001, state-information,
     * stats, timeline and user_data directories when they exist. The data000, data101 and
     * data102-onward directories are left out because convertDataFiles writes their converted
     * contents. Any IOException stops the copying and returns false with one generic message.
     */
    private boolean copyNonDataFiles()
    {
        try
        {
            Collection<File> srcDirFiles = FileUtils.listFiles(new File(srcRecDir), null, false);
            for (File srcDirFile : srcDirFiles)
            {
                if (srcDirFile.isFile())
                {
                    String srcFileName = srcDirFile.getName();
                    File dstDirFile = new File(dstRecDir + File.separator +  srcFileName);
                    // An existing destination file with the same name is overwritten.
                    FileUtils.copyFile(srcDirFile, dstDirFile);
                }
            }

            File sparseSrcDir =         new File(srcRecDir + File.separator + "data001");
            File stateInfoSrcDir =      new File(srcRecDir + File.separator + "state-information");
            File statsSrcDir =          new File(srcRecDir + File.separator + "stats");
            File tlSrcDir =             new File(srcRecDir + File.separator + "timeline");
            File userSrcDir =           new File(srcRecDir + File.separator + "user_data");

            File sparseDstDir =         new File(dstRecDir + File.separator + "data001");
            File stateInfoDstDir =      new File(dstRecDir + File.separator + "state-information");
            File statsDstDir =          new File(dstRecDir + File.separator + "stats");
            File tlDstDir =             new File(dstRecDir + File.separator + "timeline");
            File userDstDir =           new File(dstRecDir + File.separator + "user_data");

            // copyDirectory copies the whole tree and merges it into the destination directory
            // when that directory already exists.
            if (sparseSrcDir.exists())
            {
                FileUtils.copyDirectory(sparseSrcDir, sparseDstDir);
            }

            if (stateInfoSrcDir.exists())
            {
                FileUtils.copyDirectory(stateInfoSrcDir, stateInfoDstDir);
            }

            if (statsSrcDir.exists())
            {
                FileUtils.copyDirectory(statsSrcDir, statsDstDir);
            }

            if (tlSrcDir.exists())
            {
                FileUtils.copyDirectory(tlSrcDir, tlDstDir);
            }

            if (userSrcDir.exists())
            {
                FileUtils.copyDirectory(userSrcDir, userDstDir);
            }
        }
        catch (IOException exception)
        {
            errorMsg = "Error copying data files and sub-directories to the destination recording directory";
            return false;
        }

        return true;
    }


    /**
     * Chooses the metadata updater from the version line of the source .qps file: exactly 1.0
     * turns the copied .idx files into .dat files, and any other value edits the copied .dat
     * files.
     */
    private boolean updateIdxFiles(DataFilesProperties dataFilesProperties)
    {
        boolean updateOK;

        File qpsFile = QPSFile.qpsFile(srcRecDir);
        String dsVersionLine = QPSFile.qpsFileDSVersionLine(qpsFile);
        double srcDSVersionNumber = QPSFile.dsVersionNumber(dsVersionLine);

        if (srcDSVersionNumber == 1.0)
        {
            updateOK = updateIdxFiles_v1(dataFilesProperties);
        }
        else
        {
            updateOK = updateIdxFiles_v2(dataFilesProperties);
        }

        return  updateOK;
    }


    /**
     * For data000 and data101 in dstRecDir, converts the copied .idx into RecordingMetaData and
     * points it at a .dat name. It then applies the record range, stamps each matching channel
     * with its new maximum, destination type and dense storage, and writes the .dat when it has
     * channels. The .idx files are deleted only after both directories are done.
     */
    private boolean updateIdxFiles_v1(DataFilesProperties dataFilesProperties)
    {
        //data000...
        String data000Idx = dstRecDir + File.separator + "data000.idx";
        File data000IdxFile = new File(data000Idx);
        if (data000IdxFile.exists())
        {
            IdxFileReader data000IdxReader = new IdxFileReader(data000Idx);
            boolean OK = data000IdxReader.read();
            if (!OK)
            {
                errorMsg = "Error reading data000.idx file";
                return false;
            }

            RecordingMetaData rmd = data000IdxReader.toRecordingMetaData();
            // The base name is kept, so data000.idx is written out as data000.dat in the same
            // directory.
            rmd.setIdxFile(dstRecDir + File.separator + "data000.dat"); //new suffix

            // With a partial range such as records 10 to 19, firstRecordNumber becomes 10,
            // lastRecordNumber becomes 19, and numberRecords takes the range's numberElements().
            if (!allRecords)
            {
                rmd.firstRecordNumber = recordRange.getStart();
                rmd.lastRecordNumber = recordRange.getEnd();
                rmd.numberRecords = recordRange.numberElements();
            }

            // Every data file from every directory is looked up by name, and files with no record
            // in this metadata are skipped by the null check.
            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();
                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();
                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                // Only the maximum is stored in the record, as text produced by String.valueOf.
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();
                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);
                    dataFileChannelRecord.setToDenseStorageType();
                }
            }

            // Metadata with no channel records is not written, so no .dat file is produced for it.
            boolean empty = rmd.channelRecords.isEmpty();
            if (!empty)
            {
                OK = rmd.write();
                if (!OK)
                {
                    errorMsg = "Error updating data000.dat";
                    return false;
                }
            }
        }

        //data101...
        String data101Idx = dstRecDir + File.separator + "data101.idx";
        File data101IdxFile = new File(data101Idx);
        if (data101IdxFile.exists())
        {
            IdxFileReader data101IdxReader = new IdxFileReader(data101Idx);
            boolean OK = data101IdxReader.read();
            if (!OK)
            {
                errorMsg = "Error reading data101.idx file";
                return false;
            }

            RecordingMetaData rmd = data101IdxReader.toRecordingMetaData();
            rmd.setIdxFile(dstRecDir + File.separator + "data101.dat"); //new suffix

            if (!allRecords)
            {
                rmd.firstRecordNumber = recordRange.getStart();
                rmd.lastRecordNumber = recordRange.getEnd();
                rmd.numberRecords = recordRange.numberElements();
            }

            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();
                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();
                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();
                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);
                    dataFileChannelRecord.setToDenseStorageType();
                }
            }

            boolean empty = rmd.channelRecords.isEmpty();
            if (!empty)
            {
                OK = rmd.write();
                if (!OK)
                {
                    errorMsg = "Error updating data101.dat";
                    return false;
                }
            }
        }

        //Delete the old original and now replaced .idx files.
        if (data000IdxFile.exists())
        {
            boolean deleteOK = data000IdxFile.delete();
            if (!deleteOK)
            {
                errorMsg = "Error deleting no longer required data000.idx file";
                return false;
            }
        }

        if (data101IdxFile.exists())
        {
            boolean deleteOK = data101IdxFile.delete();
            if (!deleteOK)
            {
                errorMsg = "Error deleting no longer required data101.idx file";
                return false;
            }
        }

        return true;
    }


    /**
     * Edits the copied .dat files in place. For data000 and data101 it reads each file, applies
     * the record range, and updates every matching channel's maximum, type and storage (2.1
     * sparse, 2.2 sparse only for digital records, otherwise dense). It then deletes the file and
     * writes the updated metadata under the same name, and finally repeats this for data102
     * onward.
     */
    private boolean updateIdxFiles_v2(DataFilesProperties dataFilesProperties)
    {
        //data000...
        String data000Idx = dstRecDir + File.separator + "data000.dat";
        File data000IdxFile = new File(data000Idx);
        if (data000IdxFile.exists())
        {
            RecordingMetaData rmd = new RecordingMetaData(data000Idx);
            boolean readOK = rmd.read();
            if (!readOK)
            {
                errorMsg = "Error reading data000.dat file";
                return false;
            }

            // Points the metadata at the same destination path it was read from, so the later
            // write() produces a file with the same name.
            rmd.setIdxFile(dstRecDir + File.separator + "data000.dat");

            if (!allRecords)
            {
                rmd.firstRecordNumber = recordRange.getStart();
                rmd.lastRecordNumber = recordRange.getEnd();
                rmd.numberRecords = recordRange.numberElements();
            }

            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();
                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();
                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();
                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);
                    if (dstDSVersionNumber == 2.1)
                    {
                        dataFileChannelRecord.setToSparseStorageType();
                    }
                    else
                    if (dstDSVersionNumber == 2.2)
                    {
                        // The digital test here uses the channel record's own flag rather than
                        // DataFileProperties.isDigital, which convert() uses when choosing
                        // storage.
                        if (dataFileChannelRecord.isDigital())
                        {
                            dataFileChannelRecord.setToSparseStorageType();
                        }
                        else
                        {
                            dataFileChannelRecord.setToDenseStorageType();
                        }
                    }
                    else
                    {
                        //DS1 and DS2.0 are always dense
                        dataFileChannelRecord.setToDenseStorageType();
                    }
                }
            }

            // read() has already loaded the metadata into memory, so the file can be removed
            // before write() recreates it.
            boolean ok = data000IdxFile.delete();
            if (!ok)
            {
                errorMsg = "Error replacing data000.dat";
                return false;
            }

            // Because the file was deleted above, metadata with no channel records leaves no
            // data000.dat in the destination at all.
            boolean empty = rmd.channelRecords.isEmpty();
            if (!empty)
            {
                ok = rmd.write();
                if (!ok)
                {
                    errorMsg = "Error updating data000.dat";
                    return false;
                }
            }
        }

        //data101...
        String data101Idx = dstRecDir + File.separator + "data101.dat";
        File data101IdxFile = new File(data101Idx);
        if (data101IdxFile.exists())
        {
            RecordingMetaData rmd = new RecordingMetaData(data101Idx);
            boolean readOK = rmd.read();
            if (!readOK)
            {
                errorMsg = "Error reading data101.dat file";
                return false;
            }

            rmd.setIdxFile(dstRecDir + File.separator + "data101.dat");

            if (!allRecords)
            {
                rmd.firstRecordNumber = recordRange.getStart();
                rmd.lastRecordNumber = recordRange.getEnd();
                rmd.numberRecords = recordRange.numberElements();
            }

            for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
            {
                File dataFile = dataFileProperties.getFile();
                ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                String dataType = channelDataType.dataTypeString();
                DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                String max = String.valueOf(minMax.getMax());

                String dataFileName = dataFile.getName();
                ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                if (dataFileChannelRecord != null)
                {
                    dataFileChannelRecord.setMaxValue(max);
                    dataFileChannelRecord.setDataType(dataType);

                    if (dstDSVersionNumber == 2.1)
                    {
                        dataFileChannelRecord.setToSparseStorageType();
                    }
                    else
                    if (dstDSVersionNumber == 2.2)
                    {
                        if (dataFileChannelRecord.isDigital())
                        {
                            dataFileChannelRecord.setToSparseStorageType();
                        }
                        else
                        {
                            dataFileChannelRecord.setToDenseStorageType();
                        }
                    }
                    else
                    {
                        //DS1 and DS2.0 always dense
                        dataFileChannelRecord.setToDenseStorageType();
                    }
                }
            }

            //Delete the old original data101.dat.
            boolean ok = data101IdxFile.delete();
            if (!ok)
            {
                errorMsg = "Error replacing data101.dat";
                return false;
            }

            //Write out the updated data101.dat.
            boolean empty = rmd.channelRecords.isEmpty();
            if (!empty)
            {
                ok = rmd.write();
                if (!ok)
                {
                    errorMsg = "Error updating data101.dat";
                    return false;
                }
            }
        }

        //data10n...
        boolean OK = updateIdxFiles_v2_10n(dataFilesProperties);
        if (!OK)
        {
            errorMsg = "Error updating data10n.dat";
            return false;
        }

        return true;
    }


    /**
     * Unlike the source scan, this tries every name from data102.dat to data199.dat and skips
     * missing ones, so gaps do not stop it. Each file found is read, updated, deleted and
     * rewritten in the same way as data000.dat.
     */
    private boolean updateIdxFiles_v2_10n(DataFilesProperties dataFilesProperties)
    {
        for (int i=2; i<100; i++)
        {
            String datFile = "data1" + paddedNumber(i) + ".dat";
            String data10nIdx = dstRecDir + File.separator + datFile;
            File data10nIdxFile = new File(data10nIdx);
            if (data10nIdxFile.exists())
            {
                RecordingMetaData rmd = new RecordingMetaData(data10nIdxFile);
                boolean readOK = rmd.read();
                if (!readOK)
                {
                    errorMsg = "Error reading " + datFile;
                    return false;
                }

                rmd.setIdxFile(data10nIdx);

                if (!allRecords)
                {
                    rmd.firstRecordNumber = recordRange.getStart();
                    rmd.lastRecordNumber = recordRange.getEnd();
                    rmd.numberRecords = recordRange.numberElements();
                }

                for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles())
                {
                    File dataFile = dataFileProperties.getFile();
                    ChannelDataType channelDataType = dataFileProperties.getDstDataType();
                    String dataType = channelDataType.dataTypeString();
                    DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
                    String max = String.valueOf(minMax.getMax());

                    String dataFileName = dataFile.getName();
                    ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
                    if (dataFileChannelRecord != null)
                    {
                        dataFileChannelRecord.setMaxValue(max);
                        dataFileChannelRecord.setDataType(dataType);
                        if (dstDSVersionNumber == 2.1)
                        {
                            dataFileChannelRecord.setToSparseStorageType();
                        }
                        else
                        if (dstDSVersionNumber == 2.2)
                        {
                            if (dataFileChannelRecord.isDigital())
                            {
                                dataFileChannelRecord.setToSparseStorageType();
                            }
                            else
                            {
                                dataFileChannelRecord.setToDenseStorageType();
                            }
                        }
                        else
                        {
                            //DS1 and DS2.0 always dense
                            dataFileChannelRecord.setToDenseStorageType();
                        }
                    }
                }

                //Delete the old original datFile.
                boolean ok = data10nIdxFile.delete();
                if (!ok)
                {
                    errorMsg = "Error replacing " + datFile;
                    return false;
                }

                //Write out the updated datFile.
                boolean empty = rmd.channelRecords.isEmpty();
                if (!empty)
                {
                    ok = rmd.write();
                    if (!ok)
                    {
                        errorMsg = "Error updating " + datFile;
                        return false;
                    }
                }
            }
        }

        return true;
    }


    /**
     * Sets dsVersion in the destination .qps file to the target version text, then renames the
     * file after the destination directory.
     */
    private boolean updateQPSFile()
    {
        // String.valueOf gives the double's text form; for example, 2.2 gives "2.2" and 1.0 gives
        // "1.0".
        String dsVersionStr = String.valueOf(dstDSVersionNumber);

        File qpsFile = QPSFile.qpsFile(dstRecDir);
        if (qpsFile == null)
        {
            errorMsg = "Error locating the .qps file in the destination directory";
            return false;
        }

        Map<String, String> values = QPSFile.read(qpsFile);
        // Map.replace changes the value only when a dsVersion key is already present; otherwise
        // the map is left unchanged.
        values.replace("dsVersion", dsVersionStr);

        File dstRecDirFile = new File(dstRecDir);
        String dstRecDirName = dstRecDirFile.getName();

        // For example, a dstRecDir of /rec/out_v22 gives /rec/out_v22/out_v22.qps.
        File qpsFile_renamed = new File(dstRecDir + File.separator + dstRecDirName + ".qps");

        try
        {
            QPSFile.update(qpsFile, values);
            // File.equals compares paths, so the move is skipped only when the file already has
            // the target name; moveFile throws if a file with that name already exists.
            if (!qpsFile.equals(qpsFile_renamed))
            {
                FileUtils.moveFile(qpsFile, qpsFile_renamed);
            }
        }
        catch (IOException | UncheckedIOException exception)
        {
            errorMsg = "Error updating the .qps file in the destination directory";
            return false;
        }

        return true;
    }
}
