/*
 * Decodes a packed stream of sample records into per-group sample buffers and also updates each
 * channel's most-recent value. The constructor creates one SourceDataBufferList per channel group.
 * copyFromByteBuffer or copyFromByteBuffer_NEW then walk the bytes record by record. For each
 * record they find the channel group matching its device group id, read one value per
 * device-enabled channel, and write it to the next row of the buffer list chosen by the channels'
 * sorted group id. A list built with no groups acts as a shutdown marker, which isShutdownList
 * recognises.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;
import com.quarch.qc.utils.SimpleTimer;
import com.quarch.qc.utils.TimeUnit;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import utils.MovingStats;

public class SourceDataGroupList
{

    /**
     * Built by position in channelGroupList, but the copy methods index it by the channels' sorted
     * group id. The two agree only when each group sits at the position equal to its sorted id, as
     * StreamHeaderBaseData.postXMLInit arranges.
     */
    private final SourceDataBufferList[] outerGroupBufferList;
    private final int groupCount;
    private final ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList;

    /**
     * Scratch copy used only by copyFromByteBuffer_NEW. It starts at 100,000 bytes and is replaced
     * by a larger array when a buffer holds more; it is never shrunk.
     */
    private byte[] byteArray;
    /**
     * Static, so every instance adds to it and the printed average covers calls from all lists.
     */
    private static MovingStats movingStats;


    static
    {
        movingStats = new MovingStats();
    }

    {
        byteArray = new byte[100_000];
    }


    //==========================================================================================================================
    public SourceDataGroupList( ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList, long startRecordNum, final int[] groupStripes, LinkedBlockingQueue<SourceDataGroupList> returnQ )
    {
        this.channelGroupList = channelGroupList;
        groupCount = channelGroupList.size();
        this.outerGroupBufferList = new SourceDataBufferList[getGroupCount()];

        for(int i=0;i<getOuterGroupBufferList().length;i++)
        {
            // Each buffer list gets one slot per device-enabled channel and this group's stripe.
            // groupStripes needs at least as many entries as there are channel groups, or this
            // indexing throws.
            this.outerGroupBufferList[i] = SourceDataBufferList.newSourceDataBufferList( channelGroupList.get(i).getDetailsDeviceEnabledList().size(), startRecordNum, groupStripes[i], 8,null );

        }
    }

    //==========================================================================================================================
    public static SourceDataGroupList newSourceDataGroupList( ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList, long startRecordNum, final int[] groupStripes, LinkedBlockingQueue<SourceDataGroupList> returnQ )
    {
        SourceDataGroupList retVal = new SourceDataGroupList( channelGroupList,startRecordNum, groupStripes, returnQ );

        return retVal;
    }

    //==========================================================================================================================
    public void setBuffers( ByteBuffer byteBuffer )
    {
    }


    //==========================================================================================================================
    public void copyFromByteBuffer( ByteBuffer byteBuffer, int deviceGroupId, int groupIdLimit )
    {
        // Reads records straight from the buffer, advancing its position in the buffer's own byte
        // order. bufferListIndx holds the next row to write for each sorted group, so successive
        // records of one group land in rows 0, 1, 2 and so on.
        int groupCount = getGroupCount();
        int[] bufferListIndx = new int[groupCount];
        // Passing -1 means every record starts with its own 2-byte group id. Any other value is
        // used for all records, and no id bytes are read.
        boolean getGroupFromBuffer = (deviceGroupId==-1);

        while( byteBuffer.hasRemaining() )
        {
            if( getGroupFromBuffer)
            {
                // A single trailing byte cannot hold an id, so decoding stops.
                if( byteBuffer.remaining() < 2 ) return;
                deviceGroupId = byteBuffer.getShort();
            }

            if(deviceGroupId==-1) return;
            if(deviceGroupId<-1) return;
            // With a fixed id, an id at or past the limit ends decoding at once. An id read from
            // the buffer that is at or past the limit skips the body below, so only its 2 bytes
            // are consumed and the next two bytes are read as a new id.
            if( !getGroupFromBuffer && deviceGroupId>=groupIdLimit ) return;
            if( deviceGroupId<groupIdLimit )
            {
                StreamHeaderBaseData.ChannelGroup channelGroup = getChannelGroupByDeviceGroupId( deviceGroupId );
                if( channelGroup==null ) return;
                ArrayList<ChannelInfoRecord> cirDetailsList = channelGroup.getDetailsDeviceEnabledList();
                if( cirDetailsList.isEmpty() ) return;
                // The first channel's sorted group id picks the target buffer list; a value
                // outside 0 to groupCount-1 stops decoding.
                int sortedGroupId = cirDetailsList.get(0).getSortedGroupId();
                if( sortedGroupId<0 || sortedGroupId>=groupCount ) return;
                int noElements = cirDetailsList.size();
                for( int elementIdx=0; elementIdx<noElements; elementIdx++)
                {
                    ChannelInfoRecord cir = cirDetailsList.get(elementIdx);
                    // Digital channels take one signed byte and analog channels a 4-byte int. A
                    // group with one digital and two analog channels therefore has 1+4+4 = 9 bytes
                    // per record, plus 2 when ids come from the stream.
                    boolean isDigital = cir.getScalableUnits().isTypeDigital;
                    double value;

                    if (isDigital)
                    {
                        if( !byteBuffer.hasRemaining() )
                            continue;
                        byte b = byteBuffer.get();
                        // The byte 0x80 marks a missing sample and becomes NoValueAvailable; any
                        // other byte keeps its signed value, e.g. 0xFF gives -1.
                        if(b==(byte)0x80)
                            value = ChannelInfoRecord.NoValueAvailable;
                        else
                            value = b;
                    }
                    else
                    {
                        // With fewer than 4 bytes left the channel is skipped and one byte is
                        // consumed, so the loop still moves toward the end of the buffer.
                        if( (byteBuffer.limit() - byteBuffer.position()) < 4 )
                        {
                            if( byteBuffer.hasRemaining() )
                                byteBuffer.get();
                            continue;
                        }

                        int i = byteBuffer.getInt();
                        if(i==0x8000_0000)
                            value = ChannelInfoRecord.NoValueAvailable;
                        else
                            value = i;
                    }

                    cir.setMostRecentNewValue( value );
                    SourceDataBuffer_double sdb = (SourceDataBuffer_double) getOuterGroupBufferList()[sortedGroupId].getSourceDataBuffer( elementIdx );
                    if( sdb.getData()==null ) return;
                    // Rows past the buffer's element count are not stored, but the channel's
                    // most-recent value has already been updated.
                    if( bufferListIndx[sortedGroupId]<sdb.getElementCount() )
                        sdb.setValue( bufferListIndx[sortedGroupId], value );
                }
                // Runs after every channel of the record is read, so most-recent values and record
                // numbers advance once per record, not once per channel.
                for( ChannelInfoRecord cir: cirDetailsList )
                {
                    cir.updateMostRecentValue();
                    cir.incrementMostRecentRecNo();
                }

                // Only this sorted group's row counter advances; other groups keep their own.
                bufferListIndx[sortedGroupId]++;
            }
        }
    }



    //==========================================================================================================================
    public void copyFromByteBuffer_NEW( ByteBuffer byteBuffer, int deviceGroupId, int groupIdLimit )
    {
        int groupCount = getGroupCount();
        int[] bufferListIndx = new int[groupCount];
        boolean getGroupFromBuffer = (deviceGroupId==-1);

        // Same decoding as copyFromByteBuffer, but on a copy of the remaining bytes. The position
        // is put back afterwards, so the caller's ByteBuffer is not consumed. Guava's
        // Shorts.fromBytes and Ints.fromBytes combine bytes most significant first, whatever order
        // the buffer is set to.
        int bufferPosStart = byteBuffer.position();
        int byteArraySize = byteBuffer.limit() - bufferPosStart;
        if( byteArray.length < byteArraySize )
            byteArray = new byte[byteArraySize];
        byteBuffer.get( byteArray, 0, byteArraySize );
        byteBuffer.position( bufferPosStart );
        int byteArrayIndex = 0;

        // Time is recorded and printed only when the loop ends normally; the early returns below
        // skip it.
        SimpleTimer timer = new SimpleTimer();
        timer.setTimeUnits( TimeUnit.TimeUnits.MICROSECONDS );
        timer.start();

        while( byteArrayIndex < byteArraySize )
        {
            if( getGroupFromBuffer )
            {
                // Here a short tail breaks out of the loop instead of returning, so the timing is
                // still recorded.
                if( (byteArraySize - byteArrayIndex) < 2 )
                    break;
                deviceGroupId = Shorts.fromBytes( byteArray[byteArrayIndex], byteArray[byteArrayIndex+1] );
                byteArrayIndex += 2;
            }

            if(deviceGroupId<= -1)
                return;
            if( !getGroupFromBuffer && deviceGroupId>=groupIdLimit )
                return;
            if( deviceGroupId<groupIdLimit )
            {
                StreamHeaderBaseData.ChannelGroup channelGroup = getChannelGroupByDeviceGroupId( deviceGroupId );
                if( channelGroup==null )
                    return;
                ArrayList<ChannelInfoRecord> cirDetailsList = channelGroup.getDetailsDeviceEnabledList();
                if( cirDetailsList.isEmpty() )
                    return;
                int sortedGroupId = cirDetailsList.getFirst().getSortedGroupId();
                if( sortedGroupId<0 || sortedGroupId>=groupCount )
                    return;
                int noElements = cirDetailsList.size();
                for( int elementIdx=0; elementIdx<noElements; elementIdx++)
                {
                    ChannelInfoRecord cir = cirDetailsList.get(elementIdx);
                    boolean isDigital = cir.getScalableUnits().isTypeDigital;
                    double value;

                    if (isDigital)
                    {
                        if( byteArrayIndex >= byteArraySize )
                            continue;
                        byte b = byteArray[byteArrayIndex];
                        byteArrayIndex++;
                        if(b==(byte)0x80)
                            value = ChannelInfoRecord.NoValueAvailable;
                        else
                            value = b;
                    }
                    else
                    {
                        // For an analog channel with under 4 bytes left, the index moves one byte
                        // and that channel is skipped.
                        if( (byteArraySize - byteArrayIndex) < 4 )
                        {
                            byteArrayIndex++;
                            continue;
                        }

                        int i = Ints.fromBytes( byteArray[byteArrayIndex+0], byteArray[byteArrayIndex+1], byteArray[byteArrayIndex+2], byteArray[byteArrayIndex+3] );
                        byteArrayIndex += 4;
                        if(i==0x8000_0000)
                            value = ChannelInfoRecord.NoValueAvailable;
                        else
                            value = i;
                    }

                    cir.setMostRecentNewValue( value );
                    SourceDataBuffer_double sdb = (SourceDataBuffer_double) getOuterGroupBufferList()[sortedGroupId].getSourceDataBuffer( elementIdx );
                    if( sdb.getData()==null ) return;
                    if( bufferListIndx[sortedGroupId]<sdb.getElementCount() )
                        sdb.setValue( bufferListIndx[sortedGroupId], value );
                }
                for( ChannelInfoRecord cir: cirDetailsList )
                {
                    cir.updateMostRecentValue();
                    cir.incrementMostRecentRecNo();
                }

                bufferListIndx[sortedGroupId]++;
            }
        }

        timer.stop();
        movingStats.addValue( timer.elapsedTime() );
        System.out.println("buffer size: "+byteBuffer.limit()+", averaged time: "+((int)movingStats.mean()+" uS"));
    }

    //==========================================================================================================================
    private StreamHeaderBaseData.ChannelGroup getChannelGroupByDeviceGroupId(int deviceGroupId)
    {
        // Linear search on the groupId field, not on list position. It returns the first match, or
        // null, which makes the copy methods stop decoding.
        for( StreamHeaderBaseData.ChannelGroup channelGroup: getChannelGroupList())
            if(channelGroup.groupId==deviceGroupId)
                return channelGroup;
        return null;
    }





    //==========================================================================================================================
    public static SourceDataGroupList newShutdownBuffer( ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList )
    {
        // Passing an empty channel list yields zero groups and zero buffer lists, which
        // isShutdownList reports as a shutdown marker.
        int groupCountLocal = channelGroupList.size();
        int[] groupStripes = new int[groupCountLocal];
        return new SourceDataGroupList( new ArrayList<>(), -1, groupStripes, null );
    }

    //==========================================================================================================================
    public boolean isShutdownList()
    {
        return getOuterGroupBufferList().length==0;
    }


    //==========================================================================================================================
    public void returnToQ()
    {
    }

    //==========================================================================================================================
    //==========================================================================================================================
    public int getGroupCount()
    {
        return groupCount;
    }

    public SourceDataBufferList[] getOuterGroupBufferList()
    {
        return outerGroupBufferList;
    }

    public ArrayList<StreamHeaderBaseData.ChannelGroup> getChannelGroupList()
    {
        return channelGroupList;
    }
}
