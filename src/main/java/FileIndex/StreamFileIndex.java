package FileIndex;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;

import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.StorageType;

import dataSource.DataStorage;
import dataSource.LoopRecordingManager;
import dataSource.SaveDataStruct;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import sparseData.SparseDataInFile;

public class StreamFileIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamFileIndex.class);

    private static final int thisVersion = 2;

    private boolean isValid = false;
    private AtomicBoolean isOpen = new AtomicBoolean(false);
    private ReentrantLock accessSemaphore = new ReentrantLock(true);

    public String directoryPath;
    public String indexFileName;

    private String fileSeparator = AppProperties.fileSeparator;

    private String fullName;
    private int fileVersion, groupId;
    public StreamHeader_V2 header;
    public InternalIndexRecord firstIndexRecord = null;
    private InternalIndexRecord lastIndexRecord = null;
    private StreamFileIndexType currentIndexType;

    private final List<SparseDataInFile> sparseDataList = new ArrayList<>();

    private final RecordingMetaData recordingMetaData = new RecordingMetaData();

    public StreamFileIndex(){}

    /**
     * Creates a directory named after the index, not a file. mkdirs returns false when the
     * directory already exists, so reusing an existing name throws here rather than reopening it.
     */
    public StreamFileIndex(String directoryPath, String indexFileName, StreamHeader_V2 header, int groupId, StreamFileIndexType startingIndexType) throws IOException {

        this.directoryPath = directoryPath;
        this.indexFileName = indexFileName;
        this.groupId = groupId;
        this.header = header;

        // Later paths are built by plain concatenation, so the trailing separator must be present
        // before fullName and the directory path are formed.
        if( ! this.directoryPath.endsWith( fileSeparator ) ){
            this.directoryPath += fileSeparator;
        }

        this.currentIndexType = startingIndexType;
        this.fullName = this.directoryPath + this.indexFileName;

        File dir = new File( this.directoryPath + this.indexFileName );
        boolean mkdirOK = dir.mkdirs();

        if( !mkdirOK ){
            throw new IOException( "Error creating directory: " + dir.getAbsolutePath() );
        }

        isOpen.set( true );
        writeHeader();
        // writeHeader only fills in the metadata fields and does not use idxFile, so setting the
        // index file path after it does not change what it records.
        recordingMetaData.idxFile = this.directoryPath + indexFileName + ".dat";
        recordingMetaData.fileName = indexFileName;
        setValid(true);
    }

    public StreamFileIndex(String indexFileName, String fullArchivePath) throws IOException {

        if( fullArchivePath.endsWith( fileSeparator ) ){
            this.directoryPath = fullArchivePath;
        } else {
            this.directoryPath = fullArchivePath + fileSeparator;
        }

        this.indexFileName = indexFileName;

        String idxExt = ".dat";

        // Adds ".dat" only when it is missing, so "rec" and "rec.dat" both resolve to the same
        // index file.
        if( !indexFileName.endsWith( idxExt ) ){
            this.fullName = this.directoryPath + this.indexFileName + idxExt;
        }else{
            this.fullName = this.directoryPath + this.indexFileName;
        }

        this.initialiseFromFullFilePath( fullName );

    }
