package device.deviceXML;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A set of features of a device description (its {@code <Supports>} or {@code <Triggering>}
 * element).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Features {

	@XmlElement(name = "Feature")
	public List<Feature> features = new ArrayList<>();

	/**
	 * True when a feature of this name (case ignored) is listed.
	 */
	public boolean hasFeature(String name) {
		return features.stream().anyMatch(feature -> name.equalsIgnoreCase(feature.getName()));
	}
}
