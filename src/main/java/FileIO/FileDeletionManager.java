/*
 * Runs deletions on one daemon thread, in the order they are scheduled. scheduleDeletion queues a
 * SetToDelete, and delete first closes its channels and files, then removes the data files, and
 * last walks the recording folder from the deepest entries upward. Close, list and delete failures
 * are logged instead of thrown, and each delete is retried after a short pause. shutdown gives
 * queued work up to ten seconds before the program exits.
 */
package FileIO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the given files and deletes a recording that is not kept (a preview recording) - its data files
 * written while the device was live, then its folder - in the background. A file still held by the system is
 * retried a few times.
 */
public class FileDeletionManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileDeletionManager.class);
    private static final int DELETE_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 200;

    /**
     * Created lazily under the class lock by getInstance, so the process shares one executor.
     */
    private static FileDeletionManager instance;

    /**
     * One thread keeps deletions in submission order. It is marked daemon so that a pending
     * deletion cannot keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FileDeletion");
        t.setDaemon(true);
        return t;
    });

    public static synchronized FileDeletionManager getInstance()
    {
        if (instance == null)
            instance = new FileDeletionManager();
        return instance;
    }

    /**
     * The open files, their channels and the recording folder to remove.
     */
    public static class SetToDelete
    {
        final HashSet<RandomAccessFile> raFiles;
        final HashSet<FileChannel> fileChannels;
        /**
         * Maps each data file to whether a device was responding when the file was opened.
         */
        final HashMap<File, Boolean> files;
        /**
         * The folder is removed as a whole after the files. When it is null the folder is kept,
         * and so is every file, because isInside rejects a null folder.
         */
        final String archivePath;

        public SetToDelete(HashSet<RandomAccessFile> raFiles, HashSet<FileChannel> fileChannels,
                           HashMap<File, Boolean> files, String archivePath)
        {
            this.raFiles = raFiles;
            this.fileChannels = fileChannels;
            this.files = files;
            this.archivePath = archivePath;
        }
    }

    public void scheduleDeletion(SetToDelete setToDelete)
    {
        // Returns at once, and the submitted future is discarded.
        executor.submit(() -> delete(setToDelete));
    }

    private void delete(SetToDelete setToDelete)
    {
        // Handles are closed before anything is deleted, because an open handle can block deletion
        // on some systems.
        for (FileChannel fc : setToDelete.fileChannels)
        {
            try { fc.close(); } catch (IOException e) { LOGGER.warn("Failed to close channel", e); }
        }
        for (RandomAccessFile raf : setToDelete.raFiles)
        {
            try { raf.close(); } catch (IOException e) { LOGGER.warn("Failed to close file", e); }
        }
        // only files written while a live device was streaming belong to a recording that may be deleted
        setToDelete.files.forEach((f, respondingAtOpen) -> {
            // A file mapped to false or null, or one outside archivePath, is closed but left on
            // disk.
            if (Boolean.TRUE.equals(respondingAtOpen) && isInside(f, setToDelete.archivePath))
                deleteWithRetry(f.toPath());
        });
        if (setToDelete.archivePath != null)
        {
            Path dir = Path.of(setToDelete.archivePath);
            // The walk is sorted in reverse, so children come before their parents and each
            // directory is empty when it is reached. There are up to five passes with a pause
            // between them, in case an entry was still held.
            for (int attempt = 0; attempt < DELETE_ATTEMPTS && Files.exists(dir); attempt++)
            {
                try (Stream<Path> walk = Files.walk(dir))
                {
                    walk.sorted(Comparator.reverseOrder()).forEach(this::deleteWithRetry);
                }
                catch (IOException e)
                {
                    LOGGER.warn("Failed to list recording folder {}", dir, e);
                }
                if (Files.exists(dir))
                    pause();
            }
        }
    }

    private static boolean isInside(File f, String dir)
    {
        // Both paths are made absolute and normalized, so '..' segments are resolved before the
        // comparison. Path.startsWith matches whole segments, so /rec/ab is not inside /rec/a.
        return dir != null && f.toPath().toAbsolutePath().normalize().startsWith(Path.of(dir).toAbsolutePath().normalize());
    }

    private void deleteWithRetry(Path p)
    {
        // Five tries, each followed by a 200 ms pause on failure, which is about one second at
        // most per path. Only the last failure is logged.
        for (int attempt = 0; attempt < DELETE_ATTEMPTS; attempt++)
        {
            try
            {
                // A path that is already gone also counts as success. A directory that still has
                // entries throws and is retried.
                Files.deleteIfExists(p);
                return;
            }
            catch (IOException e)
            {
                if (attempt == DELETE_ATTEMPTS - 1)
                    LOGGER.warn("Failed to delete {}", p, e);
                pause();
            }
        }
    }

    private void pause()
    {
        // This restores the interrupt flag. While the flag is set, later sleeps throw at once, so
        // the remaining attempts run without delay.
        try { Thread.sleep(RETRY_DELAY_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Waits (briefly) for scheduled deletions to finish; called on program exit.
     */
    public void shutdown()
    {
        executor.shutdown();
        try
        {
            // Waits at most ten seconds. Work still running after that is abandoned when the
            // process exits, because the thread is a daemon.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
