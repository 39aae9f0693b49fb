/*
 * Turns a breaker module into a VirtualDevice: definitionOf derives its description from the
 * BreakerSupport, a HardwareBreakerController sends its commands through this device's sendCommand
 * and shows errors in a dialog, and a LiveMeasurementWorker samples at the measurement period. The
 * controller is initialised asynchronously, so the constructor returns before that finishes and a
 * failure is only logged. shutdown stops the worker before the superclass shuts down.
 */
package device.virtualDevice;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import application.userMessages.UserMessageDialog;
import breaker.controller.HardwareBreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.model.support.BreakerSupport;
import breaker.model.support.Measurement;
import deviceUI.ChartMode;
import deviceUIControllerInterface.DeviceUIController;
import fixtures.FixtureChannel;
import fixtures.FixtureChannels;
import fixtures.FixtureGroup;
import device.deviceXML.Identity;
import device.deviceXML.XMLDeviceDefinition;

/**
 * A breaker module whose measurements are shown as a chart: its description is made from its
 * breaker support, one stream group sampled at the measurement period with a channel for each
 * measurement except the module's own supply voltage ("selfvoltage").
 */
public class BreakerMeasureDevice extends VirtualDevice {

	private final static Logger LOGGER = LoggerFactory.getLogger(BreakerMeasureDevice.class);

	private final BreakerSupport breakerSupport;
	private final LiveMeasurementWorker liveMeasurementWorker;

	public BreakerMeasureDevice(String deviceName, DeviceUIController deviceUIController, ChartMode chartMode, BreakerSupport breakerSupport) {
		super(deviceName, deviceUIController, definitionOf(deviceName, breakerSupport), chartMode);
		this.breakerSupport = breakerSupport;
		HardwareBreakerController hardwareBreakerController = new HardwareBreakerController(this::sendCommand, breakerSupport,
				error -> UserMessageDialog.showError("Breaker Error", error));
		// Set before the worker is built, because the worker is given breakerController.
		this.breakerController = hardwareBreakerController;
		this.liveMeasurementWorker = new LiveMeasurementWorker(breakerController, breakerSupport.getMeasurementPeriodMs());
		CompletableFuture.runAsync(() -> {
			try {
				hardwareBreakerController.initialize();
			} catch (Exception e) {
				LOGGER.error("Failed to initialize breaker controller", e);
			}
		});
	}

	/**
	 * The device description of a breaker module; its part number ("QTL2200-01" of
	 * "USB::QTL2200-01-001") stands as the part of the fixture it names.
	 */
	public static XMLDeviceDefinition definitionOf(String deviceName, BreakerSupport breakerSupport) {
		XMLDeviceDefinition definition = new XMLDeviceDefinition();
		definition.setIdentity(new Identity(Identity.CLASS_BREAKER_MEASURE, "", breakerSupport.getName(), ""));
		// Example: "USB::QTL2200-01-001" gives "QTL2200-01-001".
		String serial = deviceName.substring(deviceName.indexOf("::") + 2);
		// Drops the text after the last '-', so "QTL2200-01-001" becomes part "QTL2200-01"; a
		// serial with no '-' is used whole.
		FixtureChannels channels = new FixtureChannels(breakerSupport.getName(), serial.contains("-") ? serial.substring(0, serial.lastIndexOf('-')) : serial);
		// The period is clamped to at least 1 ms so the rate division cannot divide by zero.
		long periodMs = Math.max(1, breakerSupport.getMeasurementPeriodMs());
		// Base rate is samples per second by integer division: 100 ms gives 10, while 1500 ms
		// gives 0, raised to 1.
		channels.getGroups().add(new FixtureGroup(0, (int) Math.max(1, 1000 / periodMs)));
		for (Measurement measurement : breakerSupport.getMeasurementsAsList()) {
			// Every other measurement becomes a channel in group 0; the type match ignores case.
			if (!measurement.getType().equalsIgnoreCase("selfvoltage")) {
				channels.getFixtureChannels().add(new FixtureChannel(measurement.getChannel(), 0, measurement.getQuantity(), measurement.getUnit()));
			}
		}
		definition.setFixture(channels);
		return definition;
	}

	public BreakerSupport getBreakerSupport() {
		return breakerSupport;
	}

	public LiveMeasurementWorker getLiveMeasurementWorker() {
		return liveMeasurementWorker;
	}

	public long getSamplePeriodMs() {
		return breakerSupport.getMeasurementPeriodMs();
	}

	@Override
	public void shutdown() {
		liveMeasurementWorker.stop();
		super.shutdown();
	}
}
