package device.virtualDevice.utils;

/**
 * One physical member of a virtual device: connection type, serial number and the prefix its
 * channels get in the virtual device.
 */
public class VDDeviceProperties {

	private final String conType;
	private final String serial;
	private final String devicePrefix;

	public VDDeviceProperties(String conType, String serial, String devicePrefix) {
		this.conType = conType;
		this.serial = serial;
		this.devicePrefix = devicePrefix;
	}

	public String getConType() {
		return conType;
	}

	public String getSerial() {
		return serial;
	}

	public String getDevicePrefix() {
		return devicePrefix;
	}

	/**
	 * True when the serial number is this member's, ignoring case and a leading "QTL".
	 */
	public boolean isSerial(String otherSerial) {
		if (otherSerial == null) {
			return false;
		}
		return withoutPrefix(serial).equalsIgnoreCase(withoutPrefix(otherSerial));
	}

	private static String withoutPrefix(String value) {
		String trimmed = value.trim();
		return trimmed.toUpperCase().startsWith("QTL") ? trimmed.substring(3) : trimmed;
	}
}
