/*
 * Holds the recording statistics grid settings as ChannelProperties keyed by channel and exposed
 * to JAXB as "channels". The copy constructor and setFrom share the source's ChannelProperties
 * objects, while deepCopy fills this map with fresh copies.
 */
package properties;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.HashMap;
import java.util.Map;

//this stores the recording statistics default properties
public class StatsGridProperties {

	private Map<String, Boolean> statistics;
	private Map<String, ChannelProperties> channels = new HashMap<>();

	public StatsGridProperties() {
	}

	/**
	 * Copies only the channels map, and its entries still point to the source's objects.
	 */
	public StatsGridProperties(StatsGridProperties statsGridProperties) {
		if (statsGridProperties.channels != null) {
			channels.putAll(statsGridProperties.channels);
		}
	}

	// ----------------------------------------------------------------------
	// copy support methods
	// ----------------------------------------------------------------------
	public void deepCopy(StatsGridProperties statsGridProperties) {
		if (statistics != null) {
			statistics.clear();
		}

		// The map is cleared and reused rather than replaced, so maps already returned by
		// getChannels see the copy.
		if (channels != null) {
			channels.clear();
		} else {
			channels = new HashMap<>();
		}

		ChannelProperties src;
		ChannelProperties dst;
		// The source's channels must be non-null here, or this throws.
		for (String chanKey : statsGridProperties.channels.keySet()) {
			src = statsGridProperties.channels.get(chanKey);
			dst = new ChannelProperties();
			dst.deepCopy(src);
			channels.put(chanKey, dst);
		}
	}

	/**
	 * Merges: keys in both maps take the source's object, and keys only in this map stay.
	 */
	public void setFrom(StatsGridProperties srcStatsGridProperties) {
		channels.putAll(srcStatsGridProperties.channels);
	}

	// ----------------------------------------------------------------------
	// jaxb bindings
	// ----------------------------------------------------------------------
	@XmlElement(name = "channels")
	public Map<String, ChannelProperties> getChannels() {
		return channels;
	}

}
