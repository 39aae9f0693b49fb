package application;

import Channels.ChannelInfoRecord;

import annotations.Annotation;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.UnitConverter;
import com.quarch.qc.utils.pairs.ObjectObjectPair;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSourceView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

/**
 * Base CSV exporter: run() reads blocks into replyQ on readThread, while toCSV() on the writer
 * thread turns them into lines through csvGetNextLine().
 */
public abstract class DataCSVExporter implements Runnable, CSVIOif
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataCSVExporter.class);

    /**
     * Shared by reader and writer thread names, so each exported instance takes two numbers.
     */
    static int uID = 0;

    protected String headerString = null;

    protected boolean terminateFromDataRead = false;

    protected final StreamSourceView dataView;
    protected final SaveDataStruct saveDataStruct;
    protected final CSVOptions csvOptions;

    protected List<Annotation> sortedAnnotations = null;

    /**
     * Built here but only started in toCSV(), after the file count and header are set up.
     */
    protected Thread readThread = new Thread(this);
    /**
     * Written by the writer thread and polled by the read thread, hence volatile.
     */
    protected volatile boolean terminateReadThread = false;

    protected int fileSetDataFields;

    protected LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<>();
    /**
     * Handshake flag: the writer sets it when it takes a block, and the reader clears it before
     * issuing the next read.
     */
    protected AtomicBoolean dataProcessingBegun = new AtomicBoolean(false);
    protected boolean useOneFile = false;
    protected long requiredLinesInCurrentFile = 0;
    protected long countLinesInCurrentFile = 0;
    protected long countTotalLines = 0;

    protected GroupedSourceDataBufferLists dataForProcessing = null;
    protected int[] dataProcessingIdx;
    protected boolean[] dataHasBeenUsed;

    protected Map<ChannelInfoRecord, Integer> channelColumnIndices;

    protected ObjectObjectPair<Integer, UnitConverter.Unit> timeDivisorUnitPair;


    public DataCSVExporter(StreamSourceView dataView,  SaveDataStruct saveDataStruct, CSVOptions csvOptions)
    {
        this.dataView = dataView;
        this.saveDataStruct = saveDataStruct;
        this.csvOptions = csvOptions;

        if(saveDataStruct.annotations != null)
        {
            sortedAnnotations = saveDataStruct.annotations.getSortedAnnotationList();
        }

        // name the read thread
        readThread.setName("DataCSVReader_" + uID++);
    }

    protected void initialise()
    {
        long dt_nS = this.dataView.getSamplePeriod_nS();
        timeDivisorUnitPair = UnitConverter.time_nS_divisor_unit(dt_nS);

        // long way to do ceilling of integer division
        long fileCount = this.csvOptions.dataSetLines/this.csvOptions.linesPerFile;
        if(fileCount*this.csvOptions.linesPerFile < this.csvOptions.dataSetLines)
            fileCount += 1;
        this.csvOptions.setNumberOfFiles((int)fileCount);

        this.csvOptions.createFileIndexFormat();

        // Must run after timeDivisorUnitPair is set, because the header uses its time unit.
        createHeaderString();
    }

    /**
     * A user type takes priority; otherwise the annotation type's own string is used.
     */
    protected String annotationTypeToString(final Annotation anno)
    {
        String retVal = null;

        if(anno.getUserType() != null)
            retVal = anno.getUserType();

        if(retVal == null)
            retVal = anno.getAnnotationType().toString();

        return retVal;
    }

    protected String textDataToString(final Annotation anno)
    {
        StringBuilder sb = new StringBuilder();
        if(anno.getText() != null)
        {
            for(String s : anno.getText())
                sb.append(s);
        }

        if(anno.getAdditionText() != null)
        {
            for(String s : anno.getAdditionText())
                sb.append(s);
        }

        String retVal = sb.toString();
        // Double quotes become single quotes so the text cannot close its quoted CSV field, e.g.
        // say "hi" becomes say 'hi'.
        retVal = retVal.replaceAll("\"", "'");
        return retVal;
    }

    protected void getLineAnnotations(StringBuilder sb, long thisRecord, String delimiter)
    {
        // only add annotations if the list is not null
        if(sortedAnnotations != null)
        {
            boolean annoFound = false;
            // Every annotation starting on this record adds its own type/text column pair, so two
            // on one record give four columns.
            for (Annotation anno : sortedAnnotations)
            {
                // new annotation type
                if (anno.getStartRecordNumber() == thisRecord)
                {
                    // add a CSV delimiter
                    sb.append(delimiter);

                    sb.append("\"").append(annotationTypeToString(anno)).append("\"");
                    sb.append(delimiter);
                    sb.append("\"").append(textDataToString(anno)).append("\"");

                    annoFound = true;
                }
            }

            // if no annotations were added instead add some empty columns
            if(!annoFound)
            {
                // Two empty columns keep the row aligned with the Annotation Type and Annotation
                // Text header columns.
                sb.append(delimiter);
                sb.append(delimiter);
            }
        }
    }

    /**
     * returns the host date and time of a row as a string
     * @param timeStampOfRow_nS timestamp of the sample record relative to the recording start in nS
     */
    protected String getHostTime(long timeStampOfRow_nS)
    {
        long initialTime_nS = AppProperties.getInstance().getRecordingStartDateTime_nS();

        // Example: an offset of 1_500_000_000 nS is split below into 1 s and 500_000_000 nS.
        long absoluteTime_nS = initialTime_nS + timeStampOfRow_nS;

        Instant instant = Instant.ofEpochSecond(absoluteTime_nS/1_000_000_000L, absoluteTime_nS%1_000_000_000L);
        // Uses the host's default time zone, so the same data prints differently on differently
        // configured hosts.
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss.SSSSSSSSS");
        return dateTime.format(formatter);
    }

    /**
     * shows an alert dialog with an error message on the FX thread
     * @param exception exception was caught requiring the alert dialog
     */
    protected void showAlertDialog(final IOException exception)
    {
        // The Alert is built on the FX thread because this method is called from the writer
        // thread.
        JavaFXUtilities.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(Globals.primaryStage);
                alert.setTitle("Error Exporting to CSV");
                alert.setHeaderText("An error occurred exporting to CSV");
                String message = exception.getMessage();
                alert.setContentText(message);
                alert.showAndWait();
            }
        });
    }

    /**
     * Called once per file; the total line count is not reset, so record numbers keep running
     * across files.
     */
    protected void setRequiredLinesInCurrentFile(boolean useOneFile, long linesPerFile)
    {
        // reset the required lines count
        countLinesInCurrentFile = 0;

        requiredLinesInCurrentFile = linesPerFile;

        this.useOneFile = useOneFile;
    }

    protected void setDataForProcessing(GroupedSourceDataBufferLists dataBufferList)
    {
        // now we have data - hive off the first block and let it get processed by the
        // client; we can then read the remaining blocks in while that's happening
        dataForProcessing = dataBufferList;

        // now set up the read pointers for each buffer
        // assume the buffers in the list are all of the same type

        // when releasing the data, keep the previous array size

        int newArraySize;

        // Releasing keeps the old length so the index arrays stay usable. This relies on a block
        // having been set before.
        if(dataForProcessing==null)
            newArraySize = dataProcessingIdx.length;
        else
            newArraySize = dataBufferList.size();

        // Fresh arrays zero every index, so each new block is read from element 0 in every group.
        dataProcessingIdx = new int[newArraySize];
        dataHasBeenUsed = new boolean[newArraySize];
    }

    /**
     * writes the selected data range out to one or more CSV files
     */
    protected void toCSV()
    {
        boolean done = false;
        int thisFileIdx = 1;
        String path = csvOptions.csvFile.getPath();
        // The path must contain a '.', otherwise substring(0, -1) throws.
        int pos = path.lastIndexOf(".");
        String fNameBase = path.substring(0, pos);
        String fNameExt = path.substring(pos);
        long linesPerFile;

        // With forceOneFile the single file is sized to take every record in the range.
        if(csvOptions.forceOneFile)
            linesPerFile = saveDataStruct.getNumberOfRecords();
        else
            linesPerFile = csvOptions.linesPerFile;

        // record just how many files we're going to be saving
        saveDataStruct.setNumberOfFiles(csvOptions.getNumberOfFiles());

        // kick off any reads now the rest is set up
        readThread.start();

        // spin here until we're told to stop saving
        List<File> csvFilesWritten = new ArrayList<>();
        while(!done)
        {
            // we want to also be able to terminate if we're told to
            if(saveDataStruct.terminate.get())
                done = true;

            try
            {
                saveDataStruct.incrementFileCount();

                saveDataStruct.setFileCopyPercent(0);

                // read out the next set of lines; the last file ends at the range's last record
                setRequiredLinesInCurrentFile(csvOptions.forceOneFile, Math.min(linesPerFile, saveDataStruct.getNumberOfRecords() - countTotalLines));

                // now create the file name
                String fileName = csvOptions.createFileName(fNameBase, thisFileIdx);

                FileWriter fw = new FileWriter(fileName + fNameExt);
                BufferedWriter writer = new BufferedWriter(fw);

                File f = new File(fileName + fNameExt);
                saveDataStruct.setCurrentDestFileName(f.getName());

                try
                {
                    csvSaveToFile(writer, csvOptions.getDelimiter(), csvOptions.getLineTerminator());
                    // Only files whose write returned normally are listed, and only these are deleted
                    // on cancel.
                    csvFilesWritten.add(f);
                }
                finally
                {
                    writer.close();
                }
            }
            catch(IOException exception)
            {
                // Files already written are kept on this path; the reader is stopped and
                // completion flagged.
                showAlertDialog(exception);
                terminateReadThread = true;
                saveDataStruct.complete.set(true);
                return;
            }

            thisFileIdx++;
            done  = done || thisFileIdx>csvOptions.getNumberOfFiles();
        }

        // Lets run() leave its wait loop and post the end-of-data marker.
        terminateReadThread = true;
        saveDataStruct.complete.set(true);

        // if the export was cancelled, delete the partially written CSV files
        if(saveDataStruct.terminate.get())
        {
            // Cancelling removes every file written so far, including complete ones.
            for(File csvFile : csvFilesWritten)
            {
                try
                {
                    Files.delete(csvFile.toPath());
                }
                catch(IOException exception)
                {
                    LOGGER.error("Failed to delete partially written CSV file after export cancelled", exception);
                }
            }
        }
    }

    @Override
    public void run()
    {
        // read ahead until the data processing is complete
        boolean done = false;
        boolean readPending = false;
        // Each read request covers one file's worth of lines.
        int readLen = this.csvOptions.linesPerFile;
        int readZoomLevel = 1;
        int readEndRecordNo = -1;

        // make local copies of the data saving start and end indexes
        long startRec = saveDataStruct.getRangeStart();
        long endRec = saveDataStruct.getRangeEnd();
        DeviceChannels deviceChannelsRef = saveDataStruct.deviceChannelsRef;
        this.fileSetDataFields = deviceChannelsRef.size();
        BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannelsRef.size());

        // keep reading until we reach the end range time point
        while(!done)
        {
            // we've come to the end of this file (or the data set ??); endRec is the last record
            // of the range, so it is read too
            if(startRec > endRec)
            {
                // Stops once the writer has taken the last block or termination is requested;
                // until then this branch keeps looping.
                done = dataProcessingBegun.getAndSet(false) || terminateReadThread;
            }
            else
            {
                // Only one read is outstanding at a time, so at most one block waits ahead of the
                // writer.
                if(!readPending && replyQ.isEmpty())
                {
                    // With no channels nothing is read, and only the end marker below is sent.
                    if(deviceChannelsRef.size()==0)
                    {
                        done = true;
                    }
                    else
                    {
                        // just report the final decimation level
                        ReadRequestBlock rrb = new ReadRequestBlock(replyQ, readLen, 1,
                            deviceChannelsRef, startRec, -1, bufferDataStats, -1, -1, null);

                        // do the read
                        dataView.readData(rrb);
                        startRec += readLen;
                        readPending = true;
                    }
                }
                else
                {
                    if(dataProcessingBegun.getAndSet(false))
                    {
                        // the processing side has taken the last block, so another read may be issued
                        readPending = false;
                    }
                    else
                    {
                        // Busy wait until the writer takes the pending block.
                        Thread.yield();
                    }

                    // Termination is checked while waiting here, as well as in the end-of-range
                    // branch.
                    done = terminateReadThread;
                }
            }
        }

        // if we have terminated the read, either naturally or not, send
        // a noDataForRange record through to the processor
        try
        {
            // Always sent so a writer blocked in replyQ.take() wakes up. The queue is unbounded,
            // so put does not block.
            replyQ.put(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
        }
        catch (InterruptedException e)
        {
            // could be terminating - so just return
        }
    }

    @Override
    public void csvTidyUp()
    {

    }

    @Override
    public boolean csvTerminate()
    {
        return saveDataStruct.terminate.get();
    }

    @Override
    public String csvGetHeaderLine(String delimiter)
    {
        return headerString;
    }

    @Override
    public String csvGetNextLine()
    {
        String line;
        // Example: 250 of 1000 required lines reports 25 percent.
        int percentDone;

        // the 1st 2 lines read were precharged into the file save queue
        if(countLinesInCurrentFile <= 1)
            percentDone = 0;
        else
            percentDone = (int)(countLinesInCurrentFile/(float)requiredLinesInCurrentFile*100.0f);

        saveDataStruct.fileCopyPercent.set(percentDone);

        // this one is complete, we must be ready for a new one
        if(countLinesInCurrentFile == requiredLinesInCurrentFile)
        {
            // An empty string is this method's end-of-file result, both here and when data runs
            // out.
            line = "";
            return line;
        }

        // we've used up the current data block - release it now - don't keep the memory
        // if no more data is available - this will be caught imediately below, and the
        // thread will shutdown
        if(dataForProcessing != null)
        {
            // Exhaustion is judged on the first buffer of the first group only.
            int dataRecords = dataForProcessing.get(0).bufferList.get(0).getValidDataElementLen();
            if(dataProcessingIdx[0] >= dataRecords)
            {
                setDataForProcessing(null);
            }
        }

        // if we haven't got a block of data to process, try to
        // get one from the incoming buffer queue
        if(dataForProcessing == null)
        {
            try
            {
                // Blocks the writer until the reader posts a block or the end marker. Dummy data
                // sets no flag but still yields an empty line below.
                GroupedSourceDataBufferLists dataBufferList = replyQ.take();

                // an empty list here indicates an empty grouped list is passed as end-of-data
                if(dataBufferList.get(0).bufferList.size() == 0)
                {
                    // Buffer could be NoDataForRange, dummy data, or real error.  NoDataForRange
                    // and all other errors EXCEPT dummy data terminate the read.
                    if(dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange)
                    {
                        // no point reporting, just quit politely
                        terminateFromDataRead = true;
                        terminateReadThread = true;
                    }
                    else if(dataBufferList.errorCode != SourceDataBufferListErrorCode.DummyData)
                    {
                        // some other error
                        terminateFromDataRead = true;
                        terminateReadThread = true;
                    }
                }
                else
                {   // store a reference to this new set of data
                    if(dataBufferList != null)
                    {
                        // Setting dataProcessingBegun lets the reader fetch the next block while
                        // this one is turned into lines.
                        setDataForProcessing(dataBufferList);

                        // give the read thread permission to read some more
                        dataProcessingBegun.set(true);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // could be terminating - so just return - we can't throw an exception
                // due to the implementation
            }

            // if still no more data, then we just return empty string
        }

        // if there's data in dataForProcessing then create lines from it
        if(dataForProcessing != null)
        {
            line = getLine(dataForProcessing, dataProcessingIdx, dataHasBeenUsed);

            // now update the values for which data has been actually been used
            for(int i=0; i<dataProcessingIdx.length; i++)
            {
                // Only groups that supplied a sample on this line advance, so slower-rate groups
                // keep their position.
                if(dataHasBeenUsed[i])
                {
                    dataProcessingIdx[i]++;
                    dataHasBeenUsed[i] = false;
                }
            }

            countLinesInCurrentFile++;

            return line;
        }

        // if we get here, then there is no more data to process
        line = "";
        return line;
    }

    protected String getLine(GroupedSourceDataBufferLists dataForProcessing, int[] dataProcessingIdx, boolean[] dataHasBeenUsed)
    {
        // there is a data set which we can construct a line from
        StringBuilder sb = new StringBuilder();

        // Example: rangeStart 100 and 2 lines already written give record 102.
        long thisRecord = saveDataStruct.getRangeStart() + (countTotalLines++);
        // Time is measured from record 0, not from the range start: a 250 nS period puts record
        // 102 at 25_500 nS.
        long timeStamp_nS = thisRecord * dataView.getSamplePeriod_nS();

        getLineData(dataForProcessing, dataProcessingIdx, dataHasBeenUsed, fileSetDataFields,
            sb, thisRecord, timeStamp_nS, csvOptions.getDelimiter(), csvOptions.valuePrecision,
            csvOptions.displayHostTime);

        // now do any annotations that are on this line number
        getLineAnnotations(sb, thisRecord, csvOptions.getDelimiter());

        return sb.toString();
    }

    public void export()
    {
        // create a runnable to save the data via toCSV()
        Runnable writeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // toCSV() also returns normally after an IOException, so the view is released on
                // that path too.
                toCSV();

                // release the data view once the export is done
                dataView.shutdownNoDelete();
            }
        };

        // create and run a thread to do the saving
        Thread writeThread = new Thread(writeRunnable);
        writeThread.setName("DataCSVWriter_" + uID++);
        writeThread.start();
    }

    // must be implemented by derived classes
    protected abstract void createHeaderString();
    protected abstract void getLineData(GroupedSourceDataBufferLists groupedSourceDataBufferLists, int[] groupedDataIndex, boolean[] groupedDataUsed, int dataFields, StringBuilder sb, long thisRecordNo, long timeStamp_nS, String delimiter, int valuePrecision, boolean showHostTime);
}