// Constructor
    public StreamFileIndex(String fullFilePath) throws IOException {
        this.initialiseFromFullFilePath( fullFilePath );
    }

    /**
     * readHeader must run first because every later step sizes its records from the header. With
     * no channels the object is left invalid and firstIndexRecord stays null.
     */
    private void initialiseFromFullFilePath(String fullArchivePathAndFileName) throws FileNotFoundException, IOException {

        isOpen.set(true);
        recordingMetaData.setIdxFile( fullArchivePathAndFileName );
        readHeader();

        int channelCount = header.getAllDetailsList().size();
        if(channelCount == 0){
            LOGGER.error("StreamFileIndex: No channels found in header for file: "+ fullArchivePathAndFileName);
            setValid(false);
            return;
        }

        // Guards against adding the same sparse header files twice if initialisation runs again on
        // this instance.
        if( sparseDataList.isEmpty() ){ // only do if not already populated
            String recDir = new File( fullArchivePathAndFileName ).getParent();
            // Sparse data headers are looked for in a "data001" directory beside the index file.
            File sparseRecDir = new File( recDir + File.separator + "data001" );
            File [] headerFiles = SparseDataInFile.scanHeaderFiles( sparseRecDir );
            for( File f : headerFiles ) {
                sparseDataList.add( new SparseDataInFile( f ) );
            }
        }

// start to construct the map

        // Create the initial dummy first index record with the number of channels required
        firstIndexRecord = firstIndexRecord();

        // Create the initial dummy last index record with the number of channels required
        lastIndexRecord = lastIndexRecord( fullArchivePathAndFileName );

        // Needs the firstIndexRecord and lastIndexRecord fields set above. The single-file branch
        // links those objects directly, and the split branch clones them through the getters.
        InternalIndexRecord [] iirs = buildIntermediateIndexRecords( fullArchivePathAndFileName );

        // May need to correct these values if splitfiles
        firstIndexRecord = iirs[0];
        // In the split case these are clones made during the build, so they replace the
        // placeholder records set above.
        lastIndexRecord = iirs[ iirs.length - 1];

        setValid( this.validate() );

    }

