package FileIndex;

import java.util.List;

import sparseData.SparseDataInFile;

/**
 * An index record in the in-memory chain of a StreamFileIndex, with the recording's sparse data files
 * (which span every record).
 */
public class InternalIndexRecord implements Cloneable
{
    public IndexFileRecord_V1 fileIndexRecord;
    public List<SparseDataInFile> sparseDataList;
    public InternalIndexRecord prevFileIndexRecord = null;
    public InternalIndexRecord nextFileIndexRecord = null;
    public int indexRecordIndex = 0;

    public InternalIndexRecord(IndexFileRecord_V1 fileIndexRecord, List<SparseDataInFile> sparseDataList)
    {
        this.fileIndexRecord = fileIndexRecord;
        this.sparseDataList = sparseDataList;
    }

    /**
     * Copies the index record; the links and the sparse list are shared.
     */
    @Override
    public InternalIndexRecord clone()
    {
        try
        {
            InternalIndexRecord copy = (InternalIndexRecord) super.clone();
            copy.fileIndexRecord = fileIndexRecord.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The dense (stream) data files, one per channel in channel order.
     */
    public String[] getStreamDataFileNameStrs()
    {
        return fileIndexRecord.getFileNameStrs();
    }

    /**
     * The stream data files followed by the sparse data files.
     */
    public String[] getFileNameStrs()
    {
        String[] stream = fileIndexRecord.getFileNameStrs();
        int nSparse = sparseDataList == null ? 0 : sparseDataList.size();
        String[] retVal = new String[stream.length + nSparse];
        System.arraycopy(stream, 0, retVal, 0, stream.length);
        for (int i = 0; i < nSparse; i++)
            retVal[stream.length + i] = sparseDataList.get(i).fileName();
        return retVal;
    }
}
