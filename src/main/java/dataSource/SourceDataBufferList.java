/*
 * Pools lists of double-valued sample buffers, one buffer per stripe element, so large arrays are
 * reused rather than reallocated. A single static SizedRetireBufferList, built with fixed byte
 * size classes, holds retired lists keyed by the backing byte length of their first buffer and is
 * shared by all instances. The newSourceDataBufferList factories first poll that pool for a list
 * with a matching stripe count and a large enough backing length, reset its buffers and set fresh
 * valid lengths; otherwise they allocate a new list. returnToQ clears the dataset fields and hands
 * the list back to the pool. Empty sentinel lists mark shutdown and a range with no data.
 */
package dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import utils.SizedRetireBuffer;
import utils.SizedRetireBufferList;

public class SourceDataBufferList
{
    /**
     * Size classes in bytes; getModifiedLength, getMatchingRetiredBuffer and addToRetireQ all go
     * through this one static instance.
     */
    private static final SizedRetireBufferList<SourceDataBufferList> retireBufferList = new SizedRetireBufferList<>(
                                    new int[]{256, 512, 1024, 10240, 102400, 1024000, 10240000, 102400000 });

    /**
     * The shutdown and no-data sentinels are both empty lists, so this field is what tells them
     * apart: Ok for shutdown, NoDataForRange for the other.
     */
    public SourceDataBufferListErrorCode errorCode;
    public long datasetStartRecNo = -1;   //  points to the start record for the buffer
    public long datasetFinalRecNo = -1;   //  points to the last valid record from the buffer
    public long datasetPrevFinalRecNo = -1;  //  points to the final valid record from the previous buffer
    /**
     * Holds one SourceDataBuffer_double per stripe element, in creation order; a stripe count of
     * zero or less gives an empty list.
     */
    public List<SourceDataBuffer_double> bufferList = null;

    private LinkedBlockingQueue<SourceDataBufferList> returnQ = null;


    /**
     * Create a new SourceDataBufferList
     */
    public SourceDataBufferList(final int elementsPerStripe, final long startRecordNum, int backingBufferByteLen, int nElements)
    {
        errorCode = SourceDataBufferListErrorCode.Ok;
        bufferList = makeBuffer();

        // Every buffer gets the same start record and backing length, which is why buffer 0 stands
        // for the whole list when it is pooled or queried.
        for(int i=0; i<elementsPerStripe; i++)
            bufferList.add(new SourceDataBuffer_double(startRecordNum,
                    backingBufferByteLen, nElements));
    }

    public SourceDataBufferList(final int elementsPerStripe,
                                final long startRecordNum,
                                int backingBufferByteLen,
                                int nElements,
                                final LinkedBlockingQueue<SourceDataBufferList> returnQ)
    {
        this.returnQ = returnQ;
        errorCode = SourceDataBufferListErrorCode.Ok;
        bufferList = makeBuffer();

        for(int i=0; i<elementsPerStripe; i++)
            bufferList.add(new SourceDataBuffer_double(startRecordNum,
                    backingBufferByteLen,
                    nElements));
    }

    /**
     * Resets only the list-level fields; per-buffer state is reset later, when
     * getRetiredBufferList takes the list back out of the pool.
     */
    private static void initialise(final SourceDataBufferList sdbl)
    {
        sdbl.errorCode = SourceDataBufferListErrorCode.Ok;
        sdbl.datasetStartRecNo = -1;
        sdbl.datasetFinalRecNo = -1;
        sdbl.datasetPrevFinalRecNo = -1;
        sdbl.returnQ = null;
    }

    /**
     * Lists with no buffers are never pooled, so shutdown and no-data sentinels are dropped here;
     * the key is buffer 0's backing length, which SourceDataBuffer_double keeps equal to its array
     * length times 8.
     */
    private static void addToRetireQ(final SourceDataBufferList sdbl)
    {
        if(sdbl.bufferList.size() > 0)
            retireBufferList.addToRetireQ(sdbl, sdbl.bufferList.get(0).backingBufferByteLength);

    }

    private static int getModifiedLength(int len)
    {
        return retireBufferList.getModifiedLength(len);
    }

    private static SizedRetireBuffer<SourceDataBufferList> getMatchingRetiredBuffer(int len)
    {
        return retireBufferList.getMatchingRetiredBuffer(len);
    }

    /**
     * Clears the dataset record numbers, the error code and returnQ before pooling, so the caller
     * must not use the list afterwards: a later factory call may hand it to another user.
     */
    public void returnToQ()
    {
        initialise(this);
        addToRetireQ(this);
    }

    private static SourceDataBufferList getRetiredBufferList(int elementsPerStripe,  // elements per stripe vs. size could be different, so allocate
                                                             long startRecordNum,
                                                             int nElements,
                                                             int elementByteSize)
    {

        // This looks up a pooled list by its byte length.
        final SizedRetireBuffer<SourceDataBufferList> matchingRetiredBuffer = getMatchingRetiredBuffer(calcNumberOfBytes(nElements, elementByteSize));
        // The lookup is by the requested byte count, for example 100 elements of 8 bytes look up
        // 800.
        if((matchingRetiredBuffer != null)
                && (!(matchingRetiredBuffer.isQEmpty())))
        {
            //  retired sizes could mean that match.size() < bufferStripe
            SourceDataBufferList match = matchingRetiredBuffer.poll();
            if(match != null)
            {
                // A pooled list with a different stripe count or a too-small backing array is not
                // put back into the pool. Null is returned, so the caller allocates a new list.
                if(match.bufferList.size() != elementsPerStripe
                        || match.bufferList.get(0).backingBufferByteLength < calcNumberOfBytes(nElements, elementByteSize))
                    match = null;
                else
                {
                    // reset sets every buffer's valid lengths back to -1 and clears its channel
                    // definition and display range, so the valid lengths must be set again
                    // afterwards, as both factories do.
                    for(SourceDataBuffer sdb : match.bufferList)
                        sdb.reset(startRecordNum);
                }
            }
            return match;
        }
        return null;
    }

