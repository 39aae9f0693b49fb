package deviceUI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The device description kept with a recording. It is stored in the recording's conf.xml as the
 * element {@code <DeviceDescription>} under the root, next to whatever else conf.xml holds, and
 * read back from there when the recording is opened. Also stores the recording's synthetic
 * channel functions.
 */
public class DeviceConfigurationArchive {

	private final static Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationArchive.class);

	public static final String CONF_FILE_NAME = "conf.xml";
	public static final String DEVICE_DESCRIPTION_ELEMENT = "DeviceDescription";
	public static final String SYNTHETIC_FUNCTIONS_FILE_NAME = "synthfuncs.scf";

	private final String recordingConfiguration;
	private String recordingDir;

	/**
	 * @param recordingDir the recording the description belongs to; null until a recording starts
	 * @param recordingConfiguration the device XML, null when there is none
	 */
	public DeviceConfigurationArchive(String recordingDir, String recordingConfiguration) {
		this.recordingDir = recordingDir;
		this.recordingConfiguration = recordingConfiguration;
	}

	public void setRecordingPath(String recordingPath) {
		this.recordingDir = recordingPath;
	}

	public String getRecordingDir() {
		return recordingDir;
	}

	/**
	 * The device XML to store with a recording, null when there is none.
	 */
	public String getRecordingConfiguration() {
		return recordingConfiguration;
	}

	/**
	 * Writes the device description into conf.xml of the recording directory, replacing an older
	 * one and keeping the rest of the file.
	 */
	public void saveRecordingConfiguration() {
		if (recordingDir == null || recordingConfiguration == null) {
			return;
		}
		File confFile = new File(recordingDir, CONF_FILE_NAME);
		try {
			DocumentBuilder builder = documentBuilder();
			Document conf;
			if (confFile.isFile() && confFile.length() > 0) {
				conf = builder.parse(confFile);
			} else {
				conf = builder.newDocument();
				conf.appendChild(conf.createElement("Configuration"));
			}
			Element root = conf.getDocumentElement();
			NodeList old = root.getElementsByTagName(DEVICE_DESCRIPTION_ELEMENT);
			for (int i = old.getLength() - 1; i >= 0; i--) {
				Node node = old.item(i);
				node.getParentNode().removeChild(node);
			}
			Document device = builder.parse(new InputSource(new StringReader(recordingConfiguration.trim())));
			Element description = conf.createElement(DEVICE_DESCRIPTION_ELEMENT);
			description.appendChild(conf.importNode(device.getDocumentElement(), true));
			root.appendChild(description);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(conf), new StreamResult(confFile));
		} catch (Exception e) {
			LOGGER.error("Device description not saved to " + confFile, e);
		}
	}

	/**
	 * The device XML stored in a recording's conf.xml, null when there is none.
	 */
	public static String readDeviceDescription(String recordingDir) {
		File confFile = new File(recordingDir, CONF_FILE_NAME);
		if (!confFile.isFile()) {
			return null;
		}
		try {
			Document conf = documentBuilder().parse(confFile);
			NodeList descriptions = conf.getDocumentElement().getElementsByTagName(DEVICE_DESCRIPTION_ELEMENT);
			if (descriptions.getLength() == 0) {
				return null;
			}
			NodeList children = descriptions.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i) instanceof Element device) {
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					StringWriter writer = new StringWriter();
					transformer.transform(new DOMSource(device), new StreamResult(writer));
					return writer.toString();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Device description cannot be read from " + confFile, e);
		}
		return null;
	}

	private static DocumentBuilder documentBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Creates an empty file dir/name unless it exists.
	 */
	public void createFileIfNotExists(String dir, String name) {
		if (dir == null) {
			return;
		}
		File file = new File(dir, name);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			LOGGER.error("Cannot create " + file, e);
		}
	}

	/**
	 * Stores the synthetic channel functions of the recording in its synthfuncs.scf.
	 */
	public void setSynthChanDOM(DOMSource synthChanDOM) {
		if (recordingDir == null) {
			LOGGER.warn("No recording to store the synthetic channel functions in");
			return;
		}
		File file = new File(recordingDir, SYNTHETIC_FUNCTIONS_FILE_NAME);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(synthChanDOM, new StreamResult(file));
		} catch (Exception e) {
			LOGGER.error("Synthetic channel functions not saved to " + file, e);
		}
	}
}
