/*
 * Builds AvailableDiskSpace twice on the FX thread with a StreamingInterface whose stopStream only
 * counts its calls. The first instance uses the configured minimum free space and must not stop
 * anything. The second uses Long.MAX_VALUE, which no disk can meet. It must stop the stream
 * exactly once, style its label "disk-space-limit", and post the message to UserMessageDialog.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.userMessages.UserMessageDialog;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

import testsupport.Fx;

/**
 * The chart window's free disk space check: below the minimum free space a running stream is
 * stopped and the user told.
 */
class AvailableDiskSpaceTest {

	@Test
	void streamStopsAtTheDiskSpaceLimit() throws Exception {
		AtomicInteger stops = new AtomicInteger();
		// One property serves as the live connection, stream running and chart data flags, all
		// true.
		SimpleBooleanProperty running = new SimpleBooleanProperty(true);
		StreamingInterface streaming = new StreamingInterface() {
			public ReadOnlyBooleanProperty isLiveConnection() { return running; }
			public ReadOnlyBooleanProperty getIsStreamRunningProperty() { return running; }
			public ReadOnlyBooleanProperty getIsChartDataAvailableProperty() { return running; }
			public void iStartStream() { }
			public void iStopStream(boolean saveData) { }
			public void stopStream() { stops.incrementAndGet(); }
		};
		AppProperties appProperties = AppProperties.getInstance();
		long minimumFreeSpace = appProperties.getMinimumFreeSpace();
		try {
			Node label = Fx.call(() -> {
				HBox container = new HBox();
				new AvailableDiskSpace(streaming, running, container);
				// This relies on the machine having more free space than the configured minimum.
				assertEquals(0, stops.get());

				appProperties.setMinimumFreeSpace(Long.MAX_VALUE);
				// Cleared so that getFirst below returns the label added by the second instance.
				container.getChildren().clear();
				new AvailableDiskSpace(streaming, running, container);
				return container.getChildren().getFirst();
			});
			assertEquals(1, stops.get());
			assertTrue(label.getStyleClass().contains("disk-space-limit"));
			assertTrue(((Label) label).getText().startsWith("Free: "));
			assertTrue(Fx.call(() -> UserMessageDialog.getInstance().getAllContent())
					.contains("The disk space limit has been reached, so the stream was stopped."));
		} finally {
			// Restored because AppProperties is shared across the whole run.
			appProperties.setMinimumFreeSpace(minimumFreeSpace);
		}
	}
}
