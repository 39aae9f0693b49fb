/*
 * Collects IndexDataFileToCopy jobs and runs them all concurrently on a work-stealing thread pool,
 * then waits on their results in the order the jobs were added. The first false result or
 * exception ends the wait, shuts the pool down and returns false. errorMsg then holds the reason,
 * either set by the failed task or built from the caught exception. With no jobs added,
 * copyDataFiles returns true.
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

public class IndexFilesToCopy {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexFilesToCopy.class);

    protected List<IndexDataFileToCopy> filesToCopy = new ArrayList<>();

    protected String errorMsg;

    public void addFileToCopy(IndexDataFileToCopy fileToCopy) {
      this.filesToCopy.add(fileToCopy);
    }

    public void addFilesToCopy(List<IndexDataFileToCopy> filesToCopy) {
        this.filesToCopy.addAll(filesToCopy);
    }

    public boolean copyDataFiles() {

        // Reset on each run so that a message from an earlier call is not carried over.
        errorMsg = "OK";

        List<Callable<Boolean>> callables = new ArrayList<>();

        // create list of lambdas to copy files...
        for (IndexDataFileToCopy dataFile : this.filesToCopy) {

            // A failing task writes its own source path into errorMsg, so the message names the
            // file that failed.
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
                boolean result = future.get();

                if (!result) {
                    // shutdown only refuses new tasks; copies already submitted keep running in
                    // the background.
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
