/*
 * Holds the shared stream-control state for the GUI: the current stream source, a stream state
 * that defaults to STOPPED, the connected device string and the flags decoded from it, and the
 * scripted recording path. A device string is split on "::", and the part before the first "::"
 * decides whether the device counts as virtual. A scripted recording path temporarily replaces the
 * application's next recording root path, and clearing it restores the earlier root. Toggle
 * requests are turned into a start or stop decision from the current state and passed to a
 * callback that must be installed with setOnToggleStream.
 */
package application;

import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import properties.AppProperties;

public class StreamControlProperties
{
	/**
	 * Stays null until setStreamSource is called; createDataView polls this property for a valid
	 * source.
	 */
	private final ObjectProperty<StreamSource> streamSourceProperty = new SimpleObjectProperty<>();

	private final ObjectProperty<StreamControlState> streamControlState = new SimpleObjectProperty<>(StreamControlState.STOPPED);

	private StringProperty connectedDeviceProperty = new SimpleStringProperty();
	private String scriptRecordingPath = "";
	private String lastScriptedRecordingPath = "";
	private String scriptRecordingName = "";
	private String lastScriptedRecordingName = "";
	/**
	 * Null means no scripted path is active since the last clear; otherwise it holds the recording
	 * root path to restore.
	 */
	private String preScriptRWPath = null;
	private boolean externalStreamStart = false;

	//counted down once the GUI has finished initialising
	private CountDownLatch guiInitialiseCompleteLatch = new CountDownLatch(1);

	/**
	 * A no-op by default, so toggles requested before setOnToggleStream is called do nothing; the
	 * arguments are (userInteractionExcepted, start).
	 */
	private BiConsumer<Boolean, Boolean> onToggleStream = (userInteractionExcepted, start) -> {};


	public ObjectProperty<StreamSource> getStreamSourceProperty()
	{
		return streamSourceProperty;
	}

	/**
	 * Returns null if the source is still missing or invalid after polling; otherwise it creates a
	 * view with index 0 on the source.
	 */
	public StreamSourceView createDataView()
	{
		StreamSourceView retVal = null;
		int timeout = 20;
		boolean proceed = false;

		// Polls up to 20 times at 100 ms, so it waits about 2 seconds at most for a valid source.
		// An interrupt restores the thread's interrupt status and ends the polling.
		while( !proceed && timeout-- > 0 )
		{
			try { Thread.sleep(100); } catch( InterruptedException e1 ) { e1.printStackTrace(); Thread.currentThread().interrupt(); break; }
			if( getStreamSource() != null )
			{
				proceed = getStreamSource().isValid();
			}
		}
		// Checked again because the loop can end by timeout or interrupt without a valid source.
		if( (getStreamSource() != null) && (getStreamSource().isValid()) )
		{
			retVal = getStreamSource().createView(0);
		}

		return retVal;
	}

	public StreamSource getStreamSource()
	{
		return getStreamSourceProperty().get();
	}

	public void setStreamSource(StreamSource streamSource)
	{
		this.getStreamSourceProperty().set(streamSource);
	}

	public String getConnectedDevice()
	{
		return getConnectedDeviceProperty().get();
	}

	private boolean nullDevice = true;
	private boolean validDevice = false;
	/**
	 * A non-empty string is decoded into the raw and user strings and the valid flag; an empty
	 * string clears them and marks a null device. The property is set last, so its listeners
	 * already see the updated fields.
	 */
	public void setConnectedDevice(String connectedDevice)
	{
		//check if connected device (or serial number) is defined
		if( ! connectedDevice.isEmpty() ) {

			decodeDeviceString(connectedDevice);

			setNullDevice(false);

		} else {

			setRawDeviceString(null);
			setUserDeviceString(null);
			setValidDevice(false);
			setNullDevice(true);

		}

		getConnectedDeviceProperty().set(connectedDevice);

	}

	/**
	 * Compares only the text before the first "::", ignoring case, so "virt::X" counts as virtual.
	 * With no device stored, the result is false, and isConnectedDevicePhysicalDevice then returns
	 * true.
	 */
	public boolean isConnectedDeviceVirtualDevice()
	{
		if (rawDeviceString == null)
			return false;

		int colonsIndex = rawDeviceString.indexOf("::");

		if (colonsIndex == -1) {
			return false;
		}
		String connectionType = rawDeviceString.substring(0, colonsIndex);
		return connectionType.equalsIgnoreCase("VIRT");
	}

	public boolean isConnectedDevicePhysicalDevice()
	{
		return !isConnectedDeviceVirtualDevice();
	}

	public String deviceSerialNumber()
	{

		String sn = getUserDeviceString();

		return sn;

	}

	/**
	 * split drops trailing empty strings, so "VIRT::" gives one part and is flagged as bad. "A::B"
	 * gives user string "B" and is valid, while "A::B::C" gives three parts and is invalid.
	 */
	private void decodeDeviceString(String connectedDevice)
	{
		setRawDeviceString(connectedDevice);

		String[] sa = connectedDevice.split("::");

		if( sa.length == 2 ) {

			setUserDeviceString(sa[1]);

			setValidDevice(true);

		} else {

			setUserDeviceString("Bad Device String Format");

			setValidDevice(false);

		}

	}


