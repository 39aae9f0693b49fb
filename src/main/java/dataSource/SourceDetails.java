/*
 * Holds a record-number range for a data source with the last record's timestamp and the sample
 * period. The constructor's range is also kept as fixed dataset bounds, while firstRecordNumber
 * and lastRecordNumber stay writable.
 */
package dataSource;

public class SourceDetails
{
    public final long datasetStartRecNo;
    public final long datasetEndRecNo;
    public long firstRecordNumber;
    public long lastRecordNumber;
    public final long lastRecordTimeStamp;
    public final long samplePeriod_nS;

    public SourceDetails( long firstRecordNumber, long lastRecordNumber, long lastRecordTimeStamp, long samplePeriod_nS )
    {
        this.firstRecordNumber = firstRecordNumber;
        this.lastRecordNumber = lastRecordNumber;
        this.lastRecordTimeStamp = lastRecordTimeStamp;
        this.samplePeriod_nS = samplePeriod_nS;

        datasetStartRecNo = firstRecordNumber;
        datasetEndRecNo = lastRecordNumber;
    }

    public boolean isRangeValid()
    {
        // Needs a non-negative start and an end strictly after it, e.g. 0 to 1 passes and 5 to 5
        // fails.
        return (firstRecordNumber>=0) && (lastRecordNumber>firstRecordNumber);
    }

    public boolean isEntireRecordRange()
    {
        // True only while the writable range still equals the bounds given to the constructor.
        return (firstRecordNumber==datasetStartRecNo) && (lastRecordNumber==datasetEndRecNo);
    }
}
