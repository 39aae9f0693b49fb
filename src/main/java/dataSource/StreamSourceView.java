package dataSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reader of a stream source's recording (the main chart, the timeline, an export ...): reads run in the
 * background on the view's own read-only FileSource, and each reply goes onto the request's return queue.
 */
public class StreamSourceView
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamSourceView.class);

    /** Whether the view's last read is free for a new one, being filled, or ready to be drawn. */
    public static class ViewStatus
    {
        private enum State { FREE, FILLING, READY }

        private volatile State state = State.FREE;

        public boolean isFree()     { return state == State.FREE; }
        public boolean isFilling()  { return state == State.FILLING; }
        public boolean isReady()    { return state == State.READY; }
        public void setFree()       { state = State.FREE; }
        public void setFilling()    { state = State.FILLING; }
        public void setReady()      { state = State.READY; }
    }

    public final FileSource roFileSource;
    public final ViewStatus status = new ViewStatus();
    private final StreamSource streamSource;
    private final int viewIndex;
    private volatile GroupedSourceDataBufferLists dataBufferList = null;
    private volatile String viewOwner = null;
    private volatile Lock readLock = null;
    private volatile boolean allowSimultaneousReads = true;
    private Consumer<Long> readTimeConsumer = t -> {};
    private Consumer<Double> rateConsumer = r -> {};
    private Consumer<Boolean> partialReadsConsumer = b -> {};
    private Consumer<Long> diskBytesReadConsumer = b -> {};
    private final ExecutorService readExecutor;

    StreamSourceView(StreamSource streamSource, FileSource roFileSource, int viewIndex)
    {
        this.streamSource = streamSource;
        this.roFileSource = roFileSource;
        this.viewIndex = viewIndex;
        readExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ViewRead-" + viewIndex);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Reads in the background; the result (or a "no data for range" reply if the read fails) goes onto
     * rrb.returnQueue.
     */
    public void readData(ReadRequestBlock rrb)
    {
        readExecutor.submit(() -> {
            Lock lock = allowSimultaneousReads ? null : readLock;
            if (lock != null)
                lock.lock();
            long start = System.nanoTime();
            try
            {
                long bytesRead = roFileSource.readData(rrb, viewOwner, partialReadsConsumer);
                long elapsed_nS = System.nanoTime() - start;
                readTimeConsumer.accept(elapsed_nS);
                diskBytesReadConsumer.accept(bytesRead);
                if (elapsed_nS > 0)
                    rateConsumer.accept(bytesRead * 1e9 / elapsed_nS);
            }
            catch (RuntimeException e)
            {
                LOGGER.error("Read failed", e);
                if (rrb.returnQueue != null)
                    rrb.returnQueue.add(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
            }
            finally
            {
                if (lock != null)
                    lock.unlock();
            }
        });
    }

    /**
     * Copies a record range of the recording into a new recording folder (one struct per indexed file set);
     * each struct is marked complete when done.
     */
    public void saveRangeAs(SaveDataStructList saveDataStructList)
    {
        try
        {
            roFileSource.saveRangeAs(saveDataStructList);
        }
        finally
        {
            for (int i = 0; i < saveDataStructList.size(); i++)
                saveDataStructList.get(i).complete.set(true);
        }
    }

    public FileSource getRoFileSource()
    {
        return roFileSource;
    }

    public long getSamplePeriod_nS()
    {
        return streamSource.getSamplePeriod_nS();
    }

    public int getSamplePeriodUS()
    {
        return (int) (getSamplePeriod_nS() / 1000);
    }

    public GroupedSourceDataBufferLists getDataBufferList()
    {
        return dataBufferList;
    }

    public void setDataBufferList(GroupedSourceDataBufferLists dataBufferList)
    {
        this.dataBufferList = dataBufferList;
    }

    /** True once the recording holds at least one record. */
    public boolean isHasData()
    {
        try
        {
            return roFileSource.getStreamFileIndex() != null
                    && roFileSource.getLastRecordNumber() >= roFileSource.getFirstRecordNumber();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /** {last record number, its time stamp (ms)}. */
    public long[] getLastRecNoStamp()
    {
        return roFileSource.getLastRecNoStamp();
    }

    public void setViewOwner(String viewOwner)
    {
        this.viewOwner = viewOwner;
    }

    public void setReadLock(Lock readLock)
    {
        this.readLock = readLock;
    }

    public void setAllowSimultaneousReads(boolean allowSimultaneousReads)
    {
        this.allowSimultaneousReads = allowSimultaneousReads;
    }

    public void setReadTimeConsumer(Consumer<Long> readTimeConsumer)
    {
        this.readTimeConsumer = readTimeConsumer;
    }

    public void setRateConsumer(Consumer<Double> rateConsumer)
    {
        this.rateConsumer = rateConsumer;
    }

    public void setPartialReadsConsumer(Consumer<Boolean> partialReadsConsumer)
    {
        this.partialReadsConsumer = partialReadsConsumer;
    }

    public void setDiskBytesReadConsumer(Consumer<Long> diskBytesReadConsumer)
    {
        this.diskBytesReadConsumer = diskBytesReadConsumer;
    }

    /** Stops the view's reads and removes it from its source. */
    public void shutdown()
    {
        shutdownNoDelete();
        streamSource.removeView(this);
    }

    /** Stops the view's reads and closes its files, leaving it registered with its source. */
    public void shutdownNoDelete()
    {
        readExecutor.shutdownNow();
        roFileSource.shutdown();
    }
}
