package device.virtualDevice.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One virtual device created in the instrument server: its name, description and members.
 */
public class VDEntries {

	private final String name;
	private final String description;
	private final List<VDDeviceProperties> devices;

	public VDEntries(String name, String description, List<VDDeviceProperties> devices) {
		this.name = name;
		this.description = description;
		this.devices = new ArrayList<>(devices);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<VDDeviceProperties> getDevices() {
		return devices;
	}
}
