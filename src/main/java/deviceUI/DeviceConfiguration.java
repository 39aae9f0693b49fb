package deviceUI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import fixtures.FixtureChannel;
import fixtures.FixtureChannelProperty;
import utils.pairs.StringPair;
import device.virtualDevice.VirtualDevice;

/**
 * The channels of a device by quantity group ("V", "A", "W", "Digital"), each with its state "ON" or
 * "OFF", built from the device's fixture. Power channels ("W") are added as synthetic channels
 * for every channel measured both as voltage and as current.
 */
public class DeviceConfiguration {

	private final VirtualDevice virtualDevice;
	private final Map<String, TreeSet<StringPair>> groupChannels = new HashMap<>();
	private final Map<String, TreeSet<StringPair>> groupVisibleChannels = new HashMap<>();
	private final Map<String, TreeSet<StringPair>> groupSyntheticChannels = new HashMap<>();

	public DeviceConfiguration(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	/**
	 * Reads the channels of the device's fixture.
	 *
	 * @param addPower whether to add a power channel for each voltage and current pair
	 */
	public void build(boolean addPower) {
		groupChannels.clear();
		groupVisibleChannels.clear();
		groupSyntheticChannels.clear();
		Set<String> voltageChannels = new HashSet<>();
		Set<String> currentChannels = new HashSet<>();
		for (FixtureChannel channel : virtualDevice.getFixture().getFixtureChannels().getFixtureChannels()) {
			String group = channel.type.equalsIgnoreCase("D") ? "Digital" : channel.type.toUpperCase();
			groupChannels.computeIfAbsent(group, key -> new TreeSet<>()).add(new StringPair(channel.name, channel.state(FixtureChannelProperty.ENABLED)));
			groupVisibleChannels.computeIfAbsent(group, key -> new TreeSet<>()).add(new StringPair(channel.name, channel.state(FixtureChannelProperty.VISIBLE)));
			if (group.equals("V")) {
				voltageChannels.add(channel.name);
			} else if (group.equals("A")) {
				currentChannels.add(channel.name);
			}
		}
		if (addPower) {
			for (String name : voltageChannels) {
				if (currentChannels.contains(name)) {
					groupSyntheticChannels.computeIfAbsent("W", key -> new TreeSet<>()).add(new StringPair(name, "ON"));
				}
			}
		}
	}

	public Map<String, TreeSet<StringPair>> getGroupChannels() {
		return groupChannels;
	}

	/**
	 * The channels with the state of one property, e.g. VISIBLE.
	 */
	public Map<String, TreeSet<StringPair>> getGroupChannels(FixtureChannelProperty property) {
		return property == FixtureChannelProperty.VISIBLE ? groupVisibleChannels : groupChannels;
	}

	public Map<String, TreeSet<StringPair>> getGroupSyntheticChannels() {
		return groupSyntheticChannels;
	}

	public boolean isBreakerMeasureDevice() {
		return virtualDevice.getIdentity().isBreakerMeasureDevice();
	}
}
