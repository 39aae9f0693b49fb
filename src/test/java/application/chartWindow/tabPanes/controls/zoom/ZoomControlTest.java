/*
 * Checks that text typed into ZoomControl's combo box is parsed into a window length and passed to
 * the chosen-length callback. Invalid text or a refresh shows a length without calling it. The
 * control gets a supplier of the current length, here 1 second, and a consumer collecting each
 * chosen Duration.
 */
package application.chartWindow.tabPanes.controls.zoom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

import location.WindowLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZoomControlTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, and
        // that case is taken as ready.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void typedWindowLengthIsAppliedAndCurrentLengthShown() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The checks run on the FX thread, and the future carries success or any assertion failure
        // back to the test thread, which waits up to 10 seconds.
        Platform.runLater(() -> {
            try {
                List<Duration> chosen = new ArrayList<>();
                ZoomControl zoomControl = new ZoomControl(() -> Duration.ofSeconds(1), chosen::add);
                // The combo box is taken as the pane's second child.
                ComboBox<String> box = (ComboBox<String>) zoomControl.getPane().getChildren().get(1);

                box.setValue("250 mS");
                // 1.5 min becomes 90 seconds.
                box.setValue("1.5 min");
                assertEquals(List.of(Duration.ofMillis(250), Duration.ofSeconds(90)), chosen);

                // Text that is not a length puts back the current length.
                box.setValue("wide");
                assertEquals(2, chosen.size());
                assertEquals("1 S", box.getValue());

                // A refresh for a location built from zero and 200 mS shows 200 mS, and it is not
                // passed to the callback.
                zoomControl.refreshCurrentValue(new WindowLocation(Duration.ZERO, Duration.ofMillis(200), null));
                assertEquals("200 mS", box.getValue());
                assertEquals(2, chosen.size());
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }
}
