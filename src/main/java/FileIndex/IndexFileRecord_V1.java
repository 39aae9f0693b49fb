package FileIndex;

import java.util.Arrays;

/**
 * One index record: the data files (one per channel) holding records firstRecNo..lastRecNo (inclusive), the
 * record count and the time the record was opened. A new record holds no records: lastRecNo = firstRecNo - 1.
 */
public class IndexFileRecord_V1 implements Cloneable
{
    private String[] fileNames;
    private long timestamp_mS;
    public StreamFileIndexType type;
    public boolean complete = false;
    private long firstRecNo;
    private long lastRecNo;
    private int nRecords;

    public IndexFileRecord_V1(String[] fileNames, long timestamp_mS, StreamFileIndexType type, long firstRecNo)
    {
        this.fileNames = fileNames.clone();
        this.timestamp_mS = timestamp_mS;
        this.type = type;
        this.firstRecNo = firstRecNo;
        this.lastRecNo = firstRecNo - 1;
        this.nRecords = 0;
    }

    /**
     * The record stored in an index file. Missing file names are left empty, so the index fails validation.
     */
    public IndexFileRecord_V1(RecordingMetaData rmd, int numberChannels)
    {
        fileNames = new String[numberChannels];
        Arrays.fill(fileNames, "");
        for (int i = 0; i < numberChannels && rmd.fileNames != null && i < rmd.fileNames.size(); i++)
            fileNames[i] = rmd.fileNames.get(i) == null ? "" : rmd.fileNames.get(i);
        timestamp_mS = rmd.timeStamp_mS;
        type = StreamFileIndexType.fromCode(rmd.recordType);
        complete = rmd.complete;
        firstRecNo = rmd.firstRecordNumber;
        lastRecNo = rmd.lastRecordNumber;
        nRecords = (int) rmd.numberRecords;
    }

    @Override
    public IndexFileRecord_V1 clone()
    {
        try
        {
            IndexFileRecord_V1 copy = (IndexFileRecord_V1) super.clone();
            copy.fileNames = fileNames.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    public long getFirstRecNo()
    {
        return firstRecNo;
    }

    public void setFirstRecNo(long firstRecNo)
    {
        this.firstRecNo = firstRecNo;
    }

    public long getLastRecNo()
    {
        return lastRecNo;
    }

    public void setLastRecNo(long lastRecNo)
    {
        this.lastRecNo = lastRecNo;
    }

    public int getNRecords()
    {
        return nRecords;
    }

    public void setNRecords(int nRecords)
    {
        this.nRecords = nRecords;
    }

    public long getTimestamp()
    {
        return timestamp_mS;
    }

    public String[] getFileNameStrs()
    {
        return fileNames;
    }

    /**
     * {timestamp (ms), number of the record taken at that time}: the timestamp is taken when the record opens,
     * at its first record.
     */
    public long[] getLastRecNoStamp()
    {
        return new long[]{timestamp_mS, firstRecNo};
    }
}
