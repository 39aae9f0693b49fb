/*
 * Opens a small owned window that sends the "stream?" query to the chart window's virtual device
 * and shows the reply lines in a read-only text area. show() starts a single fixed-delay poll on a
 * private daemon thread. Hiding the window cancels that poll, and onShutdown() cancels it and
 * stops the thread for good. Each query runs off the JavaFX thread, and its text is handed back to
 * the JavaFX thread for display.
 */
package application.chartWindow.tabPanes.controls.performance;

import command.CmdStruct;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.quarch.jfxutils.JavaFXUtilities;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Debug window (dev tools, live PAM): shows the device's own stream status ("stream?"), read again
 * every second while the window is open.
 */
public class DevicePerformanceControlsWindow {

    private final ChartWindowController chartWindowController;
    private final Stage stage = new Stage();
    private final TextArea statusText = new TextArea();
    /**
     * A single daemon thread means a pending poll never keeps the JVM running at exit, and two
     * polls never run at the same time.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DevicePerformancePoll");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Non-null only while a poll is scheduled; show() checks it so a second call does not schedule
     * a second poll.
     */
    private ScheduledFuture<?> poll;

    public DevicePerformanceControlsWindow(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        statusText.setEditable(false);
        VBox root = new VBox(statusText);
        root.setPadding(new Insets(10));
        stage.setTitle("Device Performance");
        stage.initOwner(Globals.primaryStage);
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setScene(new Scene(root, 420, 300));
        // Closing the window only cancels the poll and keeps the executor, so a later show() can
        // start polling again.
        stage.setOnHidden(event -> stopPolling());
    }

    public void show() {
        stage.show();
        stage.toFront();
        // Zero initial delay sends the first query at once; later queries start one second after
        // the previous one ends, so a slow device lengthens the interval instead of queuing polls.
        if (poll == null)
            poll = poller.scheduleWithFixedDelay(this::pollDevice, 0, 1, TimeUnit.SECONDS);
    }

    private void pollDevice() {
        CmdStruct reply = new ExecuteCommand(chartWindowController.getVirtualDevice()).executePollWithCmdStruct("stream?");
        String text = String.join("\n", reply.response);
        // The reply arrives on the poller thread, and the TextArea may only be changed on the FX
        // thread.
        JavaFXUtilities.runOnFxThread(() -> statusText.setText(text));
    }

    private void stopPolling() {
        if (poll != null) {
            // cancel(false) lets a query already running finish, so its text can still land in the
            // area after the window hides.
            poll.cancel(false);
            poll = null;
        }
    }

    public void onShutdown() {
        stopPolling();
        // After shutdownNow the executor refuses new tasks, so show() must not be called once this
        // has run.
        poller.shutdownNow();
        stage.close();
    }
}
