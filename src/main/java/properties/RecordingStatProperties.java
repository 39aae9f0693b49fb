/*
 * JAXB root "StatGridProperties" wrapping one StatsGridProperties. Field access means the private
 * field is bound directly, so the getter and setter add no second element.
 */
package properties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StatGridProperties")
@XmlAccessorType(XmlAccessType.FIELD) // can use FIELD as the properties are private
public class RecordingStatProperties {
	/**
	 * Starts non-null, so a new instance marshals an empty grid.
	 */
	@XmlElement
	private StatsGridProperties statsGridProperties = new StatsGridProperties();

	public StatsGridProperties getStatsGridProperties() {
		return statsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.statsGridProperties = statsGridProperties;
	}
}
