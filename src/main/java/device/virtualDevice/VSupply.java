package device.virtualDevice;

import java.util.List;

/**
 * The supply a device powers its device under test from, and the channels measuring it.
 */
public class VSupply {

	private final List<String> linkedChannels;

	public VSupply(List<String> linkedChannels) {
		this.linkedChannels = linkedChannels;
	}

	public List<String> getLinkedChannels() {
		return linkedChannels;
	}
}
