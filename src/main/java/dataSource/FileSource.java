/*
 * Reads and writes one device's recorded stream on disk through a StreamFileSet, and turns chart
 * and statistics read requests into buffers. Each constructor binds the source to a file set: a
 * new recording, an existing archive, or a view that shares another FileSource's index. readData
 * splits a ReadRequestBlock into sample-rate groups and rescales the request for each slower
 * group. It then sends each group to the ReadGroupData cache, a direct file read, or a statistics
 * path, and puts the grouped result on the request's return queue. The class also saves record
 * ranges to another directory, deletes the recording, and creates and logs sparse data channels.
 * Reads share the executor, pprPersistant, clDataStreamView and inList fields, and each read
 * replaces inList.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;
import FileIO.IndexedFileSet;
import FileIO.StreamFile;
import FileIO.StreamFileSet;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.userMessages.UserMessageDialog;

import com.quarch.qc.utils.Utilities;

import dataSource.concertina.TimelineConcertina;

import deviceUIControllerInterface.DeviceInfoBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import utils.DebugUtil;
import utils.FileNameUtils;
import utils.stats.CacheStats;
import utils.stats.StatsProperties;

/**
 * A Source whose data lives in stream files. Writes go straight to fileSet. Reads resolve record
 * ranges through the per-group StreamFileIndex objects and always hand back a buffer list, using a
 * no-data buffer when nothing could be read.
 */
