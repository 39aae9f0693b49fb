/*
 * Exposes the live stream's state as read-only boolean properties for binding, alongside calls
 * that start and stop it.
 */
package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Control and state of the live stream.
 */
public interface StreamingInterface {

	ReadOnlyBooleanProperty isLiveConnection();

	ReadOnlyBooleanProperty getIsStreamRunningProperty();

	ReadOnlyBooleanProperty getIsChartDataAvailableProperty();

	void iStartStream();

	void iStopStream(boolean saveData);

	void stopStream();
}
