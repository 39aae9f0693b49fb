/*
 * A mutable request that can be reused. initialise overwrites the queue, length, zoom, channel
 * list, record range, stats array, display time bounds and progress counter, and it zeroes the
 * counter. requester, statsFlag and allowStretchToFill keep whatever values they had before.
 * calculatedEnd starts equal to the requested end.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request to read a range of records of some channels at a zoom level (records per output point; -1 = fit
 * the whole recording into requestLength points). The reply goes onto returnQueue; bufferDataStats (parallel
 * to requestedChannels) receive the statistics of what was read.
 */
public class ReadRequestBlock
{
    public String requester = "";
    public ArrayList<ChannelInfoRecord> requestedChannels = new ArrayList<>();
    public LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQueue;
    public BufferDataStats[] bufferDataStats;
    public long reqStartRecordNumber = -1;
    public long reqEndRecordNumber = -1;
    /**
     * Set to the requested end by initialise.
     */
    public long calculatedEnd = -1;
    public int requestLength;
    public double zoomLevel = -1;
    public boolean statsFlag = false;
    public long minDisplayTimeNanos = -1;
    public long maxDisplayTimeNanos = -1;
    public boolean allowStretchToFill = false;
    /**
     * Used to report read progress; initialise swaps it for the caller's counter when one is
     * given.
     */
    private AtomicInteger progressPercentage = new AtomicInteger();

    public ReadRequestBlock()
    {
    }

    public ReadRequestBlock(LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQueue, int requestLength,
                            double zoomLevel, DeviceChannels channels, long startRecordNumber, long endRecordNumber,
                            BufferDataStats[] bufferDataStats, long minDisplayTimeNanos, long maxDisplayTimeNanos,
                            AtomicInteger progressPercentage)
    {
        initialise(returnQueue, requestLength, zoomLevel, channels, startRecordNumber, endRecordNumber,
                   bufferDataStats, minDisplayTimeNanos, maxDisplayTimeNanos, progressPercentage);
    }

    public void initialise(LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQueue, int requestLength,
                           double zoomLevel, DeviceChannels channels, long startRecordNumber, long endRecordNumber,
                           BufferDataStats[] bufferDataStats, long minDisplayTimeNanos, long maxDisplayTimeNanos,
                           AtomicInteger progressPercentage)
    {
        this.returnQueue = returnQueue;
        this.requestLength = requestLength;
        this.zoomLevel = zoomLevel;
        // The channels are copied into a new list, so later changes to the source list do not
        // reach the request; null gives an empty list.
        this.requestedChannels = channels == null ? new ArrayList<>() : new ArrayList<>(channels);
        this.reqStartRecordNumber = startRecordNumber;
        this.reqEndRecordNumber = endRecordNumber;
        this.calculatedEnd = endRecordNumber;
        this.bufferDataStats = bufferDataStats;
        this.minDisplayTimeNanos = minDisplayTimeNanos;
        this.maxDisplayTimeNanos = maxDisplayTimeNanos;
        // A counter the caller passes in is shared, not copied, so the caller sees progress; it is
        // still reset to 0 here.
        this.progressPercentage = progressPercentage == null ? new AtomicInteger() : progressPercentage;
        this.progressPercentage.set(0);
    }

    /** Progress of the read in percent x 100. */
    public AtomicInteger getProgressPercentage()
    {
        // Returns the same shared counter object, not a snapshot.
        return progressPercentage;
    }
}
