/*
 * A mutable holder that a range look-up fills in: records are appended or prepended, and the found
 * and dataset bounds are set through setters before readers take them. getRangeList returns the
 * backing list itself, so changes made through it change this object.
 */
package FileIO;

import FileIndex.InternalIndexRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The index records covering a requested record range, in ascending record order, with the range found
 * (earliest..latest, inclusive) and the bounds of the whole dataset.
 */
public class IndexListRangeRecord
{
    private final ArrayList<InternalIndexRecord> rangeList = new ArrayList<>();
    /**
     * Set only by its setter; nothing here derives it from the list or from the bounds.
     */
    private long len;
    private long findEarliest;
    private long findLatest;
    private long datasetStartRecNo;
    private long datasetFinalRecNo;        // exclusive: last record + 1
    private long datasetPrevFinalRecNo;    // inclusive last record

    public void add(InternalIndexRecord iir)
    {
        rangeList.add(iir);
    }

    public void addFirst(InternalIndexRecord iir)
    {
        // Prepends the record. Nothing here sorts the list, so callers must add records in an
        // order that keeps it ascending.
        rangeList.addFirst(iir);
    }

    public InternalIndexRecord get(int i)
    {
        return rangeList.get(i);
    }

    public int size()
    {
        return rangeList.size();
    }

    public List<InternalIndexRecord> getRangeList()
    {
        return rangeList;
    }

    public long getLen()
    {
        return len;
    }

    public void setLen(long len)
    {
        this.len = len;
    }

    public long getFindEarliest()
    {
        return findEarliest;
    }

    public void setFindEarliest(long findEarliest)
    {
        this.findEarliest = findEarliest;
    }

    public long getFindLatest()
    {
        return findLatest;
    }

    public void setFindLatest(long findLatest)
    {
        this.findLatest = findLatest;
    }

    /**
     * latest - earliest; the number of records found is this + 1.
     */
    public long getFoundSpan()
    {
        // Example: earliest 100 and latest 149 give 49, that is 50 records. With no setters
        // called, both are 0 and the span is 0.
        return findLatest - findEarliest;
    }

    public long getDatasetStartRecNo()
    {
        return datasetStartRecNo;
    }

    public void setDatasetStartRecNo(long datasetStartRecNo)
    {
        this.datasetStartRecNo = datasetStartRecNo;
    }

    /**
     * Example: a dataset of records 0..99 has a final of 100 and a previous final of 99.
     */
    public long getDatasetFinalRecNo()
    {
        return datasetFinalRecNo;
    }

    public void setDatasetFinalRecNo(long datasetFinalRecNo)
    {
        this.datasetFinalRecNo = datasetFinalRecNo;
    }

    public long getDatasetPrevFinalRecNo()
    {
        return datasetPrevFinalRecNo;
    }

    public void setDatasetPrevFinalRecNo(long datasetPrevFinalRecNo)
    {
        this.datasetPrevFinalRecNo = datasetPrevFinalRecNo;
    }
}
