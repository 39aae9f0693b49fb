/*
 * Backs the Device menu for one VirtualDevice. It holds that device for its lifetime, together
 * with a DeviceConfiguration and the device description captured at construction for recordings.
 * Resets go through sendCommand and, only when they succeed, make the open chart window re-read
 * the device. deviceProperties merges the stored identity and fixture values with the live *idn?
 * reply into one ordered list for PropertiesDialog.
 */
package deviceUI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import command.DeviceResponseObject;
import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.userMessages.UserMessageDialog;
import fixtures.FixtureChannel;
import device.deviceXML.Identity;
import device.virtualDevice.VirtualDevice;

/**
 * The connected device behind the Device menu: reset to default or factory state, its
 * properties, its channel configuration and the description kept with its recordings.
 */
public class Device {

	private final static Logger LOGGER = LoggerFactory.getLogger(Device.class);

	private final VirtualDevice virtualDevice;
	private final DeviceConfiguration deviceConfiguration;
	private final DeviceConfigurationArchive initialConfig;

	public Device(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
		this.deviceConfiguration = new DeviceConfiguration(virtualDevice);
		// The description is turned into a string once, here, so a definition set on the device
		// later does not reach it. Its recording directory stays null until it is set on the
		// archive.
		this.initialConfig = new DeviceConfigurationArchive(null, virtualDevice.getXMLDeviceDefinition().toXML());
	}

	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}

	public DeviceConfiguration getDeviceConfiguration() {
		return deviceConfiguration;
	}

	/**
	 * The description stored with each recording of this device.
	 */
	public DeviceConfigurationArchive getInitialConfig() {
		return initialConfig;
	}

	/**
	 * True when the device measures some channel as both voltage and current, so its power can
	 * be shown.
	 */
	public boolean addPower() {
		// The two types are checked independently: the result is true once any channel is typed V
		// and any channel, the same one or another, is typed A, compared without case. A fixture
		// with no channels gives false.
		boolean hasVoltage = false;
		boolean hasCurrent = false;
		for (FixtureChannel channel : virtualDevice.getFixture().getFixtureChannels().getFixtureChannels()) {
			hasVoltage |= "V".equalsIgnoreCase(channel.type);
			hasCurrent |= "A".equalsIgnoreCase(channel.type);
		}
		return hasVoltage && hasCurrent;
	}

	public void resetToDefaultState() {
		reset("conf:def state", "default state");
	}

	public void resetToFactoryState() {
		reset("conf:def factory", "factory state");
	}

	/**
	 * Sends the reset; on success the chart's tabs and sample-time boxes re-read the device.
	 */
	private void reset(String command, String description) {
		// A failed reply shows an error and skips the refresh below, so the tabs keep their
		// current values.
		DeviceResponseObject response = virtualDevice.sendCommand(command);
		LOGGER.info("Reset device to " + description + "; Cmd: " + response.command + ", Res: " + response.responseString);
		if (!response.isSUCCESS) {
			UserMessageDialog.showError("Device Error", "Resetting the device to its " + description + " failed: " + response.responseString);
			return;
		}
		// The refresh happens only when the current chart window is a ChartWindowController.
		// Sample-time controls are polled only if that window has a sample-time controller.
		if (Globals.chartWindowClass instanceof ChartWindowController chartWindowController) {
			chartWindowController.getTabManager().onSetToDefaultState();
			if (chartWindowController.getSampleTimeController() != null) {
				chartWindowController.getSampleTimeController().getSampleTimeState().getControls().forEach(RecordingStreamSampling::pollDevice);
			}
		}
	}

	/**
	 * Shows the device's identity, fixture and identity reply.
	 */
	public void deviceProperties() {
		Map<String, String> values = new LinkedHashMap<>();
		Identity identity = virtualDevice.getIdentity();
		values.put("Device", virtualDevice.getDeviceName());
		values.put("Name", identity.getName());
		values.put("Class", identity.getDeviceClass());
		values.put("Part", identity.getPart());
		values.put("Firmware", identity.getFwVersion());
		// Fixture properties keep their order with "Fixture " put in front, e.g. a key Part#
		// becomes Fixture Part#.
		values.putAll(prefixed("Fixture ", virtualDevice.getFixture().getFixtureProperties().getProperties()));
		DeviceResponseObject idn = virtualDevice.sendCommand("*idn?");
		if (idn.isSUCCESS) {
			// Each reply line is split at its first colon into a key and a value. Lines with no
			// colon, or starting with one, are skipped. A key already present, e.g. Firmware,
			// takes the reply's value but keeps its earlier position in the list.
			for (String line : DeviceResponseObject.responseLines(idn.rawDeviceResponse)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		PropertiesDialog.show("Device Properties", virtualDevice.getDeviceName(), values);
	}

	private static Map<String, String> prefixed(String prefix, Map<String, String> values) {
		Map<String, String> result = new LinkedHashMap<>();
		values.forEach((key, value) -> result.put(prefix + key, value));
		return result;
	}
}
