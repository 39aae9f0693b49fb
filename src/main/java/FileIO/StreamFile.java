/*
 * Holds the file, RandomAccessFile and FileChannel used by the input and output stream files, and
 * keeps static registries of the files their open methods create. closeRW closes one file and
 * drops it from the registries. closeAndDeleteFiles takes everything still registered at once and
 * passes it to FileDeletionManager.
 */
package FileIO;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used by the StreamFileSet class for handling DAQ data with a defined as used
 * in data from Gateways and vDsappp.
 */

public class StreamFile extends DataInFileBase
{

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamFile.class);

    protected File file;
    protected RandomAccessFile raFile;
    protected FileChannel fChannel;
    /**
     * Synchronized list of FileTracker entries, added on open and removed in closeRW, recording
     * direction, path and the opening thread's name.
     */
    static List<FileTracker> debugOpenFiles = Collections.synchronizedList(new LinkedList<>());

    static class FileTracker
    {
        String note, name, taskName;
        RandomAccessFile raFile;
        FileChannel fChannel;
        public File file;

        public FileTracker(String note, String name, String taskName, RandomAccessFile raFile, FileChannel fChannel, File
                file)
        {
            this.note = note;
            this.name = name;
            this.taskName = taskName;
            this.raFile = raFile;
            this.fChannel = fChannel;
            this.file = file;
        }
    }

    /**
     * Keyed by file, with whether the device was responding when the file was opened. These three
     * collections are what closeAndDeleteFiles collects.
     */
    protected static HashMap<File, Boolean> files = new HashMap<>();
    protected static HashSet<RandomAccessFile> raFiles = new HashSet<>();
    protected static HashSet<FileChannel> fileChannels = new HashSet<>();



    protected FileTracker fileTracker;

    /**
     * Close the file (when reading/writing)
     */
    @Override
    public void closeRW() {
        try {
            if (fChannel != null) {
                fChannel.close();
            }
            if (raFile != null) {
                raFile.close();
            }

            // Removal runs before the fields are nulled, because the sets are searched by these
            // references. If either close throws, the catch only logs, so these steps and the
            // isOpen reset are skipped.
            debugOpenFiles.remove(fileTracker);
            fileChannels.remove(fChannel);
            fChannel = null;
            raFiles.remove(raFile);
            raFile = null;

            isOpen = false;

        } catch (IOException e) {
            LOGGER.error("Error closing StreamFile", e);
        }
    }

    /**
     * Close the file (when reading only)
     */
    @Override
    public void closeRO() {
        closeRW();
    }




    /**
     * Hand all tracked files over for closing and deletion, if the device is responding
     */

    public static void closeAndDeleteFiles(String archivePath) {

        if (!files.isEmpty()) {

            // Copies are taken and the shared collections cleared, so files opened afterwards
            // start a fresh registry. When the device is not responding, the copies are dropped
            // and nothing is scheduled.
            HashSet<RandomAccessFile> raFilesToClose = new HashSet<>(raFiles);
            HashSet<FileChannel> fileChannelsToClose = new HashSet<>(fileChannels);
            HashMap<File, Boolean> filesToDelete = new HashMap<>(files);

            raFiles.clear();
            fileChannels.clear();
            files.clear();

            ChartWindowController controller =
                    (ChartWindowController) Globals.chartWindowClass;

            if (controller.getVirtualDevice().isDeviceResponding()) {
                FileDeletionManager.getInstance().scheduleDeletion(
                        new FileDeletionManager.SetToDelete(
                                raFilesToClose, fileChannelsToClose, filesToDelete, archivePath));
            }
        }
    }
}
