package csvUtils.importer.sparse;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.DoubleProperty;

/**
 * Shows the progress of a CSV import on a progress bar: the importer counts the lines it has processed,
 * and this task posts the fraction done to the FX thread until the import completes.
 */
public class CSVImportTask implements Runnable {
    private final DoubleProperty progress;
    private final int numberLines;
    private final AtomicInteger linesProcessed = new AtomicInteger(0);
    private final AtomicBoolean complete = new AtomicBoolean(false);

    public CSVImportTask(DoubleProperty progress, int numberLines) {
        this.progress = progress;
        this.numberLines = Math.max(1, numberLines);
    }

    public void incrementLinesProcessed() {
        linesProcessed.incrementAndGet();
    }

    public void setComplete() {
        complete.set(true);
    }

    public double fractionDone() {
        return Math.min(1.0, linesProcessed.get() / (double) numberLines);
    }

    @Override
    public void run() {
        while (!complete.get()) {
            double fraction = fractionDone();
            JavaFXUtilities.runOnFxThread(() -> progress.set(fraction));
            try {
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                return;
            }
        }
        JavaFXUtilities.runOnFxThread(() -> progress.set(1.0));
    }
}
