package archive.dsconverter;

import com.quarch.jfxutils.JavaFXUtilities;

import javafx.scene.control.ProgressBar;

/**
 * Shows the conversion progress of one recording on a progress bar.
 */
public class SingleRecProgressBarTask extends ProgressBarTask {
    private final ProgressBar progressBar;

    public SingleRecProgressBarTask(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected void update(double progress) {
        if (progressBar != null)
            JavaFXUtilities.runOnFxThread(() -> progressBar.setProgress(progress));
    }
}
