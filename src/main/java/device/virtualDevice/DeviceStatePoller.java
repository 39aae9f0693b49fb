package device.virtualDevice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import command.DeviceResponseObject;
import utils.listeners.QChangeHandler;
import utils.listeners.QChangeListener;

/**
 * Polls a live device every two seconds for its self-test (*tst?) and interrupt (run:int?)
 * state and tells the listeners. The first poll also reports the fixture, so that views set up
 * from it.
 */
public class DeviceStatePoller {

	private final static Logger LOGGER = LoggerFactory.getLogger(DeviceStatePoller.class);
	static final long POLL_PERIOD_MS = 2000;

	private final VirtualDevice virtualDevice;
	private final QChangeHandler<DeviceProperties> devicePropertiesHandler = new QChangeHandler<>();
	private ScheduledExecutorService executor;
	private volatile boolean pollEnabled = true;
	private boolean fixtureReported = false;
	private volatile DeviceProperties lastDeviceProperties;

	public DeviceStatePoller(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public void addDevicePropertiesListener(QChangeListener<DeviceProperties> listener) {
		devicePropertiesHandler.addListener(listener);
	}

	/**
	 * Starts polling; a device that is not live is never polled.
	 */
	public synchronized void start() {
		if (executor != null || !virtualDevice.isLiveConnection()) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Device State Poller " + virtualDevice.getDeviceName());
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(this::pollSafely, POLL_PERIOD_MS, POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			// A poll under way finishes: interrupting it mid-command would break the QIS socket all share.
			executor.shutdown();
			executor = null;
		}
	}

	public void setPollEnable(boolean enable) {
		pollEnabled = enable;
	}

	public boolean isPollEnabled() {
		return pollEnabled;
	}

	public DeviceProperties getLastDeviceProperties() {
		return lastDeviceProperties;
	}

	private void pollSafely() {
		try {
			if (pollEnabled) {
				poll();
			}
		} catch (RuntimeException e) {
			// A failing poll must not end the schedule.
			LOGGER.warn("Device state poll failed", e);
		}
	}

	/**
	 * Reads the device state once and tells the listeners.
	 */
	public DeviceProperties poll() {
		DeviceResponseObject test = virtualDevice.sendCommand("*tst?");
		DeviceResponseObject interrupt = virtualDevice.sendCommand("run:int?");
		boolean validConnection = !test.isTIMEOUT
				&& !test.responseString.toLowerCase().contains("invalid or no longer valid")
				&& !test.responseString.toLowerCase().contains("no qis connection");
		DeviceProperties deviceProperties = new DeviceProperties(
				DeviceResponseObject.responseLines(test.rawDeviceResponse), interrupt.responseString, validConnection);
		lastDeviceProperties = deviceProperties;
		devicePropertiesHandler.fire(deviceProperties);

		if (!fixtureReported && virtualDevice.getFixture() != null) {
			fixtureReported = true;
			virtualDevice.getFixture().fireChange();
		}
		return deviceProperties;
	}
}
