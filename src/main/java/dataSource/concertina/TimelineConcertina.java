/*
 * Reduces the records a DataStreamView still has to read into at most requestLength output points,
 * four values per point per channel, and records the inclusive record range behind each point.
 * Block size is recomputed every step from records left over points left, so any remainder spreads
 * across later points. The new bucket list replaces the old one only after the loop ends.
 */
package dataSource.concertina;

import Channels.ChannelInfoRecord;

import dataSource.BufferDataStats;
import dataSource.DataStreamView;
import dataSource.PixelPerfectReduction;
import dataSource.SourceDataBufferList;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Squeezes a live stream's whole recording into a fixed number of output points (the timeline while
 * streaming): the records still to read are spread evenly over the points left, each point's range
 * reduced to a pixel stripe (first, min, max, last) and remembered as a bucket.
 */
public class TimelineConcertina
{
    private static final int STRIPE_VALUES = 4;

    private ChannelConcertinaBucketList bucketList = new ChannelConcertinaBucketList();

    public ChannelConcertinaBucketList getBucketList()
    {
        return bucketList;
    }

    public void doConcertina(ArrayList<ChannelInfoRecord> channels, int requestLength, double zoomLevel, int startIndex,
                             SourceDataBufferList out, int stripeLength, DataStreamView dataStreamView,
                             int[] validLengths, ArrayList<BufferDataStats> bufferDataStats, long[] diskReadByteCounts,
                             Consumer<Boolean> skippedReadsConsumer)
    {
        ChannelConcertinaBucketList buckets = new ChannelConcertinaBucketList();
        PixelPerfectReduction reduction = new PixelPerfectReduction();
        long toRead = dataStreamView.totalNumRecordsToRead();
        // Each point takes four slots, so point startIndex 10 starts at slot 40.
        int outIdx = startIndex * STRIPE_VALUES;
        int pointsLeft = requestLength;
        long rangeStart = dataStreamView.getNextRangeStart();
        while (pointsLeft > 0 && toRead > 0 && !dataStreamView.isEndOfData())
        {
            // Example: 1000 records over 300 points asks for ceil(3.33) = 4; 10 records over 300
            // points asks for 1, raised to 4, so no block request is shorter than four records.
            int length = (int) Math.max(STRIPE_VALUES, Math.ceil((double) toRead / pointsLeft));
            SourceDataBufferList stripe = dataStreamView.getNextBlock(length);
            int read = stripe.getSourceDataBuffer(0).getValidDataElementLen();
            // The first channel's valid length is used as the count for every channel; zero or
            // less returns the block to its queue and ends the read.
            if (read <= 0)
            {
                stripe.returnToQ();
                break;
            }
            for (int channel = 0; channel < channels.size(); channel++)
            {
                // A full output buffer ends the channel loop for this block, leaving later
                // channels unfilled, yet the bucket and output index still advance.
                if (outIdx + STRIPE_VALUES > out.bufferList.get(channel).getData().length)
                    break;
                reduction.initialise(stripe.bufferList.get(channel), read, false, bufferDataStats.get(channel));
                double[] values = reduction.getNextPPStripe(channels.get(channel).getSampleTime_nS());
                // validLengths grows only when a stripe is produced, while disk bytes are counted
                // either way.
                if (values != null)
                {
                    PixelPerfectReduction.stripeToBufferListData(out.bufferList.get(channel).getData(), outIdx, channel, values);
                    validLengths[channel] += STRIPE_VALUES;
                }
                diskReadByteCounts[channel] += stripe.bufferList.get(channel).getDiskReadByteCount();
            }
            // Example: start 100 with 4 records read gives bucket 100..103, and the next range
            // starts at 104.
            buckets.add(new ConcertinaBucket(rangeStart, rangeStart + read - 1));
            rangeStart += read;
            toRead -= read;
            outIdx += STRIPE_VALUES;
            pointsLeft--;
            stripe.returnToQ();
        }
        skippedReadsConsumer.accept(false);
        // Assigned only after the loop, so the list being built is not exposed while it fills.
        bucketList = buckets;
    }
}
