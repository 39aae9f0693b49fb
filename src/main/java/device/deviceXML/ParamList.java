/*
 * Binds one ParamList element: its name attribute and every Value child, in document order, as
 * strings.
 */
package device.deviceXML;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A named list of values of a feature, e.g. {@code <ParamList name="TriggerOptions"><Value>Off</Value></ParamList>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamList {

	/**
	 * Null when the element has no name attribute.
	 */
	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "Value")
	private List<String> valueList = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<String> getValueList() {
		return valueList;
	}
}
