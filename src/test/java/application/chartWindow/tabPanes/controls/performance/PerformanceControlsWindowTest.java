/*
 * Opens PerformanceControlsWindow on the FX thread with fresh properties and stats objects, then
 * finds its stage by title. It checks that a chart draw stat shown in the grid summarises the
 * values fed to it. It also checks that the Pause all reads check box writes through to the
 * property passed in.
 */
package application.chartWindow.tabPanes.controls.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

class PerformanceControlsWindowTest {

	/** The control in the row named name. */
	private static Node row(GridPane grid, String name) {
		// Looks for a Label whose text is the name and returns the child added right after it, so
		// the grid must hold label and control pairs in child order. The last child is never tried
		// as a label, since nothing follows it.
		List<Node> cells = grid.getChildren();
		for (int i = 0; i < cells.size() - 1; i++)
			if (cells.get(i) instanceof Label label && name.equals(label.getText()))
				return cells.get(i + 1);
		// A missing row fails the test with its name rather than with an index error.
		throw new AssertionError("no row " + name);
	}

	@Test
	void showsTheChartStatsAndItsControlsSetTheReadSettings() throws Exception {
		SimpleIntegerProperty sampleCount = new SimpleIntegerProperty(2);
		SimpleBooleanProperty pauseAllReads = new SimpleBooleanProperty(false);
		UIChartStats mainChart = new UIChartStats(true, sampleCount, 0.5);
		Fx.call(() -> {
			PerformanceControlsWindow window = new PerformanceControlsWindow(new SimpleDoubleProperty(0.2), pauseAllReads,
					new SimpleBooleanProperty(), new SimpleIntegerProperty(), new SimpleBooleanProperty(), new SimpleIntegerProperty(),
					new SimpleBooleanProperty(true), sampleCount, mainChart, new UIChartStats(true, sampleCount, 0.5),
					new UILongStat(true, sampleCount), new UIWriteStats(true, sampleCount), new SimpleBooleanProperty(true),
					new SimpleBooleanProperty(true));
			window.show();
			Stage stage = (Stage) Window.getWindows().stream()
					.filter(w -> w instanceof Stage s && "Performance Controls".equals(s.getTitle())).findFirst().orElseThrow();
			// The scene root is a ScrollPane whose content is the GridPane of rows.
			GridPane grid = (GridPane) ((ScrollPane) stage.getScene().getRoot()).getContent();

			// With sampleCount 2, only the last two of 2, 4 and 6 count, which gives mean 5, min 4
			// and max 6, while last is 6.
			mainChart.getDrawStat().next(2);
			mainChart.getDrawStat().next(4);
			mainChart.getDrawStat().next(6);
			assertEquals("last 6.0  mean 5.0  min 4.0  max 6.0", ((Label) row(grid, "Main chart draw (ms)")).getText());
			assertEquals("Running", ((Label) row(grid, "Stream")).getText());

			((CheckBox) row(grid, "Pause all reads")).fire();
			assertTrue(pauseAllReads.get());
			// The window is closed before the FX call returns.
			window.close();
			return null;
		});
	}
}
