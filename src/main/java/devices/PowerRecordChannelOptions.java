package devices;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which channels a stream records: key "group:channel", value true to record it.
 */
public class PowerRecordChannelOptions {

	private final Map<String, Boolean> recordEnabled;

	public PowerRecordChannelOptions(Map<String, Boolean> recordEnabled) {
		this.recordEnabled = new LinkedHashMap<>(recordEnabled);
	}

	public Map<String, Boolean> getRecordEnabled() {
		return recordEnabled;
	}
}