// Methods
    public boolean validate(){
        boolean retVal = false;

        // Numeric channel recordings only
        if (firstIndexRecord == null && header.data.channels == 0){
            return true;
        }
        // Maybe empty file?
        // For the case where the first recorded file is still empty. It expects to find it after the initial 'build' of the index.
        // We use the filenames array as a check to see whether more files are being searched for:
        if (firstIndexRecord.getFileNameStrs().length > 0) {

            boolean ok = true;
            for ( String s : firstIndexRecord.getFileNameStrs()) {
                if (s.isEmpty()) {
                    ok = false;
                }
            }
            retVal = ok;
        }
        return retVal;
    }

    public StreamHeader_V2 getHeader() {
        return header;
    }

    public long getFirstRecordNumber() {
        return getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
    }

    public long getLastRecordNumber() {
        return getLastIndexRecord().fileIndexRecord.getLastRecNo();
    }


    public long[] getLastRecNoStamp() {
        return getLastIndexRecord().fileIndexRecord.getLastRecNoStamp();
    }


    /**
     * In order for hosting streaming code to keep track of complex multiple interleaved buffer uses
     * with potentially very long index records it is necessary to close index records and to save the updated records.
     *
     * @param iir
     */
    public void closeIndexRecord(InternalIndexRecord iir) {

        // Closing is idempotent: only the first call marks the record complete and writes it.
        if( iir.fileIndexRecord.complete ) return;

        iir.fileIndexRecord.complete = true;
        // Close the iir record before saving.
        this.writeIndexRecord( iir );
    }

    /**
     * Each call overwrites the counts and file names in the shared metadata and writes it, so the
     * last record written decides what is stored. This method takes no lock itself.
     */
    public void _writeIndexRecord(InternalIndexRecord iir){

        recordingMetaData.numberRecords = iir.fileIndexRecord.getNRecords();
        recordingMetaData.firstRecordNumber = iir.fileIndexRecord.getFirstRecNo();
        recordingMetaData.lastRecordNumber = iir.fileIndexRecord.getLastRecNo();
        String [] fileNames = iir.fileIndexRecord.getFileNameStrs();
        recordingMetaData.fileNames = Arrays.asList( fileNames );
        recordingMetaData.write();

    }

    public void writeIndexRecord(InternalIndexRecord iir) {

        // Every record type goes through the same write. The fair lock serialises writes with
        // header reads and record copies.
        accessSemaphore.lock(); // Wait for the reconfiguring thread to take control
        try{

            if(iir.fileIndexRecord.type == StreamFileIndexType.BUFFER){
                _writeIndexRecord(iir);
            }

            else if(iir.fileIndexRecord.type == StreamFileIndexType.ERROR){
                _writeIndexRecord(iir);

            }else{
                _writeIndexRecord(iir);
            }

        }finally {
            accessSemaphore.unlock();
        }
    }


    /**
     * The first record created becomes firstIndexRecord and clears the last one; every later one
     * replaces lastIndexRecord. The timestamp is the current time in milliseconds.
     */
    public InternalIndexRecord getNewIndexRecord(String[] fileNames, long firstRecNo) {

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        InternalIndexRecord iir = new InternalIndexRecord( new IndexFileRecord_V1( fileNames, timestamp.getTime(), currentIndexType, firstRecNo), getSparseDataList() );

        if( firstIndexRecord == null ){
            firstIndexRecord = iir;
            lastIndexRecord = null;
        }else{
            lastIndexRecord = iir;
        }

        return iir;
    }

    private void writeHeader(){
        recordingMetaData.indexVersion = thisVersion;
        recordingMetaData.groupId = groupId;

        int outerGroupId;
        // A groupId beyond the header's group count falls back to group 0.
        if( groupId >= header.getChannelGroupCount() ){
            outerGroupId = 0;
        }else{
            outerGroupId = groupId;
        }

        ArrayList<ChannelInfoRecord> channelDetailsList = header.getDetailsList( outerGroupId );

        if( header.isMultiRate() ){
            // -1 marks a multi-rate header. deviceAverage holds the period in nS, and integer
            // division gives uS, so 20000 nS gives 20 uS and 1500 nS gives 1 uS.
            recordingMetaData.deviceHeaderVersion = -1;
            if( header.data.samplePeriods_nS != null ){
                int dt_nS = (int) (header.data.samplePeriods_nS[ outerGroupId ] );
                recordingMetaData.deviceAverage = dt_nS;
                recordingMetaData.deviceSamplePeriod_uS = dt_nS / 1000;
            }else{
                int dt_nS =  (int) header.getSamplePeriod_nS();
                recordingMetaData.deviceAverage = dt_nS;
                recordingMetaData.deviceSamplePeriod_uS = dt_nS / 1000;
            }
            int groupIdFromChannels;
            if( channelDetailsList.isEmpty() ) groupIdFromChannels = outerGroupId;
            else groupIdFromChannels = channelDetailsList.get( 0 ).getSortedGroupId();
            recordingMetaData.deviceChannelsInfo = groupIdFromChannels;
        }else{
            recordingMetaData.deviceHeaderVersion = header.getVersion();
            recordingMetaData.deviceAverage = header.getAverage();
            recordingMetaData.deviceChannelsInfo = header.getLegacyChannels();
            recordingMetaData.deviceSamplePeriod_uS = header.getSamplePeriod_uS();
        }

        recordingMetaData.numChannelDescriptors = channelDetailsList.size();
        recordingMetaData.channelRecords = new ArrayList<>();

        for ( int i = 0; i < channelDetailsList.size(); i++ ) {
            ChannelInfoRecord cir = channelDetailsList.get(i);
            String group = cir.getGroup();
            String name = cir.name;
            String units = cir.getUnits();
            String usePrefix = Boolean.toString(cir.isUsePrefixStr());
            String maxValue = Long.toString(cir.getMaxTValue());
            String dataType = cir.getChannelDataType().dataTypeString();

            // What is the storage type?
            // Legacy is always dense...
            String storageType;
            // The storage version is compared for exact equality: 2.1 makes every channel sparse,
            // 2.2 makes only digital channels sparse, and any other value makes every channel
            // dense. Loop recording writes every channel dense, as IndexedFileSet.createDataFilesRW does.
            double dsVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
            if(LoopRecordingManager.getInstance().isEnabled()){
                storageType = StorageType.DENSE.getType();

            }else if(dsVersion == 2.1){
                // All data is sparse within v2.1 storage
                storageType = StorageType.SPARSE.getType();

            }else if(dsVersion == 2.2){
                // All numeric data is dense, all digital data is sparse in v2.2 storage
                if(cir.isDigital()){
                    storageType = StorageType.SPARSE.getType();

                }else{
                    storageType = StorageType.DENSE.getType();
                }

            }else{
                // Any unrecognised data type should be dense data
                storageType = StorageType.DENSE.getType();
            }

            ChannelRecord channelRecord = new ChannelRecord(i, group, name, units, usePrefix, maxValue, dataType, storageType);
            recordingMetaData.channelRecords.add(channelRecord);
        }

        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        long timeStamp_mS = timeStamp.getTime();
        boolean complete = true;
        StreamFileIndexType type = StreamFileIndexType.BUFFER;
        byte recordType = 0;

        // type is fixed to BUFFER just above, so recordType is always written as 1 and complete as
        // true.
        switch (type) {
            case ERROR -> recordType = 0;
            case BUFFER -> recordType = 1;
            case MAINDATA -> recordType = 2;
            case SECONDARYDATA -> recordType = 3;
            case DATAERROR -> recordType = -1;
            default -> {
            }
        }

        recordingMetaData.timeStamp_mS = timeStamp_mS;
        recordingMetaData.timeStamp = timeStamp;
        recordingMetaData.complete = complete;
        recordingMetaData.recordType = recordType;
    }


    private void readHeader() {

        accessSemaphore.lock(); // Wait for the reconfiguring thread to take control
        try {
            recordingMetaData.read();
            fileVersion = this.recordingMetaData.indexVersion;
            groupId = this.recordingMetaData.groupId;

            // legacy v1 always uses group zero
            if(fileVersion==1){
                header = new StreamHeader_V2( this.recordingMetaData, 0 );
            }

            if(fileVersion==2){
                header = new StreamHeader_V2( this.recordingMetaData, groupId );
            }

        } finally {
            accessSemaphore.unlock();
        }
    }


    /**
     * Only clears the open flag; no file handles are released here.
     */
    public void close() throws IOException {
        accessSemaphore.lock(); // Wait for the reconfiguring thread to take control
        try {
            isOpen.set( false );
        } finally {
            accessSemaphore.unlock();
        }
    }

    /**
     * in Java must return only a copy.
     *
     * @return
     */
    public InternalIndexRecord getFirstIndexRecord() {

        accessSemaphore.lock(); // Wait for the reconfiguring thread to take control
        InternalIndexRecord retVal;

        try {
            // Callers get a clone, so edits to the returned record never reach the stored chain.
            retVal = firstIndexRecord.clone();
        } finally {
            accessSemaphore.unlock();
        }

        // With loop recording on, the copy's first record number is moved to the dataset start (in this group's records). -1
        // means no start is known and leaves it unchanged.
        if(LoopRecordingManager.getInstance().isEnabled()){
            long datasetStartRecordNumber = LoopRecordingManager.getInstance().datasetStartRecordNumber();
            if(datasetStartRecordNumber != -1L){
                // the start is in group 0's records; a slower group's records are longer
                long groupPeriod_nS = header.getDetailsList(groupId).get(0).getSampleTime_nS();
                retVal.fileIndexRecord.setFirstRecNo(datasetStartRecordNumber * header.getSamplePeriod_nS() / groupPeriod_nS);
            }
        }

        return retVal;
    }

    /**
     * in Java must return only a copy.
     *
     * @return
     */
    public InternalIndexRecord getLastIndexRecord() {
        InternalIndexRecord retVal;
        // With no separate last record, the first record stands in, including the loop-recording
        // adjustment.
        if ( lastIndexRecord == null ) retVal = this.getFirstIndexRecord();
        else {
            accessSemaphore.lock(); // Wait for the reconfiguring thread to take control
            try {
                retVal = lastIndexRecord.clone();
            } finally {
                accessSemaphore.unlock();
            }
        }
        return retVal;
    }

    public Long getNoRecords() {
        // This is the difference of record numbers, not an inclusive count: records 0 to 99 give
        // 99.
        return getLastIndexRecord().fileIndexRecord.getLastRecNo() - getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
    }

    public int getGroupId() {
        return groupId;
    }

    public StreamFileIndexType getCurrentIndexType() {
        return currentIndexType;
    }

    /**
     *
     * Only makes sense for v2 file versions if a reconfigure happened
     *
     * @param sdif
     */
    public void addSparseDataFile(SparseDataInFile sdif) {
        getSparseDataList().add(sdif);
    }


