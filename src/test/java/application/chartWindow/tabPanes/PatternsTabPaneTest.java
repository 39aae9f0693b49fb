/*
 * Loads a two-point pattern into a fake PAM device through PatternLoadTaskWorker, then loads again
 * and cancels after the first point, checking that the device and the table get back the points
 * the device held before. The tab, the table and the workers are built on the JavaFX thread
 * through onFx, while each worker's run is called on the test thread. The fake device's command
 * log and onCommand hook let the test see and interrupt the exchange.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

class PatternsTabPaneTest {

    private static final String PAM = "<Device><Identity><Class>PAM</Class></Identity></Device>";

    @BeforeAll
    static void startToolkit() {
        // The progress dialog may be the only window: its closing must not end the toolkit.
        Fx.start();
    }

    /**
     * Runs the supplier on the JavaFX thread and blocks up to 20 seconds for its value; a throw
     * there completes the future exceptionally, and get rethrows it wrapped in an
     * ExecutionException, so the test fails instead of hanging.
     */
    private static <T> T onFx(Supplier<T> supplier) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(supplier.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * A worker for the single channel CH1 fed from the given table; the progress dialog is set
     * before run is called.
     */
    private static PatternLoadTaskWorker worker(PatternsTabPane tab, PatternTableControl table) {
        PatternLoadTaskWorker worker = new PatternLoadTaskWorker(tab, Map.of("CH1", table));
        worker.setProgressDialog(new PatternFileIOProgressDialog(worker));
        return worker;
    }

    @Test
    void loadSendsEveryPointAndCancelRestoresTheDevicePattern() throws Exception {
        FakeDevice device = new FakeDevice(PAM)
                .reply("pattern:channels?", "CH1")
                .reply("pattern:CH1:dump?", "Pattern CH1", "0: 100 3.3", "1: 200 0");
        PatternsTabPane tab = onFx(() -> new PatternsTabPane(new ChartWindowController(), device));
        PatternTableControl table = onFx(PatternTableControl::new);
        // Each entry is later sent as "pattern:CH1:add" followed by its command string, e.g. "10
        // 1.2".
        table.getTable().getItems().addAll(new PatternEntry("10 1.2"), new PatternEntry("20 2.5"));

        PatternLoadTaskWorker load = onFx(() -> worker(tab, table));
        // run is called directly, so the load finishes on this thread before the assertions below.
        load.run();
        assertEquals(List.of("pattern:CH1:add 10 1.2", "pattern:CH1:add 20 2.5"), device.commandsStartingWith("pattern:CH1:add"));

        // Empties the log so the second load's commands are checked on their own.
        device.commands.clear();
        PatternLoadTaskWorker cancelled = onFx(() -> worker(tab, table));
        // Cancels as soon as the first point's add has been sent, so the second point is never
        // sent.
        device.onCommand = command -> {
            if (command.startsWith("pattern:CH1:add 10"))
                cancelled.cancel(false);
        };
        cancelled.run();
        // The device's own points, read before the load began, are put back in device and table.
        assertEquals(List.of("pattern:CH1:clear"), device.commandsStartingWith("pattern:CH1:clear"));
        // The first add belongs to the cancelled load; the next two rebuild the device from the
        // dump reply, where "0: 100 3.3" gives the point "100 3.3".
        assertEquals(List.of("pattern:CH1:add 10 1.2", "pattern:CH1:add 100 3.3", "pattern:CH1:add 200 0"),
                device.commandsStartingWith("pattern:CH1:add"));
        List<String> restored = onFx(() -> table.getTable().getItems().stream().map(PatternEntry::asCmdString).toList());
        assertEquals(List.of("100 3.3", "200 0"), restored);
    }
}
