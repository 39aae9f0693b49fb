/*
 * Turns a record range into one statistics read on a stream source view, then blocks on a private
 * queue until the reply arrives. The view is created on the first call and reused after that. The
 * read method is synchronized, so calls wait for each other and take replies from the shared queue
 * one at a time. The error code of the last reply is kept for getReadRequestErrorCode.
 */
package statsGrid;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the statistics (min, max, mean, RMS per channel) of a record range of a stream source,
 * waiting for the reply.
 */
public class StatsDataView {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatsDataView.class);
    private static final int POINTS = 1024;

    private final StreamSource streamSource;
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQueue = new LinkedBlockingQueue<>();
    private StreamSourceView view;
    private SourceDataBufferListErrorCode readRequestErrorCode = SourceDataBufferListErrorCode.Ok;

    public StatsDataView(StreamSource streamSource) {
        this.streamSource = streamSource;
    }

    /** The buffers of the records start..end with full statistics, or null when interrupted. */
    public synchronized GroupedSourceDataBufferLists groupedSourceDataBufferLists(long startRecNo, long endRecNo) {
        if (view == null) {
            view = streamSource.createView();
            view.setViewOwner("StatsGrid");
        }
        DeviceChannels deviceChannels = streamSource.getDeviceChannels();
        BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
        // Records per point, never below 1: records 0..4096 give 4096 / 1024 = 4.0, while 0..500
        // gives 1.
        double zoomLevel = Math.max(1d, (endRecNo - startRecNo) / (double) POINTS);
        ReadRequestBlock rrb = new ReadRequestBlock(replyQueue, POINTS, zoomLevel, deviceChannels, startRecNo, endRecNo,
                bufferDataStats, -1, -1, null);
        rrb.statsFlag = true;
        view.readData(rrb);
        try {
            GroupedSourceDataBufferLists reply = replyQueue.take();
            readRequestErrorCode = reply.errorCode;
            return reply;
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted reading statistics", e);
            // Restores the interrupt flag so callers can see it, and the stored error code keeps
            // the previous reply's value.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public SourceDataBufferListErrorCode getReadRequestErrorCode() {
        return readRequestErrorCode;
    }
}
