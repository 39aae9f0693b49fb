package sparseData;

import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IfDataInFile;

import dataSource.SaveDataStruct;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

// Implements a pair of interfaces
// 1) IfDataInFile so that this can be read as a data file with random access
// 2) IfSparseDataFileBase so that this class can be used wherever sparse data representation is supported
public class SparseDataInFile extends DataInFileBase implements IfDataInFile, IfSparseDataFileBase {
    private SparseDataSet sparseDataSet;
    private long vPosition;
    /**
     * Group id that isSparseDataGroup tests for.
     */
    public static final int SparseDataGroupId=9999;
    public SparseDataInFile(String basePath, String dataFileName) {
        
        // construct from a base directory and a data file name whose last 10 characters are stripped
        fileBaseDir = basePath;
        // Strips the "_" plus nine-digit file number that fileName() appends, so "run_000000000"
        // becomes "run".
        baseFileName = dataFileName.substring(0, dataFileName.length()-10);
        this.sparseDataSet =new  SparseDataSet(fileBaseDir,baseFileName,".hdr");
        createDataFile();
        isOpen = true;
        
    }

    public SparseDataInFile(File f) {
        // construct from a header file
        fileBaseDir = f.getParent() + File.separator;
        String fileName = f.getName();

        // Assumes a four-character extension, so "run.hdr" splits into "run" and ".hdr".
        baseFileName = fileName.substring(0, fileName.length() - 4);
        String headerExtension = fileName.substring(fileName.length() - 4);
        this.sparseDataSet =new  SparseDataSet(fileBaseDir,baseFileName,headerExtension);
        createDataFile();
        isOpen = true;
    }

    public SparseDataInFile(String basePath, String headerFileName, String headerExtension) {
        // Construct using a basedir, base filename and header extension
        fileBaseDir = basePath;
        baseFileName = headerFileName;
        this.sparseDataSet=new SparseDataSet(basePath,headerFileName,headerExtension);
        createDataFile();
        isOpen = true;
    }

    /**
     * With no first data file on disk, a record 0 of NoValueAvailable gives the data set a
     * starting value.
     */
    private void createDataFile() {
        File f = new File(fileBaseDir + File.separator + baseFileName+"_"+"000000000");
        if (!f.exists()) {
            // if datafile does not exist then  populate with nodata
            this.sparseDataSet.addRecord(0,  ChannelInfoRecord.NoValueAvailable);

        }
        
    }

    public ChannelInfoRecord getChannelInfoRecord() {
        return sparseDataSet.getChannelInfoRecord();
    }

    @Override
    public synchronized void closeRW() {
        // The modified flag is cleared before saving, and an unmodified set is never saved.
        if (this.sparseDataSet.isModified()) {
            this.sparseDataSet.setModified(false);
            this.sparseDataSet.save();
        }
        this.sparseDataSet.close();
    }

    @Override
    public void closeRO() {
        // A read-only close also writes any pending changes.
        closeRW();
    }

    @Override
    public String fileName() {
        // The number is zero-padded to nine digits, so file 5 gives "base_000000005".
        String fileNumberStr = String.format("%09d", this.fileNumber);
        return baseFileName + "_" + fileNumberStr;
       
    }

    @Override
    public long position() {
        // This is a byte offset. read() divides it by 8 to get a value index.
        return this.vPosition;
    }

    @Override
    public boolean position(long pos) {
        this.vPosition=pos;
        return true;
    }

    @Override
    public int read(ByteBuffer buff) throws IOException {
        // Values are written through a double view, so the byte buffer's own position is not
        // moved. vPosition is not advanced either. The full limit is reported as read. For
        // example, position 80 reads from value index 10.
        DoubleBuffer dBuffer=buff.asDoubleBuffer();
        this.sparseDataSet.getData(this.vPosition/8, dBuffer);
        return buff.limit();
    }

    public static File[] scanHeaderFiles(File directory) {
        return IfSparseDataFileBase.scanHeaderFiles(directory);
    }

    public SparseDataSet getSparseDataSet() {
        return sparseDataSet;
    }

    public void setSparseDataSet(SparseDataSet sparseDataSet) {
        this.sparseDataSet = sparseDataSet;
    }

    public void logValue(long recNo, double value) {
        this.sparseDataSet.addRecord(recNo, value);
    }

    public synchronized void shutdown() {
        this.sparseDataSet.clear();
    }

    public void saveTo(SaveDataStruct saveDataStruct) {
        // dstBaseDir must already end with a separator, since "data001/" is appended directly.
        String outFilePath=saveDataStruct.dstBaseDir+"data001/" ; // a trailing directory is added to the destination
        this.sparseDataSet.saveTo(outFilePath, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
    }

    public static boolean isSparseDataGroup(int groudId) {
        return groudId==SparseDataInFile.SparseDataGroupId;
    }

    
}