    /**
     * A new list gets the backing length the pool reports for nBytes, so a later retire fits a
     * size class; a pooled list keeps its existing, possibly larger, array and only its valid
     * lengths change.
     */
    public static SourceDataBufferList newSourceDataBufferList(final int elementsPerStripe,
                                                               final long startRecordNum,
                                                               final int nElements,
                                                               final int elementByteSize)
    {
        final int nBytes = calcNumberOfBytes(nElements, elementByteSize);

        final SourceDataBufferList retVal = getRetiredBufferList(elementsPerStripe,
                                                                 startRecordNum,
                                                                 nElements,
                                                                 elementByteSize);
        if (retVal == null)
            return new SourceDataBufferList(elementsPerStripe,
                    startRecordNum,
                    getModifiedLength(nBytes),
                    nElements);
        else
        {
            retVal.setValidDataLengths(nElements, nBytes);
            return retVal;
        }
    }

    /**
     * Same as the overload above, but it records returnQ, also on a reused list, whose returnQ was
     * cleared when it was retired.
     */
    public static SourceDataBufferList newSourceDataBufferList(final int elementsPerStripe,
                                                               final long startRecordNum,
                                                               final int nElements,
                                                               final int elementByteSize,
                                                               final LinkedBlockingQueue<SourceDataBufferList> returnQ)
    {
        final int nBytes = calcNumberOfBytes(nElements, elementByteSize);
        final SourceDataBufferList retVal = getRetiredBufferList(elementsPerStripe,
                                                                 startRecordNum,
                                                                 nElements,
                                                                 elementByteSize);
        if (retVal == null)
            return new SourceDataBufferList(elementsPerStripe,
                    startRecordNum,
                    getModifiedLength(nBytes),
                    nElements,
                    returnQ);
        else
        {
            retVal.returnQ = returnQ;
            retVal.setValidDataLengths(nElements, nBytes);
            return retVal;
        }
    }

    /**
     * Plain int multiplication: callers must keep nElements times elementByteSize within int
     * range, because a larger product wraps.
     */
    private static int calcNumberOfBytes(int nElements, int elementByteSize)
    {
        return nElements * elementByteSize;
    }

    /**
     * A zero stripe count makes an empty list with error code Ok; hasData is false and both record
     * getters return 0.
     */
    public static SourceDataBufferList newShutdownBuffer()
    {
        return new SourceDataBufferList(   0,  // shutdown with no recs, no buffers, no length
                0,
                0,
                0,
                null);
    }

    /**
     * The -1 stripe count skips the constructor loop, so this list is empty like the shutdown one;
     * only the NoDataForRange error code separates them.
     */
    public static SourceDataBufferList newNoDataForRangeBuffer()
    {
        final SourceDataBufferList retVal = new SourceDataBufferList(   -1,  // no data for range with no recs, no buffers, no length
                -1,
                -1,
                -1,
                null);
        retVal.errorCode = SourceDataBufferListErrorCode.NoDataForRange;

        return retVal;
    }

    /**
     * If you ever change the underlying type, you must change this method.
     */
    private List<SourceDataBuffer_double> makeBuffer()    {        return new ArrayList<>();    }

    public SourceDataBuffer getSourceDataBuffer(final int i)
    {
        return bufferList.get(i);
    }

    public int size()
    {
        return bufferList.size();
    }

    /**
     * Writes the same element and byte counts into every buffer; the arrays are not resized, so
     * nBytes can be smaller than the backing length.
     */
    public void setValidDataLengths(final int validDataElementLen, final int nBytes)
    {
        for(SourceDataBuffer_double sdb : bufferList)
        {
            sdb.setValidDataElementLen(validDataElementLen);
            sdb.setValidDataByteLen(nBytes);
        }
    }

    /**
     * Numbers the buffers 0, 1, 2 and so on in list order, overwriting any earlier tags.
     */
    public void setTags()
    {
        int i = 0;
        for(SourceDataBuffer_double sdb : bufferList)
            sdb.tag = i++;
    }

    /**
     * Checks buffer 0 only: false for an empty list and for buffers built with a data length of
     * zero or less, whose array is null.
     */
    public boolean hasData()
    {
        return bufferList.size() > 0
                && (bufferList.get(0).getData() != null);

    }
    /**
     * Falls back to 0 when hasData is false; otherwise returns buffer 0's start record, which
     * every buffer shares after construction or reset.
     */
    public long getStartRecNumber()
    {
        if(hasData())
            return bufferList.get(0).getStartRecNumber();
        else
            return 0;
    }

    /**
     * Reads buffer 0's end record, which reset sets to -1 until something assigns it; returns 0
     * when hasData is false.
     */
    public long getLastRecordRead()
    {
        if(hasData())
            return bufferList.get(0).getEndRecNumber();
        else
            return 0;
    }
}
