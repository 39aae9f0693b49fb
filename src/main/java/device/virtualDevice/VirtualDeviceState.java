package device.virtualDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named state values of a device set by the parts of the program that change it, e.g.
 * "record run" = "OK" when a stream starts.
 */
public class VirtualDeviceState {

	private final static Logger LOGGER = LoggerFactory.getLogger(VirtualDeviceState.class);

	private final Map<String, String> properties = new ConcurrentHashMap<>();

	public void setDeviceStateProperty(Object source, String property, String value) {
		properties.put(property, value);
		LOGGER.debug("Device state " + property + " = " + value + " (from " + source.getClass().getSimpleName() + ")");
	}

	/**
	 * Null when the property was never set.
	 */
	public String getDeviceStateProperty(String property) {
		return properties.get(property);
	}
}
