package application;

import javafx.beans.value.ObservableValue;

/**
 * What the end-of-stream dialog shows, and what the user chose there.
 */
public class StreamStopDialogData {

	/**
	 * The state of the stream, as text.
	 */
	public ObservableValue<String> streamState;

	public String recordingLocation;

	/**
	 * true to delete the recording when it is closed, false to keep it.
	 */
	public boolean deleteOnClose;
}
