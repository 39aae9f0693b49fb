/*
 * Holds one sparse-data sample: a record number, its value and an end-marker flag, plus slope and
 * span fields that the copy constructor carries over. Each instance also serves as a Comparator
 * that orders records by record number alone. An end marker reads as
 * ChannelInfoRecord.NoValueAvailable instead of its stored value.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import java.util.Comparator;

public class SparseDataRecord implements Comparator<SparseDataRecord> {
    long recordNumber;
    double forwardSlope;
    double backwardsSlope;
    long spanForwards;
    long spanBackwards;
    double value;
    boolean endMarker =false;
    
    public SparseDataRecord() {
    }

    // a negative record number or a non-finite value marks an end marker
    public SparseDataRecord(long recNo, double value) {
        // For example, recNo -5 with value 2.0 stores record number 5 flagged as an end marker. A
        // NaN or infinite value also sets the flag and keeps the value as given.
        if(recNo<0) {
            endMarker=true;
            recordNumber=-recNo;
        }else {
            this.recordNumber=recNo;   
        }
        this.value=value;
        if(!Double.isFinite(value)) {
            endMarker=true;
        }
    }

    public SparseDataRecord(SparseDataRecord sdr) {
        this.recordNumber=sdr.recordNumber;
        this.forwardSlope=sdr.forwardSlope;
        this.backwardsSlope=sdr.backwardsSlope;
        this.spanForwards=sdr.spanForwards;
        this.spanBackwards=sdr.spanBackwards;
        this.value=sdr.value;
        this.endMarker=sdr.endMarker;
    }

    public double getAsLeftWorkingValue() {
        if(this.endMarker )
            return ChannelInfoRecord.NoValueAvailable;
        else
            return this.value;
    }

    @Override
    public int compare(SparseDataRecord o1, SparseDataRecord o2) {
        
        // Value and end-marker flag play no part in ordering, so two records with the same number
        // compare equal.
        return Long.compare(o1.recordNumber,o2.recordNumber);
    }

    public long getRecordNumber() {
        return recordNumber;
    }

    public double getValue() {
        return value;
    }

    public boolean isEndMarker() {
        return endMarker;
    }

    public void setEndMarker(boolean endMarker) {
        this.endMarker = endMarker;
    }

    @Override
    public String toString() {
        return "SparseDataRecord [recordNumber=" + recordNumber + ", value=" + value + ", endMarker=" + endMarker + "]";
    }
}
