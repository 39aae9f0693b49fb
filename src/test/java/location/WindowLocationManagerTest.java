/*
 * Drives a WindowLocationManager that has no owner through keyboard-style zoom and pan, rolling
 * mode and vertical moves, and checks both the window it reports and what its listeners receive.
 * The helper fixedWindow gives the time tests a known window inside a 10 s extent, so each step
 * can be traced in milliseconds. The vertical test also checks that the bounds survive a round
 * trip through Properties.
 */
package location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chart.PanDirection;
import chart.ZoomDirection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class WindowLocationManagerTest {

    /**
     * A zero minimum extent lets zooms shrink the window freely, and the 10 s maximum extent plays
     * the part of the recording's length.
     */
    private static WindowLocationManager fixedWindow(long startMs, long endMs) {
        WindowLocationManager manager = new WindowLocationManager(null);
        manager.setMinimumExtent(Duration.ZERO);
        manager.setMaximumTimeExtent(Duration.ofSeconds(10));
        manager.setFixedLocation(Duration.ofMillis(startMs), Duration.ofMillis(endMs), VerticalBounds.MAXIMIZED_BOUNDS);
        return manager;
    }

    @Test
    void keyZoomAndPanMoveTheWindowAndZoomOutUndoesZoomIn() {
        WindowLocationManager manager = fixedWindow(2000, 4000);

        // the controller's + key: 10 % shorter about the centre
        manager.zoomByWindowFractionTime(0.1, ZoomDirection.IN);
        // The window 2000..4000 is 2000 ms long with its centre at 3000, so cutting 10 % leaves
        // 1800 ms, 900 ms each side of 3000, giving 2100..3900.
        WindowLocation zoomed = manager.getCurrentWindowLocation();
        assertEquals(Duration.ofMillis(2100), zoomed.getStartTime());
        assertEquals(Duration.ofMillis(3900), zoomed.getEndTime());

        // the - key's fraction restores the length
        manager.zoomByWindowFractionTime(0.11111111111111112, ZoomDirection.OUT);
        // 1800 × (1 + 1/9) = 2000, so this fraction exactly undoes the 10 % zoom in.
        assertEquals(Duration.ofMillis(2000), manager.getCurrentWindowLocation().getDuration());

        // the → key pans by 5 % of the window
        manager.panByFraction(0.05, PanDirection.RIGHT);
        // 5 % of the 2000 ms window is 100 ms, which moves the start from 2000 to 2100.
        assertEquals(Duration.ofMillis(2100), manager.getCurrentWindowLocation().getStartTime());

        // panning stops at the start of the recording
        for (int i = 0; i < 50; i++) {
            manager.panByFraction(0.05, PanDirection.LEFT);
        }
        // Fifty 100 ms steps would go far below zero, but the window stops at 0 and keeps its 2000
        // ms length.
        assertEquals(Duration.ZERO, manager.getCurrentWindowLocation().getStartTime());
        assertEquals(Duration.ofMillis(2000), manager.getCurrentWindowLocation().getEndTime());
    }

    @Test
    void rollingWindowFollowsTheLatestDataUntilPanningFixesIt() {
        WindowLocationManager manager = new WindowLocationManager(null);
        List<TimeLocationMode> modes = new ArrayList<>();
        List<WindowLocation> locations = new ArrayList<>();
        manager.addLocationModeListener(modes::add);
        manager.addWindowLocationListener(locations::add);

        manager.setRollingMode(Duration.ofSeconds(1), Duration.ZERO);
        manager.setMaximumTimeExtent(Duration.ofSeconds(5));
        // Rolling mode shows the 1 s ending at the maximum extent, so a 5 s extent gives 4..5 s,
        // and each new extent is sent to the location listener.
        assertEquals(Duration.ofSeconds(4), manager.getCurrentWindowLocation().getStartTime());
        assertEquals(Duration.ofSeconds(5), locations.getLast().getEndTime());

        manager.setMaximumTimeExtent(Duration.ofSeconds(7));
        assertEquals(Duration.ofSeconds(7), locations.getLast().getEndTime());

        manager.panByFraction(0.5, PanDirection.LEFT);
        // Panning left by half the 1 s window (6..7 s becomes 5.5..6.5 s) switches the mode to
        // fixed, so a later extent no longer moves the window.
        assertEquals(List.of(TimeLocationMode.ROLLING_LATEST, TimeLocationMode.FIXED_LOCATION), modes);
        manager.setMaximumTimeExtent(Duration.ofSeconds(9));
        assertEquals(Duration.ofMillis(6500), manager.getCurrentWindowLocation().getEndTime());
    }

    @Test
    void verticalZoomAndPanChangeTheBoundsSavedInWindowProperties() {
        WindowLocationManager manager = fixedWindow(0, 1000);
        manager.zoomByWindowFractionY(0.05, ZoomDirection.IN);
        manager.panByFraction(0.1, PanDirection.UP);
        VerticalBounds bounds = manager.getCurrentWindowLocation().getVerticalBounds();
        assertEquals(VerticalLocationMode.FRACTION, bounds.getVerticalLocationMode());
        // Reading the maximized bounds as fractions 0..1, a 5 % zoom in gives 0.025..0.975, which
        // is 0.95 wide. Panning up a tenth of that width then adds 0.095 to both ends.
        assertEquals(0.12, bounds.getLower(), 1e-9);
        assertEquals(1.07, bounds.getUpper(), 1e-9);

        Properties properties = new Properties();
        bounds.populateWindowProperties(properties);
        assertEquals(bounds, VerticalBounds.fromWindowProperties(properties).orElseThrow());

        manager.panByFraction(0.1, PanDirection.DOWN);
        manager.zoomByWindowFractionY(0.052631578947368425, ZoomDirection.OUT);
        // Panning down by the same 0.095 and zooming out by 1/19 (0.95 × 20/19 = 1) restores the
        // maximized bounds.
        assertEquals(VerticalBounds.MAXIMIZED_BOUNDS, manager.getCurrentWindowLocation().getVerticalBounds());
        assertTrue(VerticalBounds.fromWindowProperties(new Properties()).isEmpty());
    }
}
