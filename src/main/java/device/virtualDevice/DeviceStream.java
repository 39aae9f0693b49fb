package device.virtualDevice;

import command.DeviceResponseObject;

/**
 * Whether a device can start streaming now: it must answer, be valid, and not already be
 * streaming through the instrument server ("stream?" replies "Stopped" or "Running").
 */
public class DeviceStream {

	public enum StreamAvailability {
		AVAILABLE,
		DEVICE_NO_RESPONSE,
		QIS_NO_RESPONSE,
		DEVICE_INVALID,
		DEVICE_ALREADY_STREAMING,
		QIS_ALREADY_STREAMING
	}

	private final VirtualDevice virtualDevice;

	public DeviceStream(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public StreamAvailability queryAvailability() {
		DeviceResponseObject test = virtualDevice.sendCommand("*tst?");
		String testReply = test.responseString.toLowerCase();
		if (testReply.contains("no qis connection")) {
			return StreamAvailability.QIS_NO_RESPONSE;
		}
		if (test.isTIMEOUT) {
			return StreamAvailability.DEVICE_NO_RESPONSE;
		}
		if (testReply.contains("invalid")) {
			return StreamAvailability.DEVICE_INVALID;
		}
		DeviceResponseObject stream = virtualDevice.sendCommand("stream?");
		if (stream.isTIMEOUT) {
			return StreamAvailability.QIS_NO_RESPONSE;
		}
		if (stream.isFAIL) {
			return stream.responseString.toLowerCase().contains("streaming")
					? StreamAvailability.DEVICE_ALREADY_STREAMING : StreamAvailability.DEVICE_INVALID;
		}
		if (stream.responseString.toLowerCase().startsWith("running")) {
			return StreamAvailability.QIS_ALREADY_STREAMING;
		}
		return StreamAvailability.AVAILABLE;
	}

	/**
	 * Stops the stream another client is running, so this one can start. True when it stopped.
	 */
	public boolean attemptTakeover() {
		DeviceResponseObject stop = virtualDevice.sendCommand("stream stop");
		return stop.isSUCCESS && queryAvailability() == StreamAvailability.AVAILABLE;
	}
}