public class FileSource extends Source{

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSource.class);
    /**
     * Device name with its first "::" replaced by "_". deviceAsFileName cuts the directory name
     * from this form.
     */
    public String device;
    final String fileSeparator = AppProperties.fileSeparator;
    /**
     * Stays false when the first constructor is used; the other two constructors set it from their
     * isLiveConnection argument. It is passed to every StreamFileSet opened for a read, and a
     * large read may use the concertina path only when it is true.
     */
    private boolean isLive = false;
    /**
     * Base directory of the recording. The first constructor leaves it null when isArchive is
     * true, so deleteAll then deletes nothing and createSparseDataFileSource falls back to
     * streamFileIndex.directoryPath.
     */
    public String fullArchivePath;
    public final StreamFileSet fileSet;
    /**
     * Only the second and third constructors set this. While it is null, getFirstRecordNumber
     * falls back to the file set's own index, and the other accessors that call
     * getStreamFileIndex() fail.
     */
    private StreamFileIndex streamFileIndex = null;
    /**
     * Used only by readGroupData when a large read runs with doConcertina true.
     */
    private final TimelineConcertina timelineConcertina = new TimelineConcertina();

    /**
     * Cache-backed reader that readData uses for timeline and chart cache hits. Each constructor
     * builds it last, after fileSet is assigned, because it is given this.
     */
    private final ReadGroupData readGroupData;


    /**
     * Opens an existing archive directory when isArchive is true. Otherwise it creates pathName
     * and starts a new buffered recording in it, named after recordingName when one is given. Only
     * the new-recording branch stores streamHeader, calls initFromHeader and sets fullArchivePath.
     */
    public FileSource(DeviceChannels deviceChannels,
                       boolean isArchive,
                       StreamHeader_V2 streamHeader,
                       String pathName,
                       String recordingName,
                       String device,
                       DeviceInfoBase deviceInfoBase,
                       Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {

        super(deviceChannels);
        // re-label the first "::" separator in the device name as "_"
        this.device = device.replaceFirst("::", "_"); // TODO: do we need this here? or later?

        // For example, device "ab::cd" is stored as "ab_cd", and the text after its first "_"
        // gives the directory "cd" once sanitized.
        String directoryPath = deviceAsFileName();  // directory name derived from the device name

        // The archive branch only opens the directory. streamHeader, fullArchivePath and
        // initFromHeader are left untouched here.
        if(isArchive) {
            fileSet = new StreamFileSet(directoryPath);
        } else{
            // The parent directory must exist before StreamFileSet creates the recording under it.
            prepareFileSystem(pathName + fileSeparator);
            // An empty recordingName selects the overload that takes no recording name. Both
            // overloads start at 0 with a BUFFER index type and report each created file through
            // fileCreatedIncrementConsumer.
            if(recordingName.isEmpty()) {
                fileSet = new StreamFileSet( true, pathName, directoryPath, deviceInfoBase, streamHeader, 0 , StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);
            } else {
                fileSet = new StreamFileSet( true, pathName, recordingName, directoryPath, deviceInfoBase,streamHeader, 0, StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer );
            }
            fullArchivePath = fileSet.fullBaseDir;
            this.streamHeader = streamHeader;
            // Runs after streamHeader is assigned, so the superclass initialises from the header
            // of this new recording.
            initFromHeader();
        }
        readGroupData = new ReadGroupData(this);
    }

    public boolean isLive(){ return isLive; }
    /**
     * Drops everything up to and including the first "_" and sanitizes the rest with "_" as the
     * replacement. A name with no "_" is only sanitized.
     */
    private String deviceAsFileName() {

        String rawFileName = device;
        int pos = device.indexOf("_");
        if(pos > -1){
            rawFileName = device.substring(pos+1);
        }
        return FileNameUtils.sanitize(rawFileName, "_");
    }

    /**
     * The lambda reads fileSet when the event fires, so it always targets this instance's file
     * set, which is assigned after the handler is registered.
     */
    private IFChannelAddedEvent channelAddedEvent(){
        return (sdif) -> fileSet.addToInfiles(sdif);
    }


    /**
     * Builds a second view over baseFileSource's recording. It shares the base's StreamFileIndex
     * object, and a new StreamFileSet is built from the base's file set with this view's live
     * flag.
     */
    public FileSource(DeviceChannels deviceChannels, FileSource baseFileSource, boolean isLiveConnection) {
        super(deviceChannels);
        isLive = isLiveConnection;

        // when a sparse data file is created, it is immediately added to the infiles on the file set linked to the device
        // so now, we must arrange to do something similar. this means, whenever a device is turned into a file source, we will create a file set
        // and we need to register that file set to be updated with sparse infiles created
        baseFileSource.channelAddedEventHandlerList.add(channelAddedEvent());

        // Same index instance as the base, so records the base writes are visible here without
        // reloading.
        setStreamFileIndex( baseFileSource.fileSet.getStreamFileIndex() );

        fileSet = new StreamFileSet(isLive, baseFileSource.fileSet);
        fullArchivePath = fileSet.fullBaseDir;
        readGroupData = new ReadGroupData(this);
    }

    /**
     * Opens a recording by path. Its own handler list is registered, so sparse files created
     * through this source are added to its file set, and the header comes from the loaded index.
     */
    public FileSource(String fullArchivePath, DeviceChannels deviceChannels, boolean isLiveConnection) throws IOException {
        super(deviceChannels);
        isLive = isLiveConnection;
        channelAddedEventHandlerList.add(channelAddedEvent());

        fileSet = new StreamFileSet(fullArchivePath);
        this.fullArchivePath = fileSet.fullBaseDir;
        setStreamFileIndex(fileSet.getStreamFileIndex());
        streamHeader = getStreamFileIndex().header;
        readGroupData = new ReadGroupData(this);
    }

    /**
     * mkdirs also creates missing parents. Its result is ignored, so a directory that already
     * exists is not an error.
     */
    private void prepareFileSystem(String topDirPath) {
        File dir = new File(topDirPath);
        dir.mkdirs();
    }

    public void flush() {
        fileSet.flush();
    }

    /**
     * shutdownNow interrupts reads still running in readDataFiles. Any later read that tries to
     * submit work to the executor is rejected, and readGroupData's outer catch turns that into a
     * no-data result.
     */
    @Override
    public void shutdown() {
        executor.shutdownNow();
        fileSet.shutdown();
    }

    public int  getChannelCount(){
        return fileSet.getChannelCount();
    }

    /**
     * Counts records in streamFileIndex, which is the shared index for a view source, not the
     * per-group indexes that reads use.
     */
    public long getRecordCount(){
        return getStreamFileIndex().getNoRecords();
    }

    // should replace with getRecordCount() * numChannels * ElementSize
    public long getSourceSize() {
        long retVal = 0;
        int groupId = streamFileIndex.getGroupId();
        int channelCount = getChannelCount();
        for(int i=0; i<channelCount; i++){
            int elementSize = fileSet.getDataByteLength(i, groupId);
            retVal += elementSize * getRecordCount();
        }
        return retVal;
    }

    /**
     * Falls back to the file set's index when no index was set, which is the case after the first
     * constructor.
     */
    public long getFirstRecordNumber() {
        if(getStreamFileIndex() != null) {
            return getStreamFileIndex().getFirstRecordNumber();
        }else{
            return fileSet.getStreamFileIndex().getFirstRecordNumber();
        }
    }

    public long getLastRecordNumber(){
        return getStreamFileIndex().getLastRecordNumber();
    }
    public long[] getLastRecNoStamp(){
        return getStreamFileIndex().getLastRecNoStamp();
    }


    /**
     * Both writeDataList overloads return whatever count the file set reports for the write.
     */
    public long writeDataList(SourceDataBufferList dataList) {
        return fileSet.writeDataList(dataList);
    }

    public String getFullArchivePath() {
        return fullArchivePath;
    }

    public long writeDataList(SourceDataGroupList dataBufferGroupList) {
        return fileSet.writeDataList( dataBufferGroupList );
    }

    /**
     * Zoom level above which a read is reduced to pixel stripes rather than copied. It is also the
     * number of values each stripe writes into an output buffer, as the steps of 4 in
     * largeStreamedRead and parallelBufferBuild show.
     */
    protected final int magicZoomLevel = 4;

    /**
     * The channels and stats lists are parallel: index i of one always matches index i of the
     * other, because add is the only method that appends to them.
     */
    public static class ChannelGroupData{

 /// TODO: consider converting this to private -- and having no access methods for channels array?

        public final ArrayList<ChannelInfoRecord> channels;
        public final ArrayList <BufferDataStats> stats;
        public ChannelGroupData(){
            channels = new ArrayList<>();
            stats = new ArrayList<>();
        }
        protected void add(ChannelInfoRecord cir, BufferDataStats bufferDataStats){
            channels.add(cir);
            stats.add(bufferDataStats);
        }
        public boolean isGroupChannel(String group, String channel){
            int index = channelsListIndex(group, channel);
            return index != -1;
        }
        /**
         * Finds the first channel whose group and name match, ignoring case, by a linear scan.
         * Returns -1 when nothing matches.
         */
        public int channelsListIndex (String group, String channel){
            for(int i=0; i<channels.size(); i++){
                ChannelInfoRecord cir = channels.get(i);
                if(cir.getGroup().equalsIgnoreCase(group) && cir.name.equalsIgnoreCase(channel)){
                    return i;
                }
            }
            return -1;
        }
        /**
         * An unmatched pair gives index -1, and ArrayList.get then throws
         * IndexOutOfBoundsException. Check isGroupChannel first, as readGroupData_stats_bins does.
         */
        public ChannelInfoRecord channel (String group, String channel){
            int index = channelsListIndex(group, channel);
            return channels.get(index);
        }
        /**
         * Same lookup and same failure on an unknown pair as channel().
         */
        public BufferDataStats stats (String group, String channel){
            int index = channelsListIndex(group, channel);
            return stats.get(index);
        }

    }

    // this will organise multigroup read requests into groups, and remember
    // which is the quickest group for return to calling function

    private static class ChannelGroupList {
        /**
         * One ChannelGroupData per sorted group id, indexed by that id, so groups with no
         * requested channels appear as empty entries.
         */
        final ArrayList<ChannelGroupData> dataList;
        /**
         * Sample time in nanoseconds for each group, taken from the group's first channel. Entries
         * for empty groups stay 0.
         */
        final long[] sampleTimes;
        // this might actually be slower than the group being displayed, but it is the fastest being
        // collected, which must be the one to process for concertina
        final long fastestSampleTime_nS;
        /**
         * Group id whose rates are the base for all the RRB transforms. It is 0 when every group
         * is empty.
         */
        final int fastestSampleTimeGroupId;
        int countSparseDataChannels = 0;


        /**
         * Requires bufferDataStats to line up with requestedChannels by index. A channel with no
         * matching stats entry is logged and left out of its group. Channels in group 9999 are
         * counted and filed under group 0, as the comments below describe.
         */
        protected ChannelGroupList(ArrayList<ChannelInfoRecord> requestedChannels, BufferDataStats[] bufferDataStats){
            dataList = new ArrayList<>();
            // get all the stats we need
            for(int i=0; i<requestedChannels.size(); i++) {
                ChannelInfoRecord cir = requestedChannels.get(i);
                // if belongs to the pseudo group for sparse channels may need to update existing group 0 if its got any channels
                int thisGroupId = cir.getSortedGroupId();
                if(thisGroupId == 9999){
                    thisGroupId = 0;
                    countSparseDataChannels++;
                }
                // Grows the list until the id is a valid index. For example, if the first channel
                // belongs to group 2, three entries are added and groups 0 and 1 stay empty.
                while(thisGroupId >= dataList.size()){
                    dataList.add(new ChannelGroupData());
                }
                try {
                    BufferDataStats bds = bufferDataStats[i];
                    dataList.get(thisGroupId).add(cir, bds);
                }catch(ArrayIndexOutOfBoundsException e) {
                    LOGGER.error("ArrayIndexOutOfBoundsException in ChannelGroupList constructor", e);
                }
            }

            sampleTimes = new long[getNumberOfGroups()];
            long fastSampleTime = Long.MAX_VALUE;
            int fastGroupId = 0;
            //noinspection ForLoopReplaceableByForEach
            for (int i=0; i<dataList.size(); i++) {
                ChannelGroupData group = dataList.get(i);
                // Empty groups are skipped, so they never become the fastest group and keep a
                // sample time of 0.
                if(group.channels.isEmpty()){
                    continue;
                }
                ChannelInfoRecord cir0 = group.channels.getFirst();
                int groupId = cir0.getSortedGroupId();
                long sampleTime = cir0.getSampleTime_nS();
                // if belongs to the pseudo group for sparse channels may need to update existing group 0 if its got any channels
                if(groupId == 9999){
                    groupId = 0;
                }
                sampleTimes[groupId] = sampleTime;
                // Strict comparison, so when two groups share the fastest rate the lower group id
                // wins.
                if(sampleTime < fastSampleTime){
                    fastSampleTime = sampleTime;
                    fastGroupId = groupId;
                }
            }
            fastestSampleTime_nS = fastSampleTime;
            fastestSampleTimeGroupId = fastGroupId;
        }

        protected int getNumberOfGroups(){
            return dataList.size();
        }

// scale a RRB to match a sample rate that is lower than fastest, assuming RRB as defined for fastest
        private static class RRBTransformData{

            /**
             * Start and end record numbers, output length and zoom for one group. -1 in start, end
             * or zoom means "not set" and is carried through unchanged.
             */
            private final long startRecNo;
            private final long endRecNo;
            private final int len;
            private final double zoom;

            // base transform, taken directly from the request
            protected RRBTransformData (long start, long end, int len, double zoom){
                this.startRecNo = start;
                this.endRecNo = end;
                this.len= len;
                this.zoom = zoom;
            }

            // used to create lower res representations of base data, plain maths is sufficient
            protected RRBTransformData (RRBTransformData base, double factor){
                if(base.startRecNo == -1){
                    startRecNo = -1;
                }else {
                    startRecNo = (long) Math.floor(base.startRecNo / factor);
                }
                if(base.endRecNo == -1){
                    endRecNo = -1;
                }else {
                    endRecNo = (long) Math.ceil(base.endRecNo / factor);
                }
                len = base.len;
                if(base.zoom == -1){
                    zoom = -1;
                }else {
                    // calc zoom from the (possibly rounded) start/end values
                    // if end or start not set, derive it from the base zoom instead
                    if(startRecNo != -1 && endRecNo != -1) {
                        long recordSpan = endRecNo - startRecNo;
                        zoom = (double) recordSpan / len;
                    }else{
                        zoom = base.zoom / factor;
                    }
                }
            }

            /**
             * Writes calculatedEnd as well as reqEndRecordNumber, so both carry this group's
             * scaled end after the call.
             */
            protected void modifyRRB(ReadRequestBlock rrb){
                rrb.reqStartRecordNumber = startRecNo;
                rrb.reqEndRecordNumber = endRecNo;
                rrb.calculatedEnd = endRecNo;
                rrb.requestLength = len;
                rrb.zoomLevel = zoom;
            }


        }// RRBTransformData


        /**
         * One transform per group, indexed like sampleTimes. createRRBTransforms replaces it
         * whenever the base request changes.
         */
        private RRBTransformData[] transformArray;

        /**
         * The fastest group keeps the request exactly as given, and every other group gets it
         * scaled down. For example, with a fastest time of 1000 ns, a 4000 ns group uses factor 4.
         * It must run before modifyRRBToMatchGroupId or resetRRB, which index this array.
         */
        protected void createRRBTransforms(ReadRequestBlock rrb){
            transformArray = new RRBTransformData[sampleTimes.length];
            RRBTransformData baseRRBData = transformArray[fastestSampleTimeGroupId] =
                    new RRBTransformData(
                            rrb.reqStartRecordNumber,
                            rrb.reqEndRecordNumber,
                            rrb.requestLength,
                            rrb.zoomLevel
                    );
            for(int i=0; i<transformArray.length; i++) {
                if(i != fastestSampleTimeGroupId) {
                    double factor = (double) sampleTimes[i] / fastestSampleTime_nS;
                    transformArray[i] = new RRBTransformData(baseRRBData, factor);
                }
            }

        }

        // populate the request for a group that is not as fast as rrb originally defined
        protected ReadRequestBlock modifyRRBToMatchGroupId(ReadRequestBlock rrb, int groupId){
            transformArray[groupId].modifyRRB(rrb);
            return rrb;
        }

        // after jumping to a different sample rate to get data, make sure RRB is reset to the base specification
        protected void resetRRB(ReadRequestBlock rrb) {
            transformArray[fastestSampleTimeGroupId].modifyRRB(rrb);
        }





    }

    /**
     * Reads every requested group and queues one GroupedSourceDataBufferLists on rrb.returnQueue.
     * Groups are read in id order on a request that is rescaled for each group. The combined error
     * code is the last non-Ok code seen. Returns the total disk bytes read, and reports through
     * partialReadConsumer whether any direct read skipped data.
     */
    public long readData(ReadRequestBlock rrb, String viewOwner, Consumer<Boolean> partialReadConsumer) {

        // TODO: put a prioretisation flag into reequest - high for user interaction, lo for data required in background, e.g. by AutoMove

        String requester = rrb.requester;
        ArrayList<ChannelInfoRecord> requestedChannels = rrb.requestedChannels;
        LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ = rrb.returnQueue;


        // create the lists of groups data to process

        ChannelGroupList channelGroupList = new ChannelGroupList(requestedChannels, rrb.bufferDataStats);

        // Must run before the loop, because modifyRRBToMatchGroupId uses the transform array built
        // here.
        channelGroupList.createRRBTransforms(rrb);

        int noOfGroups = channelGroupList.getNumberOfGroups();



        // create a new one for every READ!
        //todo implement rencycle SDBLs!
        GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(noOfGroups);

        SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok; // start with a positive attitude

        // -1 means the caller gave no end. In that case the first successful group fixes an end
        // for the others, as explained below.
        long lockedLastRecordRead = rrb.reqEndRecordNumber;  // if there WAS a last record given, force it, we started from that point, we'd like to calculate to the same point if we can

        long totalBytesRead = 0;

        // Atomic so the lambda passed to readGroupData can update it. The value is an OR over
        // every callback.
        AtomicBoolean partialReads = new AtomicBoolean(false);
        for(int groupNo=0; groupNo < noOfGroups; groupNo ++) {
            // so set to corresponding values for this rate so we are comparing apples to apples
            channelGroupList.modifyRRBToMatchGroupId(rrb, groupNo);

                SourceDataBufferList retSDBL = null;
                // A display read, not a statistics read. Cache hits go to ReadGroupData, and
                // everything else goes to the direct file read.
                if (!rrb.statsFlag) {
                    boolean isTimeline = false;
                    if(viewOwner != null && viewOwner.equals("Timeline")) {
                        isTimeline = true;
                    }
                    // During the timeline cache's initial load no read is made here, so retSDBL
                    // stays null and the group is reported as NoDataForRange.
                    boolean isTimelineCacheInitialLoad = readGroupData.isTimelineCacheInitialLoad(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber);
                    boolean isTimelineCache = readGroupData.isTimelineCache(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber);
                    boolean isChartCache = readGroupData.isChartCache(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber, groupNo, rrb.requestLength);
                    ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
                    // Spans are counted inclusively. Live repositioning is on for spans of at
                    // least 10,000,000 or at most 2,000,000 records. For example, a
                    // 5,000,000-record span switches it off and 1,000,000 switches it on.
                    boolean liveRepositioning = (rrb.reqEndRecordNumber - rrb.reqStartRecordNumber) + 1 >= 10_000_000 || (rrb.reqEndRecordNumber - rrb.reqStartRecordNumber) + 1 <= 2_000_000;
                    chartWindowController.liveRepositioningProperty().set(liveRepositioning);
                    if (!isTimelineCacheInitialLoad) {
                        if (isTimelineCache) {
                            // A timeline cache hit and a chart cache hit go to the same
                            // ReadGroupData call. They differ only in how the hit is decided.
                            retSDBL = readGroupData.readGroupData(viewOwner, rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
                        } else if (isChartCache) {
                            retSDBL = readGroupData.readGroupData(viewOwner, rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
                        } else {
                            retSDBL = readGroupData(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo, aBoolean -> partialReads.set(partialReads.get() || aBoolean));
                        }
                    }
                } else if (CacheStats.getInstance().isLive()) {
                    retSDBL = readGroupData_stats(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
                } else if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {
                    retSDBL = readGroupData_stats_bins(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
                } else {
                    retSDBL = readGroupData_stats(rrb, requester, channelGroupList.dataList.get(groupNo), groupNo);
                }
                retVal.set(groupNo, retSDBL);
                // The private read methods in this class turn null into a no-data buffer, except
                // on an early return in readGroupData. So null usually comes from the skipped
                // initial load or from ReadGroupData.
                if (retSDBL == null){
                    errorCode = SourceDataBufferListErrorCode.NoDataForRange;
                }else {
                    showReadGroupDebug(rrb, groupNo, retSDBL);
                    //todo readGroupData should return the bytes read
                    totalBytesRead += retSDBL.bufferList.stream().mapToLong(SourceDataBuffer::getDiskReadByteCount).sum();

                    // An error from any group overwrites the combined code, so the last failing
                    // group decides it.
                    if (retSDBL.errorCode != SourceDataBufferListErrorCode.Ok) {
                        errorCode = retSDBL.errorCode;
                    } else {
                        // if this is the first group read and there was NO specified stop point, fix the end to the
                        // last record this read returned, so the other groups end in the same place - this prevents
                        // an extra record appearing at the edge of data when combining groups recorded at different rates

                        if (lockedLastRecordRead == -1) {
                            // Runs at most once when that group's last record is not -1. The base
                            // request is restored first, its end is set to the record just read,
                            // and the transforms are rebuilt, so later groups scale this locked
                            // end instead of reading to their own last record.
                            lockedLastRecordRead = retSDBL.getLastRecordRead();
                            channelGroupList.resetRRB(rrb);
                            rrb.reqEndRecordNumber = lockedLastRecordRead;
                            // redo the alterations to rrb
                            channelGroupList.createRRBTransforms(rrb);
                        }

                    }

                }
        }
        // make sure rbb is correct
        // because last rrb of the for loop will be from group read last!
        channelGroupList.resetRRB(rrb);

        // at top level will update the combined errorcode in the retval synonymous with the RRB
        retVal.errorCode = errorCode;
        // this will be used by external functions to display/set things at correct rate
        retVal.fastestSampleRate_nS = channelGroupList.fastestSampleTime_nS;

        // The result is queued before the partial-read flag is reported, so a consumer of the
        // queue can see the data before the callback fires.
        returnQ.add(retVal);
        DebugUtil.devDebugMsgln("Exit readData");
        DebugUtil.devDebugMsgln("");
        partialReadConsumer.accept(partialReads.get());

        return totalBytesRead;
    }

    /**
     * Writes debug output only. Failing groups are marked with asterisks, and only the first
     * buffer's record range is printed.
     */
    private void showReadGroupDebug (ReadRequestBlock rrb, int groupNo, SourceDataBufferList retSDBL){
        DebugUtil.devDebugMsgln("");
        if (retSDBL.errorCode == SourceDataBufferListErrorCode.Ok) {
            DebugUtil.devDebugMsgln("for sorted group " +
                    groupNo +
                    " reqStart " +
                    rrb.reqStartRecordNumber +
                    " reqEnd " +
                    rrb.reqEndRecordNumber +
                    " zoomLevel " +
                    rrb.zoomLevel +
                    " ErrorCode " +
                    retSDBL.errorCode);
        }else{
            DebugUtil.devDebugMsgln("******** for sorted group " +
                    groupNo +
                    " reqStart " +
                    rrb.reqStartRecordNumber +
                    " reqEnd " +
                    rrb.reqEndRecordNumber +
                    " zoomLevel " +
                    rrb.zoomLevel +
                    " ErrorCode " +
                    retSDBL.errorCode);
        }
        if(!retSDBL.bufferList.isEmpty()) {
            long start = retSDBL.bufferList.getFirst().getStartRecNumber();
            long end = retSDBL.bufferList.getFirst().getEndRecNumber();
            long len = end - start;
            DebugUtil.devDebugMsgln("[retSDBL.bufferList.get(0): " +
                    "(0).startRecNumber " +
                    start +
                    " .endRecNumber " +
                    end +
                    " length " +
                    len);
        }else{
            DebugUtil.devDebugMsgln("retSDBL.bufferList.size() == 0");
        }

    }

    /**
     * Stream view reused by large reads. It is set to null after a successful large read, so the
     * next one builds a new view. After a failure it is kept and reinitialised next time.
     */
    DataStreamView clDataStreamView = null;
    /**
     * File sets opened for the most recent read. Each read method replaces the array and closes
     * the file sets in its finally block.
     */
    protected StreamFileSet[] inList;

    public DataStreamView getClDataStreamView(){
        return clDataStreamView;
    }


    /**
     * Direct read of one group. It resolves the requested records to index records and opens their
     * files. Large or zoomed-out requests are streamed and reduced to four values per pixel
     * stripe, and other requests are read whole and joined by stitchBuffers. Failures yield a
     * no-data buffer, apart from the early returns noted below.
     */
    private SourceDataBufferList readGroupData(
            ReadRequestBlock rrb, // the request block from the caller
            String requester,
            ChannelGroupData channelGroupData, // a list all the channels in a group
            int groupId,
            Consumer<Boolean> skippedReadsConsumer){

        // Each group has its own index, so record numbers here are in this group's rate after
        // readData's rescaling.
        StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;
        long minDisplayTimeNanos = rrb.minDisplayTimeNanos;
        long maxDisplayTimeNanos = rrb.maxDisplayTimeNanos;

        // If the request is invalid in any way, erroneous or outside the requested range, no data is returned.
        // The caller has to decide what to do in this case.
        SourceDataBufferList retValSDBL = null;


        boolean expectLargeData = false;

        try {

            // -1 asks for the whole dataset. The zoom becomes 2 raised to a whole-number exponent,
            // so it is always a power of two, for example 1024. The start moves to record 0, and
            // the end is filled from the last index record if it is missing too.
            if (reqZoomLevel == -1) {
                double nRecords = streamFileIndexLocal.getNoRecords().longValue();
                reqZoomLevel = Math.pow(2,
                        (
                                Math.ceil(
                                        Utilities.log2(
                                                (
                                                        nRecords / reqLen
                                                ) + 1
                                        )
                                )
                        )
                );
                reqStart = 0;
                // if there is no req end, fix that from the last index record
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
                expectLargeData = reqZoomLevel > magicZoomLevel;
            }

            // Rounded to the nearest record. For example, 1000 points at zoom 1.5 need 1500
            // records.
            long recordsToRead = (long) ((reqLen * reqZoomLevel) + 0.5);
            if(!expectLargeData) {
                // More than 1,000,000 records, or any zoom above 4, switches to the streamed,
                // pixel-reduced read.
                if(recordsToRead > 1_000_000
                        || reqZoomLevel > magicZoomLevel
                ) {
                    expectLargeData = true;
                }
            }
            // Truncates the zoom, so zoom 6.7 uses stripes of 6 for the index lookup. Zoom 4 or
            // below uses 1, which means no reduction.
            int pixelStripLength;
            if(reqZoomLevel > magicZoomLevel){
                pixelStripLength = (int)reqZoomLevel;
            }else{
                pixelStripLength = 1;
            }


            long start = reqStart;
            // Aligns the start down to a multiple of the whole zoom. For example, zoom 8 with
            // start 1003 gives start 1000. recordsToRead then grows by its own remainder: 1003
            // records add 3 and become 1006.
            if(start >= 0 && reqZoomLevel > 1) {
                long remainder = start % (int) reqZoomLevel;     // ensure start data point always starts on a data collection boundary
                start -= remainder;
                if (start < 0) {
                    start = 0;
                } // catch the condition where rounding down takes us out of range
                remainder = recordsToRead % (int) reqZoomLevel;
                recordsToRead += (int) remainder;
            }

            IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetPrevFinalRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();
            // An empty range list leaves the result null, and the finally block turns it into a
            // no-data buffer.
            if (rangeList.size() > 0) {

                ReadSolution solution = null;
                try {
                    // A range that ReadSolution cannot index is logged, and the group returns no
                    // data.
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                } catch (IndexOutOfBoundsException e) {
                    LOGGER.error("IndexOutOfBoundsException in readGroupData", e);
                    DebugUtil.debugMsgln("Solution Failed");
                }
                if (solution != null) {

                    boolean dataValid = false;

                    this.inList = new StreamFileSet[solution.rangeList.size()];
                    try {

                        int nChannels = channelGroupData.channels.size();
                        int idx = 0;
                        // One file set per index record in the solution, each tagged with its
                        // record so the readers know which part of the range they hold.
                        for (InternalIndexRecord iir : solution.rangeList.getRangeList()) {
                            inList[idx] = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                            inList[idx].fileSetIndexRecord = iir;
                            idx++;
                        }
                        if (expectLargeData) {
                            // Concertina needs both a stretch-to-fill request and a live source.
                            // Every other large read uses largeStreamedRead.
                            boolean doConcertina = (rrb.allowStretchToFill) ? isLive : false; // TODO check
                            if (clDataStreamView == null) {
                                clDataStreamView = new DataStreamView(channelGroupData.channels, solution, inList);
                            } else {
                                clDataStreamView.initialise(channelGroupData.channels, solution, inList);
                            }

                            // Room for reqLen stripes of four values each, as 8-byte doubles.
                            retValSDBL = SourceDataBufferList.newSourceDataBufferList(channelGroupData.channels.size(), solution.startRecNo, reqLen * magicZoomLevel, 8);
                            retValSDBL.datasetStartRecNo = datasetStartRecNo;
                            retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                            retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;

                            int[] validLengths = new int[channelGroupData.channels.size()];

                            long[] diskReadByteCounts = new long[nChannels];
                            Arrays.fill(diskReadByteCounts, 0L);

                            ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                            // init stats block so that we know we are starting neutral
                            for(int i = 0; i<nChannels; i++){
                                bufferDataStats.get(i).initialise(Double.MAX_VALUE, channelGroupData.channels.get(i).getMaxLowerLimit());
                                bufferDataStats.get(i).isPreSet = true;
                            }

                            // Rounds the zoom up, so zoom 6.2 streams blocks of 7 records even
                            // though the index lookup used 6.
                            int pStripeLength = (int)Math.ceil(reqZoomLevel);

                            if (!doConcertina) {
                                try {
                                    largeStreamedRead(channelGroupData.channels,
                                            reqZoomLevel,
                                            0,
                                            retValSDBL,
                                            pStripeLength,
                                            clDataStreamView,
                                            validLengths,
                                            bufferDataStats,
                                            diskReadByteCounts,
                                            skippedReadsConsumer);
                                    // An exception returns null from here. The finally blocks
                                    // still close the files, but reassigning retValSDBL in the
                                    // outer finally does not change a value already being
                                    // returned, so readData receives null and records
                                    // NoDataForRange.
                                    clDataStreamView = null;
                                    dataValid = true;
                                } catch (Exception e) {
                                    retValSDBL = null;

                                    LOGGER.error("Unexpected error", e);
                                    return retValSDBL;
                                }
                            }
                            if (doConcertina) {
                                try {
                                    timelineConcertina.doConcertina(
                                            channelGroupData.channels,
                                            reqLen,
                                            reqZoomLevel,
                                            0,
                                            retValSDBL,
                                            pStripeLength,
                                            clDataStreamView,
                                            validLengths,
                                            bufferDataStats,
                                            diskReadByteCounts,
                                            skippedReadsConsumer);
                                    clDataStreamView = null;
                                    dataValid = true;
                                } catch (Exception e) {
                                    retValSDBL = null;
                                    LOGGER.error("Unexpected error", e);
                                    return retValSDBL;
                                }
                            }

                            // set complete last if using DataStreamViews or Timeline -----------------------------------
                            for (int i = 0; i < nChannels; i++) {
                                bufferDataStats.get(i).setCalcComplete(true);
                            }

                            idx = 0;
                            for (SourceDataBuffer sdb : retValSDBL.bufferList) {
                                sdb.setZoomLevel(reqZoomLevel);
                                sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
                                sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
                                sdb.setAllowStretchTofill(rrb.allowStretchToFill);
                                // The value per stripe is always 4. dataPerPixelStripe holds the
                                // real number of records behind each stripe.
                                sdb.pixelStripeLength = magicZoomLevel; //todo use dynamic value of pixel stripe length
                                sdb.dataPerPixelStripe = pStripeLength;
                                sdb.setValidDataElementLen(validLengths[idx]);
                                sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
                                // startCorrected is the solution's start moved back to a whole
                                // pixel strip, so it is clamped at 0 below.
                                sdb.setStartRecNumber(solution.startCorrected);    // adjusted to allow for whole pixel strips
                                if (sdb.getStartRecNumber() < 0) {         // and catch case where shifting start time backwards makes it negative
                                    sdb.setStartRecNumber(0);
                                }
                                sdb.setEndRecNumber(solution.foundEnd);
                                sdb.setCalculatedEnd(rrb.calculatedEnd);
                                sdb.bufferDataStats = bufferDataStats.get(idx);
                                ChannelInfoRecord cd = channelGroupData.channels.get(idx);
                                sdb.setChanelDefinition(cd);
                                // In a multi-rate recording the time per count comes from the
                                // group's first channel in nanoseconds. Otherwise it is the
                                // header's single sample period in microseconds.
                                if (getStreamFileIndex().header.isMultiRate()) {
                                    sdb.setTimePerCount_nS(channelGroupData.channels.getFirst().getSampleTime_nS());
                                } else {
                                    sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
                                }
                                idx++;
                            }

                        } else {
                            // read list of data blocks
                            // this means a list of data collected from each index file in the stream

                            SourceDataBufferList[] inBufferLists = new SourceDataBufferList[inList.length];

                            // readDataFiles reports success in every case. A file that fails
                            // leaves a null list, which stitchBuffers answers with null.
                            dataValid = readDataFiles(channelGroupData.channels, solution, inList, inBufferLists);
                            if (dataValid) {
                                try {
                                    // Cleared first, so an exception inside stitchBuffers leaves
                                    // the group invalid.
                                    dataValid = false;
                                    retValSDBL = stitchBuffers(channelGroupData, reqZoomLevel, datasetFinalRecNo, solution, inBufferLists, rrb.allowStretchToFill, minDisplayTimeNanos, maxDisplayTimeNanos);
                                    if (retValSDBL != null) {
                                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                                        dataValid = true;
                                    }
                                } catch (Exception e) {
                                    LOGGER.error("Unexpected error", e);
                                }
                            }

                            // The per-file lists go back to their pool whether stitching succeeded
                            // or not, because stitchBuffers has already copied what it needs.
                            for (SourceDataBufferList retireItem : inBufferLists) {
                                if (retireItem != null) {
                                    retireItem.returnToQ();
                                }  // return the data buffer lists for reuse to conserve memory
                            }
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        LOGGER.error("Unexpected error", e);
                    } finally {
                        // Files are closed on every path, including the early returns in the
                        // large-read branch.
                        try {
                            for (StreamFileSet inSet : inList) {
                                inSet.closeDataFilesRO();
                            }
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);
                        }
                        if (!dataValid) {
                            retValSDBL = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            retValSDBL = null;
        } finally {
            // Turns any null result into a no-data buffer, so this method normally never returns
            // null.
            if (retValSDBL == null) {
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }
        return retValSDBL;
    }

    /**
     * Pulls blocks from the stream view, reduces each channel's block to one four-value stripe,
     * and appends it at retValIdx. It stops when channel 0's block is empty, when the first output
     * buffer's valid byte length is reached, or at end of data. The block size is adjusted each
     * pass so the total records consumed follow the fractional zoom.
     */
    private void largeStreamedRead(
            ArrayList<ChannelInfoRecord> chanIRList,
            double zoomLevel,
            int i,
            SourceDataBufferList retValSDBL,
            int pixelStripLength,
            DataStreamView dataStreamView,
            int[] validLengths,
            ArrayList<BufferDataStats> bufferDataStats,
            long[] diskReadByteCounts,
            Consumer<Boolean> skippedReadsConsumer) {

        int pStripeLength = pixelStripLength;
        double stripeTotaliser = 0;
        double pStripeTotaliser = 0;
        int retValIdx = 0;
        SourceDataBufferList stripe;
        long startMain = System.currentTimeMillis();

        PixelPerfectReduction pixelPerfectReduction = new PixelPerfectReduction();


        while (true) {
            stripe = null;
            stripe = dataStreamView.getNextBlock(pStripeLength);

            // Channel 0's valid length stands for the whole block, so an empty first channel ends
            // the read.
            if (stripe.getSourceDataBuffer(0).getValidDataElementLen() <= 0) {
                stripe.returnToQ();
                break;
            }
            for (int channel = 0; channel < chanIRList.size(); channel++) {
                ChannelInfoRecord channelRef = chanIRList.get(channel);
                try {
                    // The reducer is reinitialised for each channel and each stripe with that
                    // channel's stats, so those stats accumulate across stripes.
                    pixelPerfectReduction.initialise(stripe.bufferList.get(channel), pStripeLength, false, bufferDataStats.get(channel));
                } catch (Exception e) {
                    LOGGER.error("Unexpected error", e);
                }
                try {
                    // this is a safety check, ideally it should not be necessary!
                    if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getData().length) {
                        break;
                    }
                    double[] pprStripe = pixelPerfectReduction.getNextPPStripe(channelRef.getSampleTime_nS());
                    PixelPerfectReduction.stripeToBufferListData(
                            retValSDBL.bufferList.get(channel).getData(),
                            retValIdx,
                            channel,
                            pprStripe);
                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                    LOGGER.error("Unexpected error", e);
                }
                // Counts four values even when the write above threw and was logged.
                validLengths[channel] += 4;
            }
            retValIdx += 4;
            if (retValIdx >= retValSDBL.bufferList.getFirst().getValidDataByteLen()) {
                break;
            }
            // Example with zoom 6.5 and a first length of 7: the next length is (int)(7 - 0.5) =
            // 6, then 6 again, then (int)(6 + 0.5) = 6, then 7. The int compound assignment
            // truncates, and the lengths average out to about 6.5.
            stripeTotaliser += zoomLevel;     // keeps note of cumulative loss of datapoints
            pStripeTotaliser += pStripeLength;  // this ensures we always skip any falling behind from rounding up if high zoom level
            pStripeLength += stripeTotaliser - pStripeTotaliser; // correct pixelstripe length if falling behind
            // Never below 4, so each block always holds at least one record per stripe value.
            if (pStripeLength < 4) {
                pStripeLength = 4;
            }
            stripe.returnToQ();
            if(dataStreamView.isEndOfData()){
                break;
            }
        }
        DebugUtil.devDebugMsgln("largeStreamedRead Time (ms): " + (System.currentTimeMillis() - startMain));
    }

    /**
     * Scans the group's whole range in blocks of 1024 records and merges per-block statistics into
     * each channel's stats. The returned buffers hold no samples: their valid lengths stay 0, and
     * they carry the stats and record metadata.
     */
    private SourceDataBufferList readGroupData_stats(
            ReadRequestBlock rrb,
            String requester,
            ChannelGroupData channelGroupData,// a list all the channels in a group
            int groupId) {

        StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);

        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();
        // Requires at least one channel in the group. An empty group throws here and is answered
        // with a no-data buffer by the outer catch.
        long sampleTime_nS = requestedChannels.get(0).getSampleTime_nS();

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;

        // If the request is invalid in any way, erroneous or outside the requested range, no data is returned.
        // The caller has to decide what to do in this case.
        SourceDataBufferList retValSDBL = null;

        try {

            if (reqZoomLevel == -1) {
                double nRecords = streamFileIndexLocal.getNoRecords().longValue();
                reqZoomLevel = Math.pow(2, (Math.ceil(Utilities.log2((nRecords/reqLen)+1))));
                reqStart = 0;
                // if there is no req end, fix that from the last index record
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
            }
            // With a known end the count is exact and inclusive: start 100 and end 199 read 100
            // records. Unlike readGroupData, the start is not aligned to the zoom.
            long recordsToRead;
            if (reqEnd == -1) {
                recordsToRead = (long) ( (reqLen * reqZoomLevel  ) + 0.5);
            } else {
                recordsToRead = reqEnd - reqStart + 1;
            }
            int pixelStripLength;
            if(reqZoomLevel > magicZoomLevel){
                pixelStripLength = (int)reqZoomLevel;
            }else{
                pixelStripLength = 1;
            }
            long start = reqStart;
            IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetFinalPrevRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            if (rangeList.size() > 0) {

                ReadSolution solution = null;
                try {
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());

                } catch (IndexOutOfBoundsException e) {
                    DebugUtil.debugMsgln("Solution Failed");
                    LOGGER.error("Solution failed", e);
                }
                if (solution != null) {


                    // read list of data blocks
                    // this means a list of data collected from each index file in the stream
                    boolean dataValid = false;

                    this.inList = new StreamFileSet[solution.rangeList.size()];
                    try {

                        for (int i = 0, rangeListSize = solution.rangeList.size(); i < rangeListSize; i++) {
                            InternalIndexRecord iir = solution.rangeList.get(i);
                            inList[i] = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                            inList[i].fileSetIndexRecord = iir;
                        }
                        // A local view that hides the field of the same name, so statistics reads
                        // never disturb the view kept for large reads.
                        DataStreamView clDataStreamView = new DataStreamView(requestedChannels, solution, inList);

                        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;

                        // init stats block so that we know we are starting neutral
                        for(int i = 0; i<nChannels; i++){
                            bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                            bufferDataStats.get(i).isPreSet = true;
                        }

                        int blockSize = 1024;
                        boolean iterate = true;

                        while (iterate) {

                            SourceDataBufferList sdbList = clDataStreamView.getNextBlock(blockSize);
                            //  now update main stats block
                            for (int i = 0, sdbListSize = sdbList.size(); i < sdbListSize; i++) {
                                SourceDataBuffer sdb = sdbList.getSourceDataBuffer(i);
                                SourceDataBuffer_double sdbDouble = (SourceDataBuffer_double) sdb;
                                double[] data = sdbDouble.getData();
                                int dataLength = sdbDouble.getValidDataElementLen();
                                // Requires the group's stats to be BufferDataStatsFull. Any other
                                // type throws ClassCastException, and the group returns no data.
                                BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull) channelGroupData.stats.get(i);

                                // Each block gets fresh stats seeded with the running last value,
                                // and its final last value is copied back, so consecutive blocks
                                // continue from each other before being merged.
                                BufferDataStatsFull fullStats = new BufferDataStatsFull();
                                fullStats.setLastValue(channelGroupDataStats.getLastValue());

                                fullStats.calcStats(false, data, 0, dataLength, sampleTime_nS);

                                channelGroupDataStats.setLastValue(fullStats.getLastValue());

                                channelGroupDataStats.merge(fullStats);


                            }

                            // End of data is checked after the block is processed, so at least one
                            // block is always read.
                            if (clDataStreamView.isEndOfData()) {
                                iterate = false;
                            }

                        }
                        for (int i = 0; i < nChannels; i++) {
                            bufferDataStats.get(i).setCalcComplete(true);
                        }
                        // reqLen elements are allocated, but every valid length stays 0, so
                        // callers should use only the attached stats.
                        retValSDBL = SourceDataBufferList.newSourceDataBufferList(requestedChannels.size(), solution.startRecNo, reqLen, 8);
                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                        retValSDBL.datasetPrevFinalRecNo = datasetFinalPrevRecNo;

                        int[] validLengths = new int[nChannels];


                        for (int i = 0, bufferListSize = retValSDBL.bufferList.size(); i < bufferListSize; i++) {
                            SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
                                sdb.setZoomLevel(reqZoomLevel);
                                sdb.setAllowStretchTofill(rrb.allowStretchToFill);
                                sdb.pixelStripeLength = magicZoomLevel; //todo use dynamic value of pixel stripe length
                                sdb.dataPerPixelStripe = pixelStripLength;
                                sdb.setValidDataElementLen(validLengths[i]);
                                sdb.setStartRecNumber(solution.startCorrected);    // adjusted to allow for whole pixel strips
                                if (sdb.getStartRecNumber() < 0) {         // and catch case where shifting start time backwards makes it negative
                                    sdb.setStartRecNumber(0);
                                }
                                sdb.setEndRecNumber(solution.foundEnd);
                                sdb.bufferDataStats = bufferDataStats.get(i);
                                ChannelInfoRecord cd = requestedChannels.get(i);
                                sdb.setChanelDefinition(cd);
                                sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
                                if (sdb.isMultiRate()) {
                                    sdb.setTimePerCount_nS(requestedChannels.getFirst().getSampleTime_nS());
                                } else {
                                    sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
                                }
                        }
                        dataValid = true;
                    } catch (StringIndexOutOfBoundsException e) {
                        LOGGER.error("Unexpected error", e);
                    } finally {
                        try {
                            for (StreamFileSet inSet : inList) {
                                inSet.closeDataFilesRO();
                            }
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);
                        }
                        if (!dataValid) {
                            retValSDBL = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            retValSDBL = null;
        } finally {
            if(retValSDBL == null) {
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }
        //this data is never intended to persist
        return retValSDBL;
    }

    /**
     * Fills each channel's stats from CacheStats values for the record range instead of scanning
     * data. The index lookup and file sets are still used for the solution's start and end. Only
     * channels found in the cache are filled and marked complete.
     */
    private SourceDataBufferList readGroupData_stats_bins(
            ReadRequestBlock rrb,
            String requester,
            ChannelGroupData channelGroupData,// a list all the channels in a group
            int groupId) {

        StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);

        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;

        // If the request is invalid in any way, erroneous or outside the requested range, no data is returned.
        // The caller has to decide what to do in this case.
        SourceDataBufferList retValSDBL = null;

        try {

            if (reqZoomLevel == -1) {
                double nRecords = streamFileIndexLocal.getNoRecords().longValue();
                reqZoomLevel = Math.pow(2, (Math.ceil(Utilities.log2((nRecords/reqLen)+1))));
                reqStart = 0;
                // if there is no req end, fix that from the last index record
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
            }
            long recordsToRead;
            if (reqEnd == -1) {
                recordsToRead = (long) ( (reqLen * reqZoomLevel  ) + 0.5);
            } else {
                recordsToRead = reqEnd - reqStart + 1;
            }
            int pixelStripLength;
            if(reqZoomLevel > magicZoomLevel){
                pixelStripLength = (int)reqZoomLevel;
            }else{
                pixelStripLength = 1;
            }
            long start = reqStart;
            IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, start, reqEnd, recordsToRead);
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetFinalPrevRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            if (rangeList.size() > 0) {

                ReadSolution solution = null;
                try {
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());

                } catch (IndexOutOfBoundsException e) {
                    LOGGER.error("Solution failed", e);
                }
                if (solution != null) {


                    boolean dataValid = false;

                    this.inList = new StreamFileSet[solution.rangeList.size()];
                    try {

                        for (int i = 0, rangeListSize = solution.rangeList.size(); i < rangeListSize; i++) {
                            InternalIndexRecord iir = solution.rangeList.get(i);
                            inList[i] = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                            inList[i].fileSetIndexRecord = iir;
                        }


                        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;

                        // init stats block so that we know we are starting neutral
                        for(int i = 0; i<nChannels; i++){
                            bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                            bufferDataStats.get(i).isPreSet = true;
                        }



                            // With no end, the range becomes recordsToRead records from the start:
                            // start 0 and 5000 records give end 4999.
                            long startRecNo = reqStart;
                            long endRecNo = reqEnd;
                            if (endRecNo == -1) {
                                endRecNo = startRecNo + recordsToRead - 1;
                            }

                        Map<String, StatsProperties> channelStatsProperties = CacheStats.getInstance().stats(startRecNo, endRecNo);
                        Iterator<Map.Entry<String, StatsProperties>> it = channelStatsProperties.entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, StatsProperties> entry = it.next();
                            // CacheStats splits each key into group and channel names, and entries
                            // for channels outside this group are skipped.
                            String cirKey = entry.getKey(); // should be: Group,Channel of the generated channel returned by CacheProperties
                            StatsProperties statsProperties = entry.getValue();
                            String group = CacheStats.getInstance().groupFromKey(cirKey);
                            String channel = CacheStats.getInstance().channelFromKey(cirKey);
                            boolean isGroupChannel = channelGroupData.isGroupChannel(group, channel);
                            if (isGroupChannel) {
                                BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull) channelGroupData.stats(group, channel);

                                // The cached count, min, max, sums, sum of squares and integral
                                // replace the neutral values set above, and the working min and
                                // max follow the cached extremes.
                                channelGroupDataStats.setCount(statsProperties.count);
                                channelGroupDataStats.min = statsProperties.min;
                                channelGroupDataStats.setWorkingDataMin(statsProperties.min);
                                channelGroupDataStats.calculatedMax = statsProperties.max;

                                channelGroupDataStats.setMax(statsProperties.max);
                                channelGroupDataStats.setWorkingDataMax(statsProperties.max);

                                channelGroupDataStats.setTotal(statsProperties.sum);
                                channelGroupDataStats.setTotalSq(statsProperties.sumSqs);

                                channelGroupDataStats.setEnergy(statsProperties.integral);

                                channelGroupDataStats.setCalcComplete(true);
                            }
                        }


                        retValSDBL = SourceDataBufferList.newSourceDataBufferList(nChannels, solution.startRecNo, reqLen, 8);
                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                        retValSDBL.datasetPrevFinalRecNo = datasetFinalPrevRecNo;

                        int[] validLengths = new int[nChannels];

                        for (int i = 0, bufferListSize = retValSDBL.bufferList.size(); i < bufferListSize; i++) {
                            SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
                                sdb.setZoomLevel(reqZoomLevel);
                                sdb.setAllowStretchTofill(rrb.allowStretchToFill);
                                sdb.pixelStripeLength = magicZoomLevel; //todo use dynamic value of pixel stripe length
                                sdb.dataPerPixelStripe = pixelStripLength;
                                sdb.setValidDataElementLen(validLengths[i]);
                                sdb.setStartRecNumber(solution.startCorrected);    // adjusted to allow for whole pixel strips
                                if (sdb.getStartRecNumber() < 0) {         // and catch case where shifting start time backwards makes it negative
                                    sdb.setStartRecNumber(0);
                                }
                                sdb.setEndRecNumber(solution.foundEnd);
                                sdb.bufferDataStats = bufferDataStats.get(i);
                                ChannelInfoRecord cd = requestedChannels.get(i);
                                sdb.setChanelDefinition(cd);
                                sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
                                if (sdb.isMultiRate()) {
                                    sdb.setTimePerCount_nS(requestedChannels.getFirst().getSampleTime_nS());
                                } else {
                                    sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
                                }
                        }
                        dataValid = true;
                    } catch (StringIndexOutOfBoundsException e) {
                        LOGGER.error("Unexpected error", e);
                    } finally {
                        try {
                            for (StreamFileSet inSet : inList) {
                                inSet.closeDataFilesRO();
                            }
                        } catch (Throwable e) {
                            LOGGER.error("Unexpected error", e);
                        }
                        if (!dataValid) {
                            retValSDBL = null;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.error("Unexpected error", e);
            retValSDBL = null;
        } finally {
            if(retValSDBL == null) {
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }
        //this data is never intended to persist
        return retValSDBL;
    }


    /**
     * Reads each index record's file set in parallel on the executor and stores the results in
     * inBufferLists, in index order. Record numbers are stamped on every buffer. A failed read
     * leaves a null entry, and for an ExecutionException it also shows a dialog to the user.
     * Returns true on every path.
     */
    private boolean readDataFiles(
            ArrayList<ChannelInfoRecord> requestedChannels,
            ReadSolution solution,
            StreamFileSet[] inList,
            SourceDataBufferList[] inBufferLists) {

        List<Callable<SourceDataBufferList>> callables = new ArrayList<>();

        for (int i = 0; i<inList.length; i++){
            // A copy of i, because the lambda can only capture an effectively final variable.
            int localIdx = i;
            callables.add(() -> {
                // A file with no remaining records in the solution yields null, which
                // stitchBuffers treats as missing data.
                if(solution.noRecordsRemaining[localIdx] > 0) {
                    SourceDataBufferList retList = inList[localIdx].readData(
                            requestedChannels,
                            solution.startRecordOffsets[localIdx],
                            0,
                            (int) solution.noRecordsRemaining[localIdx]);
                    return retList;
                } else{
                    return null;
                }
            });
        }


        List<Future<SourceDataBufferList>> futures = new ArrayList<>();
        // All reads are submitted before any result is awaited, so the files are read
        // concurrently.
        for (Callable<SourceDataBufferList> callable : callables) {
            futures.add(executor.submit(callable));
        }
        // reset the start record numbers for all lists after the first, from the firstRecord of the corresponding index record
        long recordNumber = solution.startCorrected;
        boolean first = true;
        for (int i = 0; i < futures.size(); i++) {
            Future<SourceDataBufferList> f = futures.get(i);
            try {
                if (first) {
                    first = !first;
                } else {
                    recordNumber = inList[i].fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
                }
                // Waits for each result in submission order, so a slow early file delays stamping
                // the later ones but not their reading.
                inBufferLists[i] = f.get();

                if (inBufferLists[i] != null) {
                    for (SourceDataBuffer sdb: inBufferLists[i].bufferList){
                        sdb.setStartRecNumber(recordNumber);
                    }
                }

            } catch (InterruptedException e) {
                String logMsg = "FileSource - InterruptedException when reading data files";
                LOGGER.error(logMsg, e);
                inBufferLists[i] = null;

            } catch (ExecutionException e) {
                // Running out of memory gets its own message about narrowing the visible period.
                // Both dialogs use the replace and show-if-not-duplicate options.
                if (e.getCause() instanceof OutOfMemoryError) {
                    String content = "A data read operation failed due to running out of memory." +
                            " Displayed chart data may be inaccurate.\n\n" +
                            "The time period shown in the main chart affects the amount of memory" +
                            " required - reducing the visible period will reduce the required" +
                            " memory. Contact support@vendor.example if this issue persists.";
                    UserMessageDialog.showError ("Data Read Error", content , UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
                } else {
                    String content = "A data read operation failed. Displayed chart data may be" +
                            " inaccurate. Contact support@vendor.example if this issue persists.";
                    UserMessageDialog.showError ("Data Read Error", content , UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
                }

                String logMsg = "FileSource - ExecutionException when reading data files";
                LOGGER.error(logMsg, e);
                inBufferLists[i] = null;
            }
        }

        return true;
    }

    /**
     * Work-stealing pool used by readDataFiles. shutdown() stops it for good.
     */
    private final ExecutorService executor = Executors.newWorkStealingPool();

    /**
     * Joins the per-file lists into one list per channel. Above zoom 4, each file is reduced into
     * four-value stripes in parallel. Otherwise the samples are copied end to end and stats are
     * computed over the joined data. Returns null if any file list or buffer is missing.
     */
    private SourceDataBufferList stitchBuffers(
            ChannelGroupData channelGroupData,
            double zoomLevel,
            long datasetFinalRecNo,
            ReadSolution solution,
            SourceDataBufferList[] inBufferLists,
            boolean allowStretchToFill,
            long minDisplayTimeNanos,
            long maxDisplayTimeNanos) {

        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();
        int[] validNElements = new int[nChannels];

        long[] diskReadByteCounts = new long[nChannels];
        Arrays.fill(diskReadByteCounts, 0L);

    double dataPerPixelStripe = zoomLevel;

        int idx;
        // calculate size
        for (SourceDataBufferList sdbl:inBufferLists){
            idx = 0;
            if (sdbl != null) {
                for (SourceDataBuffer sdb : sdbl.bufferList) {
                    if (sdb != null) {
                        sdb.setValidDataElementLen(sdb.getValidDataByteLenAsType(8 /* Double size TODO: fix this later*/));
                        validNElements[idx] += sdb.getValidDataElementLen();
                        diskReadByteCounts[idx] += sdb.getDiskReadByteCount();
                    } else {
                        return null;
                    }
                    idx++;
                }
            }else{
                return null;
            }
        }

        int maxNElements = 0;
        for(int dataLen:validNElements){
            maxNElements = Integer.max(maxNElements, dataLen);
        }
        // Sizes the output for reduction. For example, 10,000 elements at zoom 16 give 625
        // stripes, or 2500 values. A result of 0 keeps the raw maximum, and every channel gets the
        // same length.
        if(zoomLevel > magicZoomLevel){
            int tmp = ((int)(maxNElements/zoomLevel + 0.5))*magicZoomLevel;
            if(tmp > 0){
                maxNElements = tmp;
            }
            Arrays.fill(validNElements, maxNElements);
        }
        SourceDataBufferList retValSDBL = SourceDataBufferList.newSourceDataBufferList(requestedChannels.size(), solution.startRecNo, maxNElements, 8);

        // Only the final record number is set here. readGroupData sets datasetStartRecNo after
        // this returns.
        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;

        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;

        if( zoomLevel > magicZoomLevel) {
            long startMain = System.nanoTime();
            // init stats block so that we know we are starting neutral
            for(int i = 0; i<nChannels; i++){
                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                bufferDataStats.get(i).isPreSet = true;
            }
            // Offsets persist across the input lists, so each file's stripes are appended after
            // the previous file's.
            int[] retBufferOffsets = new int[nChannels];
            for (SourceDataBufferList sdbl : inBufferLists) {
                sdbl.setTags();     // tag the buffers with their numbers so the parallel build keeps the data order
                long start = System.currentTimeMillis();
                parallelBufferBuild(retValSDBL, bufferDataStats, zoomLevel, retBufferOffsets, sdbl, 0);
                DebugUtil.devDebugMsgln("Executor Done (ms)" + (System.currentTimeMillis() - start));
            }
            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).setCalcComplete(true);
            }
            DebugUtil.devDebugMsgln("Stitching! zoomLevel > magicZoomLevel (ns) " + (System.nanoTime() - startMain));
        }else{

            int idx1;
            long start = System.nanoTime();
            int[] retBufferOffsets = new int[nChannels];
            for (SourceDataBufferList sdbl : inBufferLists) {
                idx1 = 0;
                for (SourceDataBuffer_double sdb : sdbl.bufferList) {
                    // Appends this file's samples for channel idx1 to the joined buffer at that
                    // channel's running offset.
                    copyData(sdb.getData(), retValSDBL.bufferList.get(idx1).getData(), retBufferOffsets[idx1], sdb.getValidDataByteLen() / 8);
                    retBufferOffsets[idx1] += sdb.getValidDataByteLen() / 8;
                    idx1++;
                }
            }
            DebugUtil.devDebugMsgln("Stitching! (ns) " + (System.nanoTime() - start));
            // now go through and calc stats
            start = System.nanoTime();
            // Stats are reset and then calculated over exactly the valid elements of each joined
            // buffer.
            for (int i = 0; i < nChannels; i++) {
                // init stats block so that we know we are starting neutral
                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                bufferDataStats.get(i).calcStats(false, retValSDBL.bufferList.get(i).getData(), validNElements[i]);
                bufferDataStats.get(i).isPreSet = true;
                bufferDataStats.get(i).setCalcComplete(true);
            }
            DebugUtil.devDebugMsgln("Calc Time! (ns) " + (System.nanoTime() - start));
        }

        idx = 0;

        for(SourceDataBuffer sdb: retValSDBL.bufferList){
            sdb.setZoomLevel(zoomLevel);
            sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
            sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
            sdb.setAllowStretchTofill(allowStretchToFill);
            sdb.pixelStripeLength = magicZoomLevel; //todo use dynamic value of pixel stripe length
            // The raw zoom is used here, while largeStreamedRead stores its rounded-up stripe
            // length.
            sdb.dataPerPixelStripe = dataPerPixelStripe;
            sdb.setValidDataElementLen(validNElements[idx]);
            sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
            sdb.setStartRecNumber(solution.startCorrected);    // adjusted to allow for whole pixel strips
            if(sdb.getStartRecNumber() < 0){         // and catch case where shifting start time backwards makes it negative
                sdb.setStartRecNumber(0);
            }
            sdb.setEndRecNumber(solution.foundEnd);
            sdb.bufferDataStats = bufferDataStats.get(idx);
            ChannelInfoRecord cd = requestedChannels.get(idx);
            sdb.setChanelDefinition(cd);
            sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
            if(sdb.isMultiRate()){
                sdb.setTimePerCount_nS(channelGroupData.channels.getFirst().getSampleTime_nS());
            }else{
                sdb.setTimePerCountuS(getStreamFileIndex().header.getSamplePeriod_uS());
            }
            idx++;
        }

        return retValSDBL;

    }

    /**
     * Copies len values from the start of the array named dst into the array named src at
     * srcStartIdx. Parameter names aside, the first argument is read and the second is written.
     */
    private void copyData(double[] dst, double[] src, int srcStartIdx, int len) {
        System.arraycopy(dst, 0, src, srcStartIdx, len);
    }

    /**
     * One reducer per buffer index, kept between calls and grown as needed, so repeated builds
     * reuse them instead of allocating new ones.
     */
    final List<PixelPerfectReduction> pprPersistant = new ArrayList<>();

    /**
     * Reduces each buffer of sdbl into four-value stripes appended to the buffer with the same tag
     * in retVal. The work runs as a parallel stream. Each task relies on its tag from setTags to
     * pick its destination buffer, its reducer (offset by frigBufferStatsOffset) and its slot in
     * retBufferOffsets.
     */
    public void parallelBufferBuild(SourceDataBufferList retVal, ArrayList<BufferDataStats> bufferDataStats, double zoom, int[] retBufferOffsets, SourceDataBufferList sdbl, int frigBufferStatsOffset) {


        // Adds reducers until every tag plus the offset has one, before the parallel stream starts
        // reading the list.
        while(sdbl.bufferList.size() + frigBufferStatsOffset > pprPersistant.size()) {
            pprPersistant.add(new PixelPerfectReduction());
        }

        sdbl.bufferList.parallelStream().forEach(sdb -> {
            int localIdx = sdb.tag;
            // Destination capacity in doubles. Writing stops once the running offset reaches it,
            // even if the reducer has more stripes.
            int destLen = retVal.bufferList.get(localIdx).getValidDataByteLenAsType(8);
            double[] destData = retVal.bufferList.get(localIdx).getData();
            PixelPerfectReduction ppr = pprPersistant.get(localIdx+frigBufferStatsOffset);
            ppr.initialise(sdb, destData.length, zoom, true, bufferDataStats.get(localIdx));

            double[] pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
            while (pixelStripe != null && retBufferOffsets[localIdx] < destLen) {
                System.arraycopy(pixelStripe, 0, destData, retBufferOffsets[localIdx], 4);
                retBufferOffsets[localIdx] += 4;
                pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
            }
        });
    }

    /**
     * Stops reads and file activity first, then closes the CacheStats databases so the files can
     * be deleted. Nothing is deleted when fullArchivePath is null.
     */
    public void deleteAll(){
        shutdown();
        if(fullArchivePath != null) {
            // have another go at making sure no dbs left open before deleting the files
            CacheStats.getInstance().close();

            StreamFile.closeAndDeleteFiles(fullArchivePath);
        }
    }

    // this is safe to do since when saving we are not accepting any more data, so a copy should be stable
    public void saveRangeAs(SaveDataStructList saveDataStructList) {
        boolean saveAdditionalFiles = true;
        for(int i = 0; i < fileSet.indexedFileSets.size(); i++){
            IndexedFileSet indexedFileSet = fileSet.indexedFileSets.get(i);
            SaveDataStruct saveDataStruct = saveDataStructList.get(i);
            StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
            streamFileIndex.initForCopy();
            // Stripe length 1 means no reduction. The length passed is end minus start, not an
            // inclusive count.
            saveDataStruct.rangeList = streamFileIndex.getIndexListForRange(
                    1,
                    saveDataStruct.getRangeStart(),
                    saveDataStruct.getRangeEnd(),
                    saveDataStruct.getRangeEnd() - saveDataStruct.getRangeStart());
            constrainedCopy(saveDataStruct, streamFileIndex, indexedFileSet, saveAdditionalFiles);
            streamFileIndex.closeForCopy();
            saveAdditionalFiles = false;
        }
        // done at the end - marking the whole directory, not each part separately
        String dstBaseDir = saveDataStructList.get(0).dstBaseDir;
        File qpsFile = QPSFile.qpsFile(dstBaseDir);
        Map<String, String> values = QPSFile.read(qpsFile);
        values.replace("State", "PERSIST");
        QPSFile.update(qpsFile, values);
    }

    @Deprecated
    public void saveRangeAs(SaveDataStruct saveDataStruct) {
        boolean saveAdditionalFiles = true;
        StreamFileIndex streamFileIndex = getStreamFileIndex();

        streamFileIndex.initForCopy();

        saveDataStruct.rangeList = streamFileIndex.getIndexListForRange(
                1,
                saveDataStruct.getRangeStart(),
                saveDataStruct.getRangeEnd(),
                saveDataStruct.getRangeEnd() - saveDataStruct.getRangeStart());

        constrainedCopy(saveDataStruct, streamFileIndex, fileSet, saveAdditionalFiles);
        getStreamFileIndex().closeForCopy();
    }


    /**
     * The data files are copied only when the index copy reports no errors. The two overloads
     * differ only in the file set type.
     */
    private void constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, IndexedFileSet fileSet, boolean saveAdditionalFiles) {
        boolean noErrors = streamFileIndex.constrainedCopy(saveDataStruct);
        if(noErrors) {
            fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
        }
    }

    private void constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, StreamFileSet fileSet, boolean saveAdditionalFiles) {
        boolean noErrors = streamFileIndex.constrainedCopy(saveDataStruct);
        if(noErrors) {
            fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
        }
    }

    /**
     * Index of sorted group i. i must be below the number of indexed file sets.
     */
    protected StreamFileIndex getStreamFileIndex(int i){
        return fileSet.getIndexedFileSets().get(i).getStreamFileIndex();
    }
    public StreamFileIndex getStreamFileIndex(){ return streamFileIndex; }

    public void setStreamFileIndex(StreamFileIndex streamFileIndex){ this.streamFileIndex = streamFileIndex; }

    /**
     * Sparse channels created through this source. isSparseGroup and isSparseChannel search these
     * before the index's own sparse list.
     */
    private final List<SparseDataInFile> createdSparseDataInFiles = new ArrayList<>();
    public String deviceName;
    public String fixtureNameString;

    /**
     * Creates data001 under the archive path, or under the index directory when there is no
     * archive path, then adds a numbered header. For example, two existing headers give
     * data001_002.hdr. The header holds Long.MAX_VALUE, a comma and the channel record text. The
     * new file is registered with the index, the source's infiles and the device channels. Returns
     * null if writing fails.
     */
    public SparseDataInFile createSparseDataFileSource(ChannelInfoRecord cir){
        SparseDataInFile sdif = null;
        String sparseDataPath;
        if(fullArchivePath != null) {
            sparseDataPath = fullArchivePath + "data001";
        }else{
            sparseDataPath = streamFileIndex.directoryPath + "data001";
        }
        File f = new File(sparseDataPath);
        if(!f.exists()){
            f.mkdirs();
        }

        sparseDataPath += fileSeparator;

        File[] headerFiles = SparseDataInFile.scanHeaderFiles(f);
        String newDataSetNumber = String.format("%03d", headerFiles.length);
        String headerFileName = "data001_" + newDataSetNumber;

        File header = new File(sparseDataPath + headerFileName + ".hdr");
        String out = "" + Long.MAX_VALUE +","+ cir.asString();  // TODO possible dodgy to make the fist record any old value?
        try {
            FileWriter fileWriter = new FileWriter(header);
            fileWriter.write(out);
            fileWriter.close();

            sdif = new SparseDataInFile(sparseDataPath, headerFileName, ".hdr");
            createdSparseDataInFiles.add(sdif);
            fileSet.getStreamFileIndex().addSparseDataFile(sdif);
            addFileInChannel(sdif);
            // add to device channels, so that adding monitors for a source will show all the channels available
            getDeviceChannels().addInfoRecord(sdif.getChannelInfoRecord());
        } catch (IOException e) {
            LOGGER.error("Unexpected error", e);
        }
        return sdif;
    }

    public List<SparseDataInFile> getSparseDataInFiles(){
        return createdSparseDataInFiles;
    }

    /**
     * Group names match ignoring case. The index is searched only when it has been set.
     */
    public boolean isSparseGroup(String group){
        // first check our locally created sparse channels
        for(SparseDataInFile sdf: createdSparseDataInFiles){
            ChannelInfoRecord sdf_cir = sdf.getChannelInfoRecord();
            if(sdf_cir.getGroup().equalsIgnoreCase(group)) return true;
        }
        // not found yet? compare against what is INSIDE the streamfileindex channels
        if(streamFileIndex != null) {
            for (SparseDataInFile sdif : streamFileIndex.getSparseDataList()) {
                ChannelInfoRecord sdf_cir = sdif.getChannelInfoRecord();
                if (sdf_cir.getGroup().equalsIgnoreCase(group)) return true;
            }
        }
        return false;
    }

    public boolean isSparseChannel(String group, String channel){
        for(SparseDataInFile sdif: createdSparseDataInFiles){
            ChannelInfoRecord sdif_cir = sdif.getChannelInfoRecord();
            if(sdif_cir.getGroup().equalsIgnoreCase(group) && sdif_cir.getName().equalsIgnoreCase(channel)){
                return true;
            }
        }
        if(streamFileIndex != null) {
            for (SparseDataInFile sdif : streamFileIndex.getSparseDataList()) {
                ChannelInfoRecord sdf_cir = sdif.getChannelInfoRecord();
                if (sdf_cir.getGroup().equalsIgnoreCase(group) && sdf_cir.getName().equalsIgnoreCase(channel)) return true;
            }
        }
        return false;
    }

    // updates the matching sparse data channel with a newly logged value
    public boolean logValue(ChannelInfoRecord cir, long recNo, double value){
        for( SparseDataInFile sdif: fileSet.getStreamFileIndex().getSparseDataList()){
            ChannelInfoRecord sdCir = sdif.getChannelInfoRecord();  // short cut
                if (sdCir.name.equalsIgnoreCase(cir.name)
                        && sdCir.getGroup().equalsIgnoreCase(cir.getGroup())) {
                    sdCir.setMostRecentNewValue(value);
                    sdCir.updateMostRecentValue();
                    sdCir.setMostRecentRecNo(recNo);
                    // get the sparse data records to append the change
                    sdif.logValue(recNo, value);
                    break;
                }
        }
        return true;
    }
    /**
     * Shuts down both the locally created sparse files and those held by the index, and then
     * empties only the index's list.
     */
    public void shutdownSparseData() {
        if(createdSparseDataInFiles != null){
            for(SparseDataInFile sdif: createdSparseDataInFiles){
                sdif.shutdown();
            }
        }
        if( streamFileIndex != null && streamFileIndex.getSparseDataList() != null ){
            for(SparseDataInFile sdif: streamFileIndex.getSparseDataList()){
                sdif.shutdown();
            }
            streamFileIndex.getSparseDataList().clear();
        }
    }
}
