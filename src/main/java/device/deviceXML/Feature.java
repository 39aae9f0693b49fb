package device.deviceXML;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One feature of a device, e.g. {@code <Feature name="TriggerOut">} with its parameter lists.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Feature {

	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "ParamList")
	private List<ParamList> paramList = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<ParamList> getParamList() {
		return paramList;
	}
}
