package application.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The configuration file of the recording in use, conf.xml in the recording directory: an XML
 * document with the root element {@code <Configuration>}; other parts of the program keep their
 * own child elements in it (the device description).
 */
public final class Configuration {

	private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

	static final String CONF_FILE_NAME = "conf.xml";

	private static final Configuration instance = new Configuration();

	private String confFileDir;
	private Document document;

	private Configuration() {
	}

	public static Configuration getInstance() {
		return instance;
	}

	public synchronized void setConfFileDir(String confFileDir) {
		this.confFileDir = confFileDir;
	}

	/**
	 * Makes the directory's configuration the one in use, writing an empty conf.xml there if it
	 * has none.
	 */
	public synchronized void createNewFile(String confFileDir) {
		this.confFileDir = confFileDir;
		File confFile = new File(confFileDir, CONF_FILE_NAME);
		if (confFile.exists()) {
			return;
		}
		try {
			Files.writeString(confFile.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration/>\n");
		} catch (IOException e) {
			LOGGER.error("Unable to create " + confFile, e);
		}
	}

	/**
	 * Reads conf.xml of the directory in use.
	 */
	public synchronized void loadConfig() {
		document = null;
		if (confFileDir == null) {
			return;
		}
		File confFile = new File(confFileDir, CONF_FILE_NAME);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(confFile);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			LOGGER.error("Unable to read " + confFile, e);
		}
	}
}
