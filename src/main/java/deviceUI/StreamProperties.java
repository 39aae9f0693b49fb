/*
 * Builds the stream summary for PropertiesDialog from the chart window's device. It lists the
 * device's name and identity, the fixture's Part# value, and whether the window's stream-running
 * property is set at the time of the call, then one row per fixture group. It expects the window
 * to have a device.
 */
package deviceUI;

import java.util.LinkedHashMap;
import java.util.Map;

import application.ChartWindowController;
import fixtures.FixtureChannel;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;
import device.deviceXML.Identity;
import device.virtualDevice.VirtualDevice;

/**
 * The properties of the live device's stream: the device, its fixture, its stream groups with
 * their base rates and channels, and whether it is streaming.
 */
public class StreamProperties {

	private final ChartWindowController chartWindowController;

	public StreamProperties(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
	}

	public Map<String, String> values() {
		Map<String, String> values = new LinkedHashMap<>();
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		Identity identity = virtualDevice.getIdentity();
		values.put("Device", virtualDevice.getDeviceName());
		values.put("Name", identity.getName());
		values.put("Class", identity.getDeviceClass());
		values.put("Fixture", virtualDevice.getFixture().getFixtureProperties().fixturePropertyValue("Part#"));
		values.put("Streaming", chartWindowController.getIsStreamRunningProperty().get() ? "Yes" : "No");
		FixtureGroups groups = virtualDevice.getFixture().getFixtureGroups();
		// Each group rescans every fixture channel and keeps those whose group field equals this
		// group's number.
		for (int i = 0; i < groups.numberGroups(); i++) {
			FixtureGroup group = groups.getFixtureGroup(i);
			StringBuilder channels = new StringBuilder();
			for (FixtureChannel channel : virtualDevice.getFixture().getFixtureChannels().getFixtureChannels()) {
				if (channel.group == group.getNumber()) {
					// The separator goes only before the second and later channels, e.g. two
					// channels give "name1 (unit1), name2 (unit2)".
					channels.append(channels.isEmpty() ? "" : ", ").append(channel.name).append(" (").append(channel.unit).append(")");
				}
			}
			// A group with no matching channels still gets a row, which ends right after "Hz: ".
			values.put("Group " + group.getNumber(), group.baseRate() + " Hz: " + channels);
		}
		return values;
	}

	public void show() {
		PropertiesDialog.show("Stream Properties", chartWindowController.getVirtualDevice().getDeviceName(), values());
	}
}
