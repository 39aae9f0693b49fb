/*
 * Opens a CSV recording whose two columns are sampled at different rates and checks the text of
 * the visible controls SampleTimeController puts into a toolbar. The recording is closed after
 * each test.
 */
package application.chartWindow.tabPanes.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import application.sampleTime.SampleTimeController;

import csvUtils.CsvRecordings;

import dataSource.StreamSource;

import java.io.File;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fx;

class MultirateSampleTimeTest {

	@TempDir
	File dir;

	@AfterEach
	void close() {
		CsvRecordings.close();
	}

	@Test
	void multiRateRecordingShowsEachGroupsSampleTime() throws Exception {
		// The A column has a value in every row and the C column in every other row, so with time
		// in µs A is sampled every 1 uS and C every 2 uS.
		File rec = CsvRecordings.recording(dir, "multi", "Time uS,A current mA,C slow V\n"
				+ "0,1,100\n1,2,\n2,3,300\n3,4,\n4,5,500\n5,6,\n");
		StreamSource source = CsvRecordings.openInChart(rec);
		List<String> shown = Fx.call(() -> {
			HBox toolbar = new HBox();
			new SampleTimeController(null, source).initializeGuiControls(toolbar);
			// The second control is hidden, so the list below holds only the visible ones.
			assertFalse(toolbar.getChildren().get(1).isVisible());
			return toolbar.getChildren().stream().filter(Node::isVisible).map(node -> ((Labeled) node).getText()).toList();
		});
		// The group sample times appear joined as "1 uS / 2 uS".
		assertEquals(List.of("Sample Time", "Multi-Rate", "...", "1 uS / 2 uS"), shown);
	}
}