	/**
	 * Applies the same two-part rule as decodeDeviceString but changes no state.
	 */
	public boolean isValidDeviceString(String deviceString)
	{
		String[] sa = deviceString.split("::");

		if( sa.length == 2 ) {

			return true;

		} else {

			return false;

		}
	}

	public StringProperty getConnectedDeviceProperty()
	{
		return connectedDeviceProperty;
	}

	/**
	 * Listeners registered on the old property object stay on it and will not see later
	 * setConnectedDevice updates.
	 */
	public void setConnectedDeviceProperty(StringProperty connectedDeviceProperty)
	{
		this.connectedDeviceProperty = connectedDeviceProperty;
	}

	private String userDeviceString;

	private String rawDeviceString;

	public String getUserDeviceString() {
		return userDeviceString;
	}

	public void setUserDeviceString(String userDeviceString) {
		this.userDeviceString = userDeviceString;
	}

	public String getRawDeviceString() {
		return rawDeviceString;
	}

	public void setRawDeviceString(String rawDeviceString) {
		this.rawDeviceString = rawDeviceString;
	}

	public boolean isNullDevice()
	{
		return nullDevice;
	}

	private void setNullDevice(boolean nullDevice)
	{
		this.nullDevice = nullDevice;
	}

	public boolean isValidDevice()
	{
		return validDevice;
	}

	private void setValidDevice(boolean validDevice)
	{
		this.validDevice = validDevice;
	}

	public String getScriptRecordingPath()
	{
		return scriptRecordingPath;
	}

	public String getScriptRecordingName()
	{
		return scriptRecordingName;
	}

	/**
	 * True only when both the path and the name are non-empty.
	 */
	public boolean hasNextScriptRecordingPath() {
		return ( ! scriptRecordingPath.isEmpty() && ! scriptRecordingName.isEmpty());
	}

	/**
	 * Sets both the current and the "last" copies; clearing resets only the current ones.
	 */
	public void setNextScriptRecordingPath(String recordingPath, String recordingName)
	{
		scriptRecordingPath = recordingPath;
		lastScriptedRecordingPath = recordingPath;
		scriptRecordingName = recordingName;
		lastScriptedRecordingName = recordingName;

		AppProperties appProperties = AppProperties.getInstance();
		// Keeps the root path from before the first scripted path, so clearScriptedRecordingPath
		// can put it back.
		if (preScriptRWPath == null)
			preScriptRWPath = appProperties.getNextRecordingRootPath();

		appProperties.setNextRecordingRootPath(recordingPath);

	}

	/**
	 * The last scripted path and name are kept, so the getters for them still return the values
	 * from the most recent script.
	 */
	public void clearScriptedRecordingPath()
	{
		scriptRecordingPath = "";
		scriptRecordingName = "";

		// A null or empty saved root is not written back, so the root path set by the script stays
		// in place.
		if (preScriptRWPath != null && !preScriptRWPath.isEmpty())
		{
			AppProperties.getInstance().setNextRecordingRootPath(preScriptRWPath);
		}
		// Resetting to null lets the next scripted path capture the root that is current at that
		// point.
		preScriptRWPath = null;

	}

	public String getLastScriptedRecordingPath()
	{
		return lastScriptedRecordingPath;
	}


	public String getLastScriptedRecordingName()
	{
		return lastScriptedRecordingName;
	}

	public boolean isExternalStreamStart()
	{
		return externalStreamStart;
	}

	public void setExternalStreamStart(boolean externalStreamStart)
	{
		this.externalStreamStart = externalStreamStart;
	}

	/**
	 * True once setGuiInitialiseComplete has counted the one-count latch down; further calls
	 * change nothing.
	 */
	public boolean isGuiInitialiseComplete()
	{
		return guiInitialiseCompleteLatch.getCount() == 0;
	}

	public void setGuiInitialiseComplete()
	{
		guiInitialiseCompleteLatch.countDown();
	}

	public CountDownLatch getGuiInitialiseCompleteLatch()
	{
		return guiInitialiseCompleteLatch;
	}

	/**
	 * A new latch is created only after the old one has been released. Threads that already
	 * obtained the old latch through getGuiInitialiseCompleteLatch keep waiting on the old object.
	 */
	public void resetGuiInitialiseComplete()
	{
		if( isGuiInitialiseComplete() )
			guiInitialiseCompleteLatch = new CountDownLatch(1);
	}

	/**
	 * STOPPED or STOPPING asks for a start; every other state asks for a stop.
	 */
	public void onToggleRecording(boolean userInteractionExcepted) {
		boolean start = false;
		switch( streamControlState.get() )
		{
			case STOPPED,STOPPING -> {
				//if it is stopped or stopping, then start
				start = true;
			}
			default -> {
				start = false;
			}
		}
		onToggleRecording(userInteractionExcepted, start);
	}

	public void onToggleRecording(boolean userInteractionExcepted, boolean start)
	{
		onToggleStream.accept(userInteractionExcepted, start);
	}

	public void setOnToggleStream(BiConsumer<Boolean, Boolean> onToggleStream) {
		this.onToggleStream = onToggleStream;
	}

	public StreamControlState getStreamControlState() {
		return streamControlState.get();
	}

	public ObjectProperty<StreamControlState> streamControlStateProperty() {
		return streamControlState;
	}

	public void setStreamControlState(StreamControlState state) {
		this.streamControlState.set(state);
	}
}
