/*
 * Collects one DataFileProperties per channel file and scans them together: each file's
 * determineProperties() runs as its own task on a work-stealing pool, and the results are awaited
 * in the order the files were added. The first failed scan, interruption or task exception ends
 * the wait and returns false, with errorMsg describing the cause. An empty list returns true at
 * once. Each scan writes its range into its own DataFileProperties object, so callers read results
 * through getDataFiles() after a true return.
 */
package archive.dsconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the per-file properties of a conversion and runs their scans in parallel.
 */
public class DataFilesProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataFilesProperties.class);

    protected DataStorageConverter dataStorageConverter;

    protected List<DataFileProperties> dataFiles;

    /**
     * Shared by all worker tasks and reset to "OK" at the start of each run.
     */
    protected String errorMsg;

//--------------------------------------- Constructor --------------------------------------------

    public DataFilesProperties(DataStorageConverter dataStorageConverter) {
        this.dataStorageConverter = dataStorageConverter;
        dataFiles = new ArrayList<>();
    }

//------------------------------------- Add/remove Methods ---------------------------------------

    public void addDataFile(DataFileProperties dataFileProperties) {
        dataFiles.add(dataFileProperties);
    }

    /**
     * Returns the live list, so changes made through it also change what the next
     * determineProperties() call scans.
     */
    public List<DataFileProperties> getDataFiles() {
        return dataFiles;
    }

    public int numberDataFiles() {
        return dataFiles.size();
    }

    public void clear() {
        dataFiles.clear();
    }

//------------------------------------ Determine min/max values ----------------------------------

    public boolean determineProperties() {
        // Reset first so a message from an earlier run does not carry over into this one.
        errorMsg = "OK";

        List<Callable<Boolean>> callables = new ArrayList<>();

        // Each lambda captures its own loop element, so every task scans exactly one file, and a
        // file added twice is scanned twice.
        for (DataFileProperties dataFile : dataFiles) {
            callables.add(() -> {
                boolean ok = dataFile.determineProperties();
                if (!ok) {
                    // Written from worker threads, so when several files fail it holds whichever
                    // message was written last.
                    errorMsg = "Error determining properties of data file " + dataFile.getFile().getAbsolutePath();
                }
                return ok;
            });
        }

        // A new pool is made for each run, and every return path below shuts it down.
        ExecutorService executor = Executors.newWorkStealingPool();

        List<Future<Boolean>> futures = new ArrayList<>();

        for (Callable<Boolean> callable : callables) {
            futures.add(executor.submit(callable));
        }

        // Waiting in list order means a failure in a later file is only noticed after every
        // earlier file has finished.
        for (Future<Boolean> future : futures) {
            try {
                boolean result = future.get();
                if (!result) {
                    // shutdown() stops new submissions, but already submitted scans still run to
                    // completion.
                    executor.shutdown();
                    return false;
                }
            } catch (InterruptedException exception) {
                executor.shutdown();
                errorMsg = "determineProperties() InterruptedException exception: " + exception.getMessage();
                return false;
            } catch (ExecutionException exception) {
                executor.shutdown();
                errorMsg = "determineProperties() ExecutionException exception: " + exception.getMessage();
                return false;
            }
        }

        executor.shutdown();

        if (!errorMsg.equals("OK")) {
            LOGGER.error("Error determining data file properties: " + errorMsg);
        }

        return true;

    }

}
