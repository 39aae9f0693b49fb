package properties;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

// JAXB bindings for creating the XML config file
@XmlRootElement(name = "Properties")
public class AppPropertiesData {

	// last updated time (for info)
	public String lastModified = "";

	// the default properties
	@XmlElement(name = "Defaults")
	public qpsProperties defaultProperties = null;
}
