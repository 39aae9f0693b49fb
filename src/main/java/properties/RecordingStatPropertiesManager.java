/*
 * Loads and saves one RecordingStatProperties as XML through JAXB at the path in
 * recordingFilePath. Loading first writes the current contents when the file is missing, then
 * unmarshals and replaces the held object. JAXB errors are logged and leave the held object
 * unchanged.
 */
package properties;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingStatPropertiesManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(RecordingStatPropertiesManager.class);

	/**
	 * The full path of the XML file. The constructors store the given string as is, while
	 * setRecordingFilePath treats its argument as a directory.
	 */
	private String recordingFilePath;
	private final static String XML_FILE_NAME = "recStats.xml";
	private RecordingStatProperties recordingStatProperties;

	public RecordingStatPropertiesManager() {
		recordingStatProperties = new RecordingStatProperties();
		recordingFilePath = "";
	}

	public RecordingStatPropertiesManager(String recordingFilePath) {
		recordingStatProperties = new RecordingStatProperties();
		this.recordingFilePath = recordingFilePath;
	}

	public RecordingStatPropertiesManager(StatsGridProperties statsGridProperties, String recordingFilePath) {
		recordingStatProperties = new RecordingStatProperties();
		this.recordingFilePath = recordingFilePath;
		recordingStatProperties.setStatsGridProperties(statsGridProperties);
	}

	/**
	 * Returns the stored path of the XML file as load and save use it.
	 */
	public String getRecordingFilePath() {
		return recordingFilePath;
	}

	/**
	 * Appends the file name, so "/data/rec1" becomes "/data/rec1/recStats.xml" with Unix
	 * separators.
	 */
	public void setRecordingFilePath(String fp) {
		this.recordingFilePath = Paths.get(fp, XML_FILE_NAME).toString();
	}

	public RecordingStatProperties getRecordingStatProperties() {
		return recordingStatProperties;
	}

	public void loadRecordingStatProperties() {
		try {
			File file = new File(recordingFilePath); // cannot assume the xml file exists
			// Writes the current properties, defaults in a new manager, so there is a file to
			// read. If that save fails, it is logged and the unmarshal below then fails and is
			// logged too.
			if (!file.exists())
				saveRecordingStatProperties(); // save default parameters to xml

			JAXBContext jaxbContext = JAXBContext.newInstance(RecordingStatProperties.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// The held object is replaced, so references taken earlier from
			// getRecordingStatProperties keep the old instance.
			recordingStatProperties = (RecordingStatProperties) jaxbUnmarshaller.unmarshal(file);
		} catch (JAXBException e) {
			LOGGER.error("Error loading recording stat properties from XML: ", e);
		}
	}

	public void saveRecordingStatProperties() {
		try {
			File file = new File(recordingFilePath);
			JAXBContext jaxbContext = JAXBContext.newInstance(RecordingStatProperties.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Overwrites any existing file at the path.
			jaxbMarshaller.marshal(recordingStatProperties, file);
		} catch (JAXBException e) {
			LOGGER.error("Error saving recording stat properties to XML: ", e);
		}
	}

}
