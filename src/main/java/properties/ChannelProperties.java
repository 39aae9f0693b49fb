package properties;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics grid settings of one channel: which statistics are shown for it.
 */
public class ChannelProperties {

	private Map<String, Boolean> statistics = new HashMap<>();

	public ChannelProperties() {
	}

	public void deepCopy(ChannelProperties channelProperties) {
		statistics = new HashMap<>(channelProperties.statistics);
	}

	public Map<String, Boolean> getStatistics() {
		return statistics;
	}

	public void setStatistics(Map<String, Boolean> statistics) {
		this.statistics = statistics;
	}
}
