/*
 * Runs a batch of StreamDataFileToCopy jobs in parallel on a work-stealing pool and reports
 * whether every one succeeded. Jobs are gathered with the add methods, wrapped as callables,
 * submitted together, and their futures are then read in the order the jobs were added. The first
 * false result or exception stops the reading, shuts the pool down and returns false, with
 * errorMsg explaining why. An empty job list returns true.
 */
package FileIO.copy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamFilesToCopy {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamFilesToCopy.class);

    protected List<StreamDataFileToCopy> filesToCopy = new ArrayList<>();

    protected String errorMsg;

    public void addFileToCopy(StreamDataFileToCopy fileToCopy) {
      this.filesToCopy.add(fileToCopy);
    }

    public void addFilesToCopy(List<StreamDataFileToCopy> filesToCopy) {
        this.filesToCopy.addAll(filesToCopy);
    }

    public boolean copyDataFiles() {

        // Cleared at the start of each run so that only failures from this run are reported.
        errorMsg = "OK";

        List<Callable<Boolean>> callables = new ArrayList<>();

        // create list of lambdas to copy files...
        for (StreamDataFileToCopy dataFile : this.filesToCopy) {

            // Each task records the source path of a failed copy in errorMsg before returning its
            // result.
            callables.add(() -> {
                boolean ok = dataFile.copyDataFile();
                if (!ok) {
                    errorMsg = "Error copying data file " + dataFile.srcFullPath;
                }
                return ok;
            });
        }

        ExecutorService executor = Executors.newWorkStealingPool();

        List<Future<Boolean>> futures = new ArrayList<>();

        // submit to executor and receive list of futures...
        for (Callable<Boolean> callable : callables) {
            futures.add(executor.submit(callable));
        }

        // enquire futures, blocking whilst each completes in order ...
        for (Future<Boolean> future : futures) {

            try {
                // Blocks until this particular copy ends, even if later copies have already
                // finished.
                boolean result = future.get();

                if (!result) {
                    // Shutting down does not cancel copies already submitted; they still run to
                    // completion.
                    executor.shutdown();
                    return false;
                }
            } catch (InterruptedException exception) {
                executor.shutdown();
                errorMsg = "copyDataFiles() InterruptedException exception: " + exception.getMessage();
                return false;
            } catch (ExecutionException exception) {
                executor.shutdown();
                errorMsg = "copyDataFiles() ExecutionException exception: " + exception.getMessage();
                return false;
            }
        }

        executor.shutdown();

        if (!errorMsg.equals("OK")) {
            LOGGER.error("Error copying data files: " + errorMsg);
        }

        return true;
    }

}
