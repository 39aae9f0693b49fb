package dataSource;

import FileIO.IndexListRangeRecord;

import annotations.Annotations;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One save (range copy or export) of one indexed file set: what to save (record range, annotations, channels),
 * where (target folder, recording name), the paths worked out during the copy, and its progress.
 */
public class SaveDataStruct
{
    private final SourceDetails sourceDetails;
    public final File selectedDirectory;
    public final String recordingName;
    public final Annotations annotations;
    public DeviceChannels deviceChannelsRef;

    public IndexListRangeRecord rangeList;
    public int fileSetIndex;
    public String srcBaseDir;
    public String srcDataPath;
    public String dstBaseDir;
    public String dstDataPath;
    public long linesPerFile;
    public boolean useOneFile;

    public final StringProperty currentDestFileName = new SimpleStringProperty("");
    public final IntegerProperty fileCopyPercent = new SimpleIntegerProperty(0);
    public final BooleanProperty complete = new SimpleBooleanProperty(false);
    public final AtomicBoolean terminate = new AtomicBoolean(false);

    // progress counters; shared with a SaveDataStructList (or with each other after linkAtomics) so the
    // progress of several saves can be shown as one
    public AtomicInteger linkedFileCopyPercent = new AtomicInteger();
    public AtomicInteger linkedFileCount = new AtomicInteger();
    public AtomicInteger linkedNumberOfFiles = new AtomicInteger();
    private int numberOfFiles;
    private int fileCount;

    public SaveDataStruct(SourceDetails sourceDetails, File selectedDirectory, String recordingName, Annotations annotations)
    {
        this(sourceDetails, selectedDirectory, recordingName, null, annotations);
    }

    /**
     * An export of several file sets' channels; the range is that of the first (fastest) file set.
     */
    public SaveDataStruct(SourceDetails[] sourceDetails, File selectedDirectory, String recordingName,
                          DeviceChannels deviceChannelsRef, Annotations annotations)
    {
        this(sourceDetails[0], selectedDirectory, recordingName, deviceChannelsRef, annotations);
    }

    private SaveDataStruct(SourceDetails sourceDetails, File selectedDirectory, String recordingName,
                           DeviceChannels deviceChannelsRef, Annotations annotations)
    {
        this.sourceDetails = sourceDetails;
        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.deviceChannelsRef = deviceChannelsRef;
        this.annotations = annotations;
        fileCopyPercent.addListener((obs, oldValue, newValue) -> linkedFileCopyPercent.set(newValue.intValue()));
    }

    /** First record of the range to save. */
    public long getRangeStart()
    {
        return sourceDetails.firstRecordNumber;
    }

    /** Last record of the range to save (inclusive). */
    public long getRangeEnd()
    {
        return sourceDetails.lastRecordNumber;
    }

    public long getNumberOfRecords()
    {
        return getRangeEnd() - getRangeStart() + 1;
    }

    public synchronized void setNumberOfFiles(int numberOfFiles)
    {
        linkedNumberOfFiles.addAndGet(numberOfFiles - this.numberOfFiles);
        this.numberOfFiles = numberOfFiles;
    }

    public synchronized void setFileCount(int fileCount)
    {
        linkedFileCount.addAndGet(fileCount - this.fileCount);
        this.fileCount = fileCount;
    }

    public synchronized void incrementFileCount()
    {
        fileCount++;
        linkedFileCount.incrementAndGet();
    }

    public void setCurrentDestFileName(String name)
    {
        currentDestFileName.set(name);
    }

    public void setFileCopyPercent(int percent)
    {
        fileCopyPercent.set(percent);
    }

    /**
     * Starts the linked counters from this save's own progress.
     */
    public synchronized void linkAtomics()
    {
        linkedNumberOfFiles.set(numberOfFiles);
        linkedFileCount.set(fileCount);
        linkedFileCopyPercent.set(fileCopyPercent.get());
    }
}