//##############################
   // Return the next logical index file record in time.
    private InternalIndexRecord getNextIndexRecord(InternalIndexRecord indexRecord) {
        return indexRecord.nextFileIndexRecord;
    }

    // Return the previous logical index file record in time.
    private InternalIndexRecord getPrevIndexRecord(InternalIndexRecord indexRecord) {
        return indexRecord.prevFileIndexRecord;
    }

    /**
     * startRec == -1 anchors the window to the end of the data, and endRec == -1 means "no
     * explicit end". pixelStripLength must be non-zero because the end-anchored branch divides by
     * it.
     */
    public IndexListRangeRecord getIndexListForRange( int pixelStripLength, long startRec, long endRec, long len ) {

// The Ranged list of index records (actually streaming file indexes) to allow pixels that are offset from the start of the data to be rendered correctly
        IndexListRangeRecord retVal = new IndexListRangeRecord();
        retVal.setLen( len );

        // A zero-length request returns an empty list with only len set.
        if( len == 0 ) return retVal;

        // In java a new record object is returned as a copy. Loop recording this must always be a new record object.
        InternalIndexRecord getIndexFirst_IIR = this.getFirstIndexRecord();

        // To prevent inversion of the finish and found numbers
        InternalIndexRecord getIndexLast_IIR = this.getLastIndexRecord(); // In java this is a copy.

        if( startRec != -1 ) {

            if ( startRec < getIndexFirst_IIR.fileIndexRecord.getFirstRecNo() ) retVal.setFindEarliest(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo());
            else retVal.setFindEarliest(startRec);

            // With no end given, the window spans len records from the start: earliest 100 and len
            // 50 give latest 149.
            if ( endRec == -1 ) retVal.setFindLatest( retVal.getFindEarliest() + len - 1 );
            else retVal.setFindLatest( endRec );

            // A negative latest means the sum overflowed, so the window is pinned to the top of
            // the long range instead.
            if( retVal.getFindLatest() < 0 ){
                retVal.setFindLatest(Long.MAX_VALUE);
                retVal.setFindEarliest( retVal.getFindLatest() - len );
            }

            InternalIndexRecord lastIndex = this.getLastIndexRecord();

            // Readjust...
            if (lastIndex.fileIndexRecord.getLastRecNo() < retVal.getFindLatest()) {
                // Clamps latest to the last record number actually held.
                long diff = retVal.getFindLatest() - lastIndex.fileIndexRecord.getLastRecNo();
                retVal.setFindLatest( retVal.getFindLatest() - diff );
            }

            InternalIndexRecord getIndexList_IIR = getIndexFirst_IIR;

            // Skip forward to the first record that reaches the earliest requested record
            while (getIndexList_IIR != null && getIndexList_IIR.fileIndexRecord.getLastRecNo() < retVal.getFindEarliest()) {
                // In Java we have to get the next object to inspect ... note could be optimised...
                // It is also possible that the last index was not completed and is zero.
                getIndexList_IIR = this.getNextIndexRecord(getIndexList_IIR);

            }

            // Records with zero records are excluded, since the newest record may have been
            // created but not yet filled.
            while ( getIndexList_IIR != null && getIndexList_IIR.fileIndexRecord.getFirstRecNo() <= retVal.getFindLatest() && getIndexList_IIR.fileIndexRecord.getNRecords() > 0) {

                retVal.add( getIndexList_IIR );

                // We must break out of the loop or we may infinitely loop at the end. or may get an index record with nRecords = zero
                // on initial startup where the IIR list has not finished being built.
                if (getIndexList_IIR.fileIndexRecord.getFirstRecNo() == lastIndex.fileIndexRecord.getFirstRecNo()) break;

                // In Java we have to get the next object to inspect ... note could be optimised...
                // It is also possible that the last index was not completed and is zero.
                getIndexList_IIR = this.getNextIndexRecord(getIndexList_IIR);

            }

        } else {

            // If no time then just scan from last index record backwards
            InternalIndexRecord getIndexList_IIR;

            if ( endRec == -1 ) {

                // We set finish time to be the latest time...
                retVal.setFindLatest( getIndexLast_IIR.fileIndexRecord.getLastRecNo() );
                getIndexList_IIR = getIndexLast_IIR;

            } else {

                retVal.setFindLatest( endRec );
                getIndexList_IIR = getIndexLast_IIR;
                // Find the latest index record that is on or before the finish time.
                // During streaming the index may have been written out but the new one has not been created.
                // Therefore we loop down until it finds a buffer but not one with zero records.
                while ( getIndexList_IIR != null && getIndexList_IIR.fileIndexRecord.getFirstRecNo() >= retVal.getFindLatest() && getIndexList_IIR.fileIndexRecord.getNRecords() > 0) {

                    getIndexList_IIR = this.getPrevIndexRecord(getIndexList_IIR);
                }
            }

            // set the earliest findable record...
            retVal.setFindEarliest( retVal.getFindLatest() - len + 1 );
            // Round down to a multiple of pixelStripLength
            retVal.setFindEarliest((retVal.getFindEarliest() / pixelStripLength) * pixelStripLength );
            if( retVal.getFindEarliest() < 0 ) retVal.setFindEarliest( 0 );
            // Work down the chain adding in the records we need...
            while ( getIndexList_IIR != null && getIndexList_IIR.fileIndexRecord.getLastRecNo() >= retVal.getFindEarliest() && getIndexList_IIR.fileIndexRecord.getNRecords() > 0) {

                // Walking backwards with addFirst keeps the list in ascending record order.
                retVal.addFirst( getIndexList_IIR );

                // In Java we have to get the next object to inspect ... this could be optimised.
                getIndexList_IIR = this.getPrevIndexRecord( getIndexList_IIR );
            }
        }
        //In case it has been tampered with
        retVal.setLen( len );

        // We need the start and finish records in case we are loop recording - a special case that is best handled fully by the utilised class.
        retVal.setDatasetStartRecNo( getIndexFirst_IIR.fileIndexRecord.getFirstRecNo() );
        // The final record number is exclusive (last + 1), while the previous final number is the
        // inclusive last record.
        retVal.setDatasetFinalRecNo( getIndexLast_IIR.fileIndexRecord.getLastRecNo() + 1);
        retVal.setDatasetPrevFinalRecNo( getIndexLast_IIR.fileIndexRecord.getLastRecNo() );
        return retVal;
    }


    // Index copy function. It uses the index structure itself to write a new index constrained to the selected range.
    public boolean constrainedCopy(SaveDataStruct saveDataStruct ) {

        String path = saveDataStruct.selectedDirectory.getPath();
        if (!path.endsWith(fileSeparator)) path += fileSeparator;

        String destIdxFillName = path + indexFileName + ".dat";

        saveDataStruct.currentDestFileName.set(destIdxFillName);

        // The copied records are written to the destination index, never over this recording's own.
        String srcIdxFile = recordingMetaData.idxFile;
        recordingMetaData.idxFile = destIdxFillName;

        // Reloads the metadata from the header, which resets the fields before the copied records
        // are written over them.
        writeHeader();

        // Tactic: first check array for any values at all ... optimisation...
        IndexListRangeRecord rangeList = saveDataStruct.rangeList;

        if (rangeList.size() > 0) {

            // Rebuild first index record based on old one but with rangelist data:
            InternalIndexRecord newFirstiir = rangeList.get(0).clone(); // Get copy of first listed

            newFirstiir.fileIndexRecord.setFirstRecNo( rangeList.getFindEarliest() ); // update start time
            // Is the range list all in one index file or more?
            if (rangeList.size() == 1) {
                // Simple adjust and write it out:
                // Reset size parameter...
                // Fool proof adjust last record no:
                newFirstiir.fileIndexRecord.setLastRecNo( rangeList.getFindLatest() );
                // The found span is inclusive, so a span of 99 covers 100 records.
                newFirstiir.fileIndexRecord.setNRecords( (int) (rangeList.getFoundSpan() + 1) );//Do not forget the plus 1!
                _writeIndexRecord(newFirstiir);

            } else {

                // Must work both ends of the range list to adjust the edges -  for both the first and last records
                InternalIndexRecord newLastiir = rangeList.get(rangeList.size() - 1).clone(); // Get copy of last listed

                // Fool proof adjust:
                newLastiir.fileIndexRecord.setLastRecNo( rangeList.getFindLatest() );
                // Fool proof adjust the number of records remaining
                long tmp = rangeList.get(0).fileIndexRecord.getNRecords() - (rangeList.getFindEarliest() - rangeList.get(0).fileIndexRecord.getFirstRecNo());
                // Drops the records before the requested start: 1000 records starting at 0 with
                // earliest 250 leave 750.
                newFirstiir.fileIndexRecord.setNRecords( (int) tmp);

                tmp = rangeList.get(rangeList.size() - 1).fileIndexRecord.getNRecords() - (rangeList.get(rangeList.size() - 1).fileIndexRecord.getLastRecNo() - rangeList.getFindLatest());
                // Drops the records after the requested end: 1000 records ending at 1999 with
                // latest 1499 leave 500.
                newLastiir.fileIndexRecord.setNRecords( (int) tmp );
                _writeIndexRecord(newFirstiir);
                for (int i = 1; i < rangeList.size() - 1; i++) {
                    _writeIndexRecord(rangeList.get(i));
                }
                _writeIndexRecord(newLastiir);
            }
        }

        recordingMetaData.idxFile = srcIdxFile;

        //Copy recordingMetaData to the destination directory
        RecordingMetaData dstRecordingMetaData = new RecordingMetaData( this.recordingMetaData);
        dstRecordingMetaData.setIdxFile( destIdxFillName );
        return dstRecordingMetaData.write();
    }


    public boolean isValid(){
        return this.isValid;
    }

    void setValid(boolean isValid){
        this.isValid = isValid;
    }
    public void initForCopy() {
    }

    public void closeForCopy() {
    }

    public boolean  isOpen(){
        return isOpen.get();
    }
    //#####################################################################

    public ArrayList<StreamDataGroup_V2> getDataGroups() {
        return header.getDataGroups();
    }

    public int getNumDataElements(int groupId) {
        return header.data.getDetailsList( groupId ).size();
    }

    public int getNumDataElements() {
        // Counts the first group's channels plus one element per sparse data file.
        return header.getDataGroups().getFirst().detailsList.size() + getSparseDataList().size();
    }

    public List<SparseDataInFile> getSparseDataList() {
        return sparseDataList;
    }


    private InternalIndexRecord firstIndexRecord() {

        int size;
        // Uses every channel when groupId is beyond the header's group count, matching the
        // fallback in writeHeader.
        if( groupId >= header.getChannelGroupCount() ){
            size = header.getDetailsList().size();
        }else{
            size = header.getDetailsList( groupId ).size();
        }
        IndexFileRecord_V1 ir = new IndexFileRecord_V1( recordingMetaData, size );
        return new InternalIndexRecord( ir, sparseDataList );

    }

    private InternalIndexRecord lastIndexRecord(String indexFilePath) {

        InternalIndexRecord iir;

        File indexFile = new File( indexFilePath );
        File recDir = new File( indexFile.getParent() );

        // A single data file gets a copy of the placeholder first record. Split files take their
        // range from the last split file's start and end.
        boolean isSingleDataFile = recordingMetaData.isSingleDataFile( recDir );
        if( isSingleDataFile ){
            InternalIndexRecord iir0 = firstIndexRecord();
            iir = iir0.clone();// build a dummy last index record
        }else{
            List<Range> splitFileStartEndRecordNumbers = recordingMetaData.splitFileStartEndRecordNumbers( recDir );
            Range finalStartEndRecNumbers = splitFileStartEndRecordNumbers.getLast();
            long startRecNumber = finalStartEndRecNumbers.getStart();
            long endRecNumber = finalStartEndRecNumbers.getEnd();
            long numberRecords = finalStartEndRecNumbers.numberElements();
            InternalIndexRecord iir0 = firstIndexRecord();
            iir = iir0.clone();
            iir.fileIndexRecord.setFirstRecNo( startRecNumber );
            iir.fileIndexRecord.setLastRecNo( endRecNumber );
            iir.fileIndexRecord.setNRecords( (int) numberRecords );
        }

        return iir;
    }

    private InternalIndexRecord[] buildIntermediateIndexRecords(String indexFilePath) {

        InternalIndexRecord[] iirs;

        File indexFile = new File( indexFilePath );
        File recDir = new File( indexFile.getParent() );

        boolean isSingleDataFile = recordingMetaData.isSingleDataFile( recDir );

        if( isSingleDataFile ){
            // build all ...
            iirs = new InternalIndexRecord[2];
            // In a single file both ends link to themselves. getIndexListForRange relies on its
            // end-of-chain break for this reason.
            firstIndexRecord.prevFileIndexRecord = firstIndexRecord;
            lastIndexRecord.nextFileIndexRecord = lastIndexRecord;
            iirs[0] = firstIndexRecord;
            iirs[1] = lastIndexRecord;

        }else{

            List<Range> splitFileStartEndRecordNumbers = recordingMetaData.splitFileStartEndRecordNumbers( recDir );
            int numberSplitFiles = splitFileStartEndRecordNumbers.size();
            iirs = new InternalIndexRecord[numberSplitFiles];

            // set first and last ...
            iirs[0] = getFirstIndexRecord();
            iirs[0].indexRecordIndex = 0;
            iirs[numberSplitFiles-1] = getLastIndexRecord();
            iirs[numberSplitFiles-1].indexRecordIndex = numberSplitFiles-1;

            // build intermediate index records only if more than two...
            for (int i = 1; i<numberSplitFiles-1; i++){

                Range startEndRecNumbers = splitFileStartEndRecordNumbers.get( i );
                long startRecNumber = startEndRecNumbers.getStart();
                long endRecNumber = startEndRecNumbers.getEnd();
                long numberRecords = startEndRecNumbers.numberElements();

                List<String> fileNamesList = recordingMetaData.fileNames;
                String [] fileNamesArray = new String [fileNamesList.size()];
                fileNamesList.toArray(fileNamesArray);

                // Each intermediate record gets the full file-name list from the metadata.
                // getNewIndexRecord also moves lastIndexRecord as a side effect, and the caller
                // overwrites that afterwards.
                InternalIndexRecord iir = getNewIndexRecord( fileNamesArray, startRecNumber );
                iir.fileIndexRecord.setFirstRecNo( startRecNumber );
                iir.fileIndexRecord.setLastRecNo( endRecNumber );
                iir.fileIndexRecord.setNRecords( (int) numberRecords );

                iir.indexRecordIndex = i;
                iirs[i] = iir;
            }

            // set up the back / forward links ...
            for (int i = 0; i<numberSplitFiles; i++){
                InternalIndexRecord iir_i = iirs[i];
                if (i == 0){
                    iir_i.prevFileIndexRecord = null;
                    iir_i.nextFileIndexRecord = iirs[1];
                    iirs[1].prevFileIndexRecord = iir_i;
                } else if (i == numberSplitFiles-1){
                    iirs[numberSplitFiles -2].nextFileIndexRecord = iir_i;
                    iir_i.prevFileIndexRecord = iirs[numberSplitFiles -2];
                    iir_i.nextFileIndexRecord = null;
                }else{
                    iir_i.prevFileIndexRecord = iirs[i-1];
                    iir_i.nextFileIndexRecord = iirs[i+1];
                }
            }
        }

        return iirs;
    }

}
