/*
 * Fetches the values of every channel for one record number from the stream source and reports
 * them asynchronously. initialize lazily opens view 0 of the chart window's stream source, and
 * readOneRecord calls it on each use, so it retries while no view exists. Each read posts a
 * one-record request with its own reply queue. A virtual thread then waits for the reply and
 * passes each channel's scaled value and units, or ValueResult.NO_VALUE, to the caller's consumer
 * on that thread.
 */
package cursorValues;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import com.quarch.qc.utils.ScalableUnits;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleRecordValues
{
    private final static Logger LOGGER = LoggerFactory.getLogger( SingleRecordValues.class );

    private final ChartWindowController chartWindowController;
    private final ExecutorService executorService;

    /**
     * Set once a view exists; after that, initialize never asks for a new view.
     */
    private boolean isInitialized = false;
    private StreamSource streamSource;
    private StreamSourceView dataView;

    public SingleRecordValues( ChartWindowController chartWindowController )
    {
        this.chartWindowController = chartWindowController;
        executorService = Executors.newVirtualThreadPerTaskExecutor();
    }

    /**
     * Returns true once a view is open. A null view leaves isInitialized false, so the next call
     * tries again.
     */
    public boolean initialize()
    {
        if( isInitialized ) return true;

        streamSource = chartWindowController.getStreamSource();
        dataView = streamSource.createView( 0 );

        if( dataView != null )
        {
            isInitialized = true;
            return true;
        }

        return false;
    }

    /**
     * Returns as soon as the request is posted. resultConsumer is then called once per channel
     * buffer in the reply, on an executor thread rather than the caller's thread. If no view can
     * be opened, it is never called.
     */
    public void readOneRecord( long recordNumber, BiConsumer<ChannelInfoRecord, ValueResult> resultConsumer )
    {
        boolean initialized = initialize();

        if( !initialized )
        {
            LOGGER.error( "SingleRecordValues not initialized before readOneRecord call" );
            return;
        }

        DeviceChannels deviceChannels = streamSource.getDeviceChannels();
        // One stats entry per device channel, matching the channel list given to the request.
        BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull( deviceChannels.size() );

        // The range recordNumber to recordNumber + 1 covers exactly one record, and the reply is
        // posted to a queue owned by this request.
        LinkedBlockingQueue<GroupedSourceDataBufferLists> requestReplyQueue = new LinkedBlockingQueue<>();
        ReadRequestBlock singleRecordRequestBlock = new ReadRequestBlock( requestReplyQueue,
                1, 1.0, deviceChannels, recordNumber, recordNumber + 1,
                bufferDataStats, -1, -1, null );

        singleRecordRequestBlock.statsFlag = false;
        dataView.readData( singleRecordRequestBlock );

        // The wait on take() happens on a virtual thread, so the caller is not blocked.
        executorService.submit( () ->
        {
            try
            {
                // The queue belongs to this request, so the reply taken is the one for this
                // request.
                GroupedSourceDataBufferLists groupedBuffers = requestReplyQueue.take();
                SourceDataBufferList[] groupedList = groupedBuffers.getGroupedList();

                for( SourceDataBufferList sourceDataBufferList : groupedList )
                {
                    for( SourceDataBuffer_double buffer : sourceDataBufferList.bufferList )
                    {
                        ChannelInfoRecord channelInfoRecord = buffer.getChanelDefinition();

                        // A channel with no samples for this record reports NO_VALUE.
                        if( buffer.getElementCount() <= 0 )
                        {
                            resultConsumer.accept( channelInfoRecord, ValueResult.NO_VALUE );
                            continue;
                        }

                        double rawValue = buffer.getValueAsDouble( 0 );
                        // NaN or infinite readings also report NO_VALUE.
                        if( Double.isNaN( rawValue ) || !Double.isFinite( rawValue ) )
                        {
                            resultConsumer.accept( channelInfoRecord, ValueResult.NO_VALUE );
                            continue;
                        }


                        // Scaled the same way as the live summary grid; e.g. a modifier of 1 turns
                        // 2500 into 2.5.
                        int modifier = ScalableUnits.getUnitModifier( Math.abs( rawValue ) );
                        double value = rawValue / Math.pow( 1000.0, modifier );
                        String units = "";

                        // Digital channels get an empty units string.
                        if( !channelInfoRecord.isDigital() )
                        {
                            ScalableUnits scalableUnits = channelInfoRecord.getScalableUnits();
                            units = scalableUnits.getUnitsStringFor( modifier );
                        }

                        resultConsumer.accept( channelInfoRecord,
                            new ValueResult( value, units ) );
                    }

                }
            }
            catch( InterruptedException e )
            {
                // The interrupt can only come from take(), so no channel of this record is
                // reported.
                LOGGER.error( "Interrupted while reading single record values", e );
            }
        } );
    }
}
