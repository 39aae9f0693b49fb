/*
 * Drives RecordingTabPane on the JavaFX thread over a fake PAM device whose trigger mode reads
 * back as EXTERNAL. The test changes the trigger-mode choice and checks the command sent, then
 * works the loop-recording controls and reads the result from the LoopRecordingManager singleton.
 * Failures inside the runLater block are passed back through a future the test thread waits on.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindowController;

import dataSource.LoopRecordingManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordingTabPaneTest {

    private static final String PAM = "<Device><Identity><Class>PAM</Class></Identity></Device>";

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, which
        // happens when an earlier test class started it.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    void triggerModeAndLoopWindowAreApplied() throws Exception {
        FakeDevice device = new FakeDevice(PAM).reply("conf:run:trig:mode?", "EXTERNAL");
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                RecordingTabPane tab = new RecordingTabPane(new ChartWindowController(), device);
                // The EXTERNAL reply to the trigger-mode query makes the tab start in non-manual
                // mode.
                assertFalse(tab.isManualTrigger());
                tab.controller.recordTriggerSelectorCB.setValue("MANUAL");
                assertTrue(device.commands.contains("conf:run:trig:mode MANUAL"));
                assertTrue(tab.isManualTrigger());

                // A single shared manager, so loop recording is switched off again at the end to
                // leave no state for other tests.
                LoopRecordingManager loopRecordingManager = LoopRecordingManager.getInstance();
                tab.controller.cbEnableLoopRecording.setSelected(true);
                assertTrue(loopRecordingManager.isEnabled());
                // A window that is not a number is not sent when the unit changes; the last good
                // window (10) is kept with the new unit.
                tab.controller.tfWindowTimeLoopRecording.setText("ten");
                tab.controller.cbTimeUnitsLoopRecording.setValue("mS");
                // 10 mS is 10 × 1,000,000 nS = 10,000,000 nS.
                assertEquals(10_000_000L, loopRecordingManager.windowTime_nS());
                tab.controller.cbEnableLoopRecording.setSelected(false);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Without this wait the test would end before the queued block ran; a failure in it is
        // rethrown here.
        done.get(20, TimeUnit.SECONDS);
    }
}
