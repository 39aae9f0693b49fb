/*
 * Keeps a sparse series of numbered values for one channel, read from a text header, a binary data
 * file and later additions, and rebuilds a dense buffer from it by linear interpolation. Instances
 * whose channel has the same name and group share one record set, info record and one-permit
 * semaphore through a static map; only the instance that creates the entry reads the data file.
 * addRecord updates the shared set, recomputes slopes around the change and appends the record to
 * the data file. getData and spanOverRange read the set; saveTo writes a shifted slice to another
 * file.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.DoubleBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparseDataSet {
    private static final Logger LOGGER = LoggerFactory.getLogger(SparseDataSet.class);

    /**
     * One entry per channel key. Every SparseDataSet on that channel adopts this entry's info
     * record, record set and fair single-permit semaphore.
     */
    private static class MapSharedDataEntry {
        ChannelInfoRecord channelInfoRecord = null;
        ConcurrentSkipListSet<SparseDataRecord> dataRecordList = null;
        private final Semaphore lockSemaphore = new Semaphore(1, true);
    }

    /**
     * Keyed by getMapKey. Entries outlive the instances that made them until clear or
     * clearStaticData removes them.
     */
    private static final Map<String, MapSharedDataEntry> channelInfoDataMap = new ConcurrentHashMap<>();
    private ChannelInfoRecord channelInfoRecord;
    /**
     * The same set object as in the map entry, ordered by the SparseDataRecord comparator, so
     * every change is seen by all instances on the channel.
     */
    private ConcurrentSkipListSet<SparseDataRecord> dataRecordList = null;
    private volatile Semaphore sharedLock = null;

    /**
     * Nine-digit zero-padded file index. Only index 0 is used here, giving names like
     * headerName_000000000.
     */
    static final String fileIndexFormat = "%09d";
    private String basePath;
    private String headerName;
    private String headerExtension;
    private File[] dataFiles;
    /**
     * Append stream, opened on the first saveDataRecord(SparseDataRecord) call and kept open until
     * close.
     */
    private DataOutputStream dataOutputStream;

    public SparseDataSet() {
    }

    public SparseDataSet(String basePath, String headerName, String headerExtension) {
        this.basePath = basePath;
        this.headerName = headerName;
        this.headerExtension = headerExtension;
        try {
            // Builds or joins the shared entry, then fills the record set from disk if this
            // instance created it.
            load();
        } catch (IOException e) {
            LOGGER.error("Error during Sparse Data Set creation", e);
            // without its header the set has no records or lock to work on
            throw new UncheckedIOException("Error during Sparse Data Set creation", e);
        }
    }

    public void save() {
    }

    /**
     * Writes the 16-byte file header, a long and a double, both zero. loadData reads these two
     * fields and discards them.
     */
    private void saveHeader(DataOutputStream dos) throws IOException {
        dos.writeLong(0L /*reserved*/);
        dos.writeDouble(0.0d /*startCycle*/);
    }

    /**
     * Each record is 16 bytes: a long record number, then a double value.
     */
    private void saveDataRecord(DataOutputStream dos, SparseDataRecord sdr) throws IOException {
        if (sdr.endMarker) {
            dos.writeLong(-sdr.recordNumber);  // negated record number marks an end marker record
        } else {
            dos.writeLong(sdr.recordNumber);
        }
        dos.writeDouble(sdr.value);
    }

    private void saveDataRecord(SparseDataRecord sdr) throws IOException {
        try {
            if (dataOutputStream == null) {
                String file = this.basePath + this.headerName + "_" + String.format(SparseDataSet.fileIndexFormat, 0);
                // File.length returns 0 for a missing file, so a new or empty file gets the header
                // once before its first record.
                boolean needHeader = new File(file).length() == 0;
                FileOutputStream fos = new FileOutputStream(file, true);  // append mode true
                dataOutputStream = new DataOutputStream(fos);
                if (needHeader) {
                    saveHeader(dataOutputStream);
                }
            }
            saveDataRecord(dataOutputStream, sdr);
        } catch (IOException e) {
            // The error is only logged, so addRecord keeps the in-memory change even when the file
            // write fails.
            LOGGER.error("Error during Sparse Data Set save data record", e);
        }
    }
    
    public void load() throws IOException {
        // Only the first line of the header file is read. The text after its first comma describes
        // the channel; without a comma, indexOf gives -1 and the whole line is used.
        File header = new File(basePath + headerName + headerExtension);
        FileReader fileReader = new FileReader(header);
        BufferedReader reader = new BufferedReader(fileReader);
        String headerLine = reader.readLine();
        reader.close();
        int pos = headerLine.indexOf(",");
        // needLoad is true only when this call created the map entry.
        boolean needLoad = setChannelInfoRecord    // sets up list and info
                 (new ChannelInfoRecord(headerLine.substring(pos + 1)));
        
        File baseDir = new File(basePath);
        // Matches file names case-insensitively. This listing only decides between loading and
        // clearing; loadData always opens index 0.
        dataFiles = baseDir.listFiles( (dir, name) -> name.toLowerCase().startsWith(headerName.toLowerCase() + "_"));

        // Later instances on an already loaded channel reuse the shared records instead of reading
        // the file again.
        if ( needLoad && dataFiles.length > 0) {
            loadData();  // load if it hasn't been done yet
        } else if (dataFiles.length == 0 && null != dataRecordList) {
            // dataFiles have been stripped, destroy existing
            dataRecordList.clear();
        }
        if (dataRecordList.isEmpty() ) {  // put at least one data record in, for loaded, new, and cleared cases
            dataRecordList.add(new SparseDataRecord(0L, ChannelInfoRecord.NoValueAvailable.doubleValue()));
        }
    }

    /**
     * Clears the shared set, then replays every record in the index-0 file in the order it was
     * written.
     */
    private void loadData() {
        File dataFile = new File(this.basePath + this.headerName + "_" + String.format(SparseDataSet.fileIndexFormat, 0));
            FileInputStream fis = null;
            DataInputStream dis;
            dataRecordList.clear();
            try {
                fis = new FileInputStream(dataFile);
                dis = new DataInputStream(fis);
                // header: reserved and start cycle
                long recNo = dis.readLong();
                double value = dis.readDouble();
                // A trailing partial record makes readLong or readDouble throw EOFException. That
                // is logged, the records read so far stay, and slopes are not computed.
                while (dis.available() > 0) {
                    recNo = dis.readLong();
                    value = dis.readDouble();
                    SparseDataRecord record = new SparseDataRecord(recNo, value);
                    // addRecord appends every update, so a repeated record number carries a later
                    // value for the record already read
                    if (!dataRecordList.add(record)) {
                        dataRecordList.floor(record).value = value;
                    }
                }
                dis.close();
                // A lone record has no neighbour, so there is no slope to compute.
                if (dataRecordList.size() > 1 ) {
                    postProcessRecordList();
                }
            } catch (IOException e) {
                LOGGER.error("SparseDataSet.loadData() exception", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        LOGGER.error("SparseDataSet.loadData() exception", e);
                    }
                }
            }
    }

    /**
     * Walks the set in ascending order and computes slopes for each adjacent pair. it.next() is
     * unguarded, so the set must not be empty.
     */
    private void postProcessRecordList() {
        Iterator<SparseDataRecord> it = dataRecordList.iterator();
        SparseDataRecord prev = it.next();
        while (it.hasNext()) {
            SparseDataRecord curr = it.next();
            adjustPair(prev, curr);
            prev = curr;
        }
    }

    /**
     * Example: prev at 10 with value 2 and curr at 14 with value 6 give a range of 4 and a slope
     * of 1.0. prev gets forwardSlope 1 and spanForwards 4; curr gets backwardsSlope -1 and
     * spanBackwards 4.
     */
    private void adjustPair(SparseDataRecord prev, SparseDataRecord curr) {
        // across an end marker there is no slope to interpolate
        long recordRange = (curr.recordNumber - prev.recordNumber);
        double dataRange;
        if ( !prev.endMarker && !curr.endMarker ) {
            dataRange = curr.value - prev.value;
        } else {
            dataRange = ChannelInfoRecord.NoValueAvailable;
        }
        double slope = dataRange / recordRange;
        prev.forwardSlope = slope;
        prev.spanForwards = recordRange;
        if (slope == ChannelInfoRecord.NoValueAvailable.doubleValue() ) {
            curr.backwardsSlope = ChannelInfoRecord.NoValueAvailable;
        } else {
            curr.backwardsSlope = -slope;
        }
        curr.spanBackwards = recordRange;
    }
    
    /**
     * Recomputes the slopes on both sides of a changed record. A missing neighbour at either end
     * is skipped.
     */
    private void adjustTriplet(SparseDataRecord centre) {
        SparseDataRecord left = dataRecordList.lower(centre);
        SparseDataRecord right = dataRecordList.higher(centre);
        if (left != null) {
            adjustPair(left, centre);
        }
        if (right != null) {
            adjustPair(centre, right);
        }
    }
    
    /**
     * Blocks until no other instance on the same channel holds the shared semaphore.
     */
    private void lockData() throws InterruptedException {
        sharedLock.acquire();
    }

    private void releaseData() {
        sharedLock.release();
    }
    /**
     * Under the shared lock, merges one value into the set, refreshes neighbouring slopes, then
     * appends the record to the data file.
     */
    public void addRecord(long recNo, double value) {
        try {
            lockData();
            try {
                setModified(true);
                SparseDataRecord newRecord = new SparseDataRecord(recNo, value);
                if (newRecord.endMarker) {
                    // An end marker is not inserted. Instead it flags the nearest record at or
                    // below its number.
                    SparseDataRecord closestMatch = dataRecordList.floor(newRecord);
                    closestMatch.endMarker = true;
                } else {
                    boolean added = dataRecordList.add(newRecord);
                    if (!added) {  // a record already exists at that recNo value, find and change
                        SparseDataRecord existingRecord = null;
                        // Linear scan to find the set's own instance, since newRecord only
                        // compared equal to it.
                        Iterator<SparseDataRecord> it = dataRecordList.iterator();
                        while (it.hasNext()) {
                            SparseDataRecord sparseDataRecord = it.next();
                            if (sparseDataRecord.recordNumber == recNo) {
                                sparseDataRecord.value = value;
                                sparseDataRecord.endMarker = false; // e.g. the no-value record 0 of a new channel
                                existingRecord = sparseDataRecord;
                                break;
                            }
                        }
                        if (existingRecord != null) {
                            adjustTriplet(existingRecord);
                        }
                    } else {
                        adjustTriplet(newRecord);
                    }
                }
                // Every call appends, whether it inserted, merged or marked an end. On replay,
                // loadData lets the last write for a number win.
                saveDataRecord(newRecord);
            } finally {
                releaseData();
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Error during Sparse Data Set add record", e);
        }
    }
    
    /**
     * Example: with records at 0, 10, 20 and 30, start 12 and end 25 give floor 10 and ceiling 30,
     * so the result is {10, 20, 30}.
     */
    public NavigableSet<SparseDataRecord> spanOverRange(long start, long end) {// returns Set<> over data points in range
        if (dataRecordList.isEmpty()) {
            return new ConcurrentSkipListSet<SparseDataRecord>(new SparseDataRecord());
        }
        // The -1 value only fills the search key; lookups go by the set's comparator.
        SparseDataRecord requiredStart = new SparseDataRecord(start, -1d);
        SparseDataRecord requiredEnd = new SparseDataRecord(end, -1d);

        // Locate boundary records enclosing the range
        SparseDataRecord startRecord = dataRecordList.floor(requiredStart);
        SparseDataRecord endRecord = dataRecordList.ceiling(requiredEnd);

        if (startRecord == null) {
            startRecord = dataRecordList.first();
        }
        if (endRecord == null) {
            endRecord = dataRecordList.last();
        }
        // Returns a live view of the shared set, not a copy, so later additions show through it.
        NavigableSet<SparseDataRecord> retVal = dataRecordList.subSet(startRecord, true, endRecord, true);

        return retVal;
    }


    public SparseDataRecord nearestLeftRecord(long recNo){
        SparseDataRecord recNoRecord = new SparseDataRecord(recNo, -1d);
        return dataRecordList.floor(recNoRecord); // returns the nearest element to recNoRecord from the left side, or null
    }
    public SparseDataRecord nearestRightRecord(long recNo){
        SparseDataRecord recNoRecord = new SparseDataRecord(recNo, -1d);
        return dataRecordList.ceiling(recNoRecord); // returns the nearest element to recNoRecord from the right side, or null
    }

    // Fills dBuffer with values interpolated from the sparse records, starting at record 'start'
    public void getData (long start, DoubleBuffer dBuffer) {
        // end is taken from the limit before clear() below resets the limit to the capacity.
        long end = start + dBuffer.limit();
        if (dataRecordList.isEmpty()) {
            fillValue(dBuffer, 0.0);
            dBuffer.rewind();
            return;
        }

        NavigableSet<SparseDataRecord> spanList = spanOverRange(start, end);
        // Resets the position to 0 so that writes fill the buffer from its first slot.
        dBuffer.clear();
        if (spanList.isEmpty()) {
            return;
        }
        Iterator<SparseDataRecord> it = spanList.iterator();
        SparseDataRecord left = it.next();
        // With a single record there is no slope, so a constant is used.
        if ( !it.hasNext() ) {
            // only one record, fill the whole buffer with its value
            double value;
            if (start < left.getRecordNumber()) { // start is left of all data
                value = ChannelInfoRecord.NoValueAvailable;
            } else {
                value = left.getAsLeftWorkingValue();
            }
            fillValue(dBuffer, value);
            dBuffer.rewind();
            return;
        }
        long position = start;
        double valueAtPosition;
        if (start < left.getRecordNumber()) {
            // Positions before the first record have no value. The fill count is first record
            // number minus start.
            fillValue(dBuffer, ChannelInfoRecord.NoValueAvailable, start, left.getRecordNumber());
            position = left.getRecordNumber();
            valueAtPosition = left.getAsLeftWorkingValue();
        } else {
            if (Double.isFinite(left.getAsLeftWorkingValue())) {
                // interpolate from the left record up to start
                valueAtPosition = left.getAsLeftWorkingValue() + left.forwardSlope * (start - left.recordNumber);
            } else {
                valueAtPosition = ChannelInfoRecord.NoValueAvailable;
            }
        }
        // Example: records at 10 (value 2) and 14 (value 6), start 12, limit 4 (end 16). slopeOver
        // writes 4 and 5, then the last record 14 fills the remaining two slots with 6, giving 4,
        // 5, 6, 6.
        while (it.hasNext()) {
            position = slopeOver(dBuffer, position, valueAtPosition, end, left);
            left = it.next();  // could be the last
            if (it.hasNext()) {
                valueAtPosition = left.getAsLeftWorkingValue();
            } else {
                // last record: fill the rest of the buffer with its value
                fillValue(dBuffer, left.getAsLeftWorkingValue());
                position = end;
            }
        }
        dBuffer.rewind();
    }
    /**
     * Writes from position up to the next record's number (recordNumber + spanForwards) or end,
     * whichever comes first, stepping by the forward slope, and returns the new position. A
     * non-finite value is repeated unchanged.
     */
    private long slopeOver(DoubleBuffer dBuffer, long position, double valueAtPosition, long end, SparseDataRecord sparseDataRecord) {
        long stop = Math.min(sparseDataRecord.recordNumber + sparseDataRecord.spanForwards, end);
        while (position < stop) {
            dBuffer.put(valueAtPosition);
            position++;

            if (Double.isFinite(valueAtPosition)) {
                valueAtPosition = valueAtPosition + sparseDataRecord.forwardSlope;
            }
        }
        return position;
    }

    /**
     * Fills from the current position up to the limit, so earlier writes are kept.
     */
    private void fillValue(DoubleBuffer dBuffer, double value) {
        while (dBuffer.remaining() > 0) {
            dBuffer.put(value);
        }
    }

    /**
     * Writes end - start copies at the current position; the two numbers only give the count.
     */
    private void fillValue(DoubleBuffer dBuffer, double value, long start, long end) {
        for (long i = start; i < end; i++) {
            dBuffer.put(value);
        }
    }
    
    public ChannelInfoRecord getChannelInfoRecord() {
        return channelInfoRecord;
    }
    
    /**
     * Lower-casing both parts means channels that differ only in letter case share one entry.
     */
    private String getMapKey(ChannelInfoRecord channelInfoRecord) {
        return channelInfoRecord.name.toLowerCase() + ":" + channelInfoRecord.getGroup().toLowerCase();
    }
    
    /**
     * Returns true only when this call created the entry, and tells load whether it must read the
     * data file.
     */
    private boolean setChannelInfoRecord(ChannelInfoRecord channelInfoRecord) {
        String mapKey = getMapKey(channelInfoRecord);
        boolean retVal = false;
        MapSharedDataEntry fresh = new MapSharedDataEntry();
        fresh.channelInfoRecord = channelInfoRecord;
        fresh.dataRecordList = new ConcurrentSkipListSet<SparseDataRecord>(new SparseDataRecord());
        MapSharedDataEntry existing = channelInfoDataMap.putIfAbsent(mapKey, fresh);
        if (existing != null) {
            // Data exists
            try {
                MapSharedDataEntry msde = existing;
                // Waits for any current holder, so this instance does not adopt the set in the
                // middle of an update.
                msde.lockSemaphore.acquire();
                this.channelInfoRecord = msde.channelInfoRecord;
                this.dataRecordList = msde.dataRecordList;
                this.sharedLock = msde.lockSemaphore;
                retVal = false;
            } catch (InterruptedException e) {
                LOGGER.error("Error during Sparse Data Set load", e);
            } finally {
                // sharedLock now refers to the semaphore acquired above, so releaseData gives that
                // permit back.
                releaseData();
            }
        } else {
            // Data does not exist create it with a lock
            MapSharedDataEntry msde = fresh;
            try {
                msde.lockSemaphore.acquire();
                this.channelInfoRecord = msde.channelInfoRecord;
                // Applied only to a new entry; instances joining later see the info record as the
                // creator left it.
                this.channelInfoRecord.setMaxLowerLimit(1.0);
                this.dataRecordList = msde.dataRecordList;
                this.sharedLock = msde.lockSemaphore;
                retVal = true;
                
            } catch (InterruptedException e) {
                LOGGER.error("Error during Sparse Data Set load", e);
            } finally {
                msde.lockSemaphore.release();
            }
        }
        return retVal;
    }

    /**
     * The flag lives on the shared info record, so it is common to every instance on the channel.
     */
    public boolean isModified() {
        return channelInfoRecord.sparseDataModified;
    }

    public void setModified(boolean modified) {
        channelInfoRecord.sparseDataModified = modified;
    }

    public void clear() {
        // Removes the shared entry and drops this instance's reference. Other instances keep the
        // set they already hold, and the next load for this key creates a fresh entry and reads
        // from disk again.
        String mapKey = getMapKey(channelInfoRecord);
        channelInfoDataMap.remove(mapKey);
        dataRecordList = null;
    }

    /**
     * After this, every new instance creates a fresh entry and loads its data from files.
     */
    public static void clearStaticData() {
        channelInfoDataMap.clear();
    }
    
    /**
     * Example: records 0, 10, 20, 30 with rangeStart 12 and rangeEnd 25 give {10, 20, 30}. Record
     * 0 is written with the interpolated value at 12, then 20 and 30 are written as 8 and 18.
     */
    public void saveTo(String filePath, long rangeStart, long rangeEnd) {
        try {
            lockData();
            NavigableSet<SparseDataRecord> saveSet = spanOverRange(rangeStart, rangeEnd);
            if (saveSet.isEmpty()) {
                // Released here because the early return skips the inner finally.
                releaseData();
                return;
            }
            try {
                File file = new File(filePath + this.headerName + "_" + String.format(SparseDataSet.fileIndexFormat, 0));
                // Opened without append, so any existing file at that path is replaced.
                FileOutputStream fos = new FileOutputStream(file);
                DataOutputStream dos = new DataOutputStream(fos);
                saveHeader(dos);
                // This version forces first data record to start at zero
                if (saveSet.first().recordNumber < rangeStart) {
                    // the saved range opens with the value in force at rangeStart
                    DoubleBuffer valueAtStart = DoubleBuffer.allocate(1);
                    // getData takes no lock, so calling it while this method holds the semaphore
                    // does not block.
                    getData(rangeStart, valueAtStart);
                    SparseDataRecord out = new SparseDataRecord(0l, valueAtStart.get(0));
                    saveDataRecord(dos, out);
                }
                SparseDataRecord out;
                for (SparseDataRecord sdr : saveSet) {
                    if (sdr.recordNumber < rangeStart) {
                        // Do nothing with this record
                    } else {
                        out = new SparseDataRecord(sdr);
                        // Shifts numbers so that rangeStart becomes record 0 in the saved file.
                        out.recordNumber = out.recordNumber - rangeStart;
                        saveDataRecord(dos, out);
                    }
                }
                dos.close();
            } catch (IOException e) {
                LOGGER.error("Error during Sparse Data Set save", e);
            } finally {
                releaseData();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Error during Sparse Data Set save", e);
        }
        
    }
    // closes the append stream opened by saveDataRecord
    public void close() {
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException exception) {
                LOGGER.error("Error while closing Sparse Data Set", exception);
            }
        }
    }
}
