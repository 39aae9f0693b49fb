package archive.dsconverter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reports the progress of a conversion (files processed out of files to process) until all are
 * processed or setComplete() is called.
 */
public abstract class ProgressBarTask implements Runnable {
    protected final AtomicInteger numberFilesToProcess = new AtomicInteger(0);
    protected final AtomicInteger numberProcessedFiles = new AtomicInteger(0);
    protected volatile boolean complete = false;

    public void setNumberFilesToProcess(int numberFilesToProcess) {
        this.numberFilesToProcess.set(numberFilesToProcess);
        numberProcessedFiles.set(0);
    }

    public void incrementNumberProcessedFiles() {
        numberProcessedFiles.incrementAndGet();
    }

    public void setComplete() {
        complete = true;
    }

    /**
     * Fraction done, or -1 while the number of files is not known.
     */
    public double progress() {
        int total = numberFilesToProcess.get();
        return total <= 0 ? -1 : Math.min(1.0, numberProcessedFiles.get() / (double) total);
    }

    @Override
    public void run() {
        while (!complete && progress() < 1.0) {
            double progress = progress();
            if (progress >= 0)
                update(progress);
            try {
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                return;
            }
        }
        if (progress() >= 0)
            update(progress());
    }

    protected abstract void update(double progress);
}
