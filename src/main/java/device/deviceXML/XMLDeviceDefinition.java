/*
 * Maps a Device XML description onto an Identity, two Features sets, a wrapped list of linked
 * channel names and an optional FixtureChannels, and converts it with JAXB. parse builds the tree
 * from text or a file; toXML writes it back as one unindented fragment. Every field except the
 * fixture starts non-null, so an element missing from the input leaves its default in place.
 */
package device.deviceXML;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import fixtures.FixtureChannels;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A device description, as the device returns it for "config:supports?" and as the files in the
 * DeviceConfig folder hold it:
 * <pre>
 * &lt;Device&gt;
 *   &lt;Identity&gt;&lt;Class&gt;PAM&lt;/Class&gt;&lt;Part&gt;QTL1999&lt;/Part&gt;&lt;Name&gt;…&lt;/Name&gt;&lt;FwVersion&gt;4.012&lt;/FwVersion&gt;&lt;/Identity&gt;
 *   &lt;Supports&gt;&lt;Feature name="PowerControl"/&gt;…&lt;/Supports&gt;
 *   &lt;Triggering&gt;&lt;Feature name="TriggerOut"&gt;&lt;ParamList name="TriggerOptions"&gt;&lt;Value&gt;Off&lt;/Value&gt;…&lt;/ParamList&gt;&lt;/Feature&gt;&lt;/Triggering&gt;
 *   &lt;Supply&gt;&lt;LinkedChannel&gt;12V&lt;/LinkedChannel&gt;…&lt;/Supply&gt;
 *   &lt;Fixture part="…" name="…"&gt;&lt;Group number="0" baseRate="250000"/&gt;&lt;Channel name="12V" group="0" type="V" unit="mV"/&gt;…&lt;/Fixture&gt;
 * &lt;/Device&gt;
 * </pre>
 */
@XmlRootElement(name = "Device")
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLDeviceDefinition {

	@XmlElement(name = "Identity")
	private Identity identity = new Identity();
	/**
	 * Supports and Triggering share the Features type, so hasFeature works on both.
	 */
	@XmlElement(name = "Supports")
	private Features supports = new Features();
	@XmlElement(name = "Triggering")
	private Features triggering = new Features();
	/**
	 * The wrapper puts every LinkedChannel inside a single Supply element instead of directly
	 * under Device.
	 */
	@XmlElementWrapper(name = "Supply")
	@XmlElement(name = "LinkedChannel")
	private List<String> linkedChannels = new ArrayList<>();
	@XmlElement(name = "Fixture")
	private FixtureChannels fixture;

	/**
	 * A new JAXBContext is built on each call, so every parse and toXML pays that setup cost.
	 */
	private static JAXBContext context() throws JAXBException {
		return JAXBContext.newInstance(XMLDeviceDefinition.class);
	}

	/**
	 * Reads a description from its XML text.
	 */
	public static XMLDeviceDefinition parse(String xml) throws JAXBException {
		// Trimming removes whitespace ahead of the XML declaration, which the parser rejects
		// anywhere but at the very start.
		return (XMLDeviceDefinition) context().createUnmarshaller().unmarshal(new StringReader(xml.trim()));
	}

	public static XMLDeviceDefinition parse(File file) throws JAXBException {
		// File input is handed over untrimmed.
		return (XMLDeviceDefinition) context().createUnmarshaller().unmarshal(file);
	}

	/**
	 * The description as XML text without the XML declaration.
	 */
	public String toXML() {
		try {
			Marshaller marshaller = context().createMarshaller();
			// No indentation or line breaks are added to the output.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
			// Fragment mode leaves out the XML declaration, so the text can be embedded in other
			// output.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			StringWriter writer = new StringWriter();
			marshaller.marshal(this, writer);
			return writer.toString();
		} catch (JAXBException e) {
			// Wraps the checked exception so callers of toXML need not handle JAXBException.
			throw new IllegalStateException("Device description cannot be written", e);
		}
	}

	public Identity getIdentity() {
		return identity;
	}

	public Features getSupports() {
		return supports;
	}

	public Features getTriggering() {
		return triggering;
	}

	public List<String> getLinkedChannels() {
		return linkedChannels;
	}

	/**
	 * Null when the description names no fixture.
	 */
	public FixtureChannels getFixture() {
		return fixture;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public void setFixture(FixtureChannels fixture) {
		this.fixture = fixture;
	}
}
