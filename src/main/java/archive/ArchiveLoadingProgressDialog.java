/*
 * Shows a utility window whose progress bar an animation timer refreshes on every frame while it
 * runs, polling the subclass's percentage; show starts the timer before showing the stage and hide
 * stops it before hiding, so the bar is only polled while the window is up.
 */
package archive;

import application.Globals;

import javafx.animation.AnimationTimer;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small window showing the progress of loading a recording's data while the chart is hidden; the
 * subclass says where the progress comes from (percentage 0..100).
 */
public abstract class ArchiveLoadingProgressDialog {
    private final Stage stage = new Stage(StageStyle.UTILITY);
    private final ProgressBar progressBar = new ProgressBar(0);
    private final AnimationTimer timer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            // Scales the percentage to the bar's 0..1 range and clamps it, so 150 gives 1.0 and -5
            // gives 0.0.
            progressBar.setProgress(Math.max(0.0, Math.min(1.0, percentageComplete() / 100.0)));
        }
    };

    protected ArchiveLoadingProgressDialog(String title) {
        progressBar.setPrefWidth(300);
        VBox vbox = new VBox(10, new Label(title), progressBar);
        vbox.setPadding(new Insets(10));
        stage.setTitle("Loading Recording");
        stage.setScene(new Scene(vbox));
        // The window gets an owner only when a main stage exists.
        if (Globals.primaryStage != null)
            stage.initOwner(Globals.primaryStage);
    }

    protected abstract double percentageComplete();

    public boolean isShowing() {
        return stage.isShowing();
    }

    public void show() {
        timer.start();
        stage.show();
    }

    public void hide() {
        timer.stop();
        stage.hide();
    }
}
