package device.virtualDevice.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one line of the "$created devices?" reply, written the way
 * VirtualDeviceUtilities.generateCommand_create builds it:
 * {@code name newDevice("description" device(USB::QTL1999-02-001, PAM) device(...))}, optionally
 * preceded by "$create device".
 */
public class CreatedDevicesParser {

	private static final Pattern LINE_PATTERN = Pattern.compile(
			"^\\s*(?:\\$create\\s+device\\s+)?(\\S+)\\s+newDevice\\(\\s*\"([^\"]*)\"(.*)\\)\\s*$");
	private static final Pattern DEVICE_PATTERN = Pattern.compile(
			"device\\(\\s*([^:\\s]+)::([^,\\s)]+)\\s*,\\s*([^)]*?)\\s*\\)");

	/** The virtual device read by the last successful parse. */
	public VDEntries vdEntries;

	/**
	 * True when the line describes a virtual device; vdEntries then holds it.
	 */
	public boolean parse(String line) {
		if (line == null) {
			return false;
		}
		Matcher matcher = LINE_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return false;
		}
		List<VDDeviceProperties> devices = new ArrayList<>();
		Matcher deviceMatcher = DEVICE_PATTERN.matcher(matcher.group(3));
		while (deviceMatcher.find()) {
			devices.add(new VDDeviceProperties(deviceMatcher.group(1), deviceMatcher.group(2), deviceMatcher.group(3)));
		}
		vdEntries = new VDEntries(matcher.group(1), matcher.group(2), devices);
		return true;
	}
}
