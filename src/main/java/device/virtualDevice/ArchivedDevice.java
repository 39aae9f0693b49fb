/*
 * Builds a VirtualDevice for a saved recording, with no device name or UI controller, from the
 * description text kept with the recording, and lays out only the recording tab. The description
 * is read twice: parsed into the definition handed to the superclass, and kept as text in the
 * archive config.
 */
package device.virtualDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import application.ChartWindowController;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import deviceUI.ChartMode;
import deviceUI.DeviceConfigurationArchive;
import jakarta.xml.bind.JAXBException;
import device.deviceXML.XMLDeviceDefinition;

/**
 * The device of an opened recording, described by the device description stored in the
 * recording's conf.xml. It sends no commands.
 */
public class ArchivedDevice extends VirtualDevice {

	private final static Logger LOGGER = LoggerFactory.getLogger(ArchivedDevice.class);

	private final DeviceConfigurationArchive archiveConfig;

	public ArchivedDevice(String recordingDir, ChartMode chartMode) {
		// Parsing sits in a static helper because the superclass needs the definition before this
		// constructor's body can run.
		super(null, null, readArchivedDefinition(recordingDir), chartMode);
		archiveConfig = new DeviceConfigurationArchive(recordingDir, DeviceConfigurationArchive.readDeviceDescription(recordingDir));
	}

	private static XMLDeviceDefinition readArchivedDefinition(String recordingDir) {
		String xml = DeviceConfigurationArchive.readDeviceDescription(recordingDir);
		// A missing or unreadable description falls back to an empty definition, so the recording
		// still opens with a blank identity and no fixture.
		if (xml != null) {
			try {
				return XMLDeviceDefinition.parse(xml);
			} catch (JAXBException e) {
				LOGGER.warn("Recording's device description cannot be read: " + recordingDir, e);
			}
		}
		return new XMLDeviceDefinition();
	}

	public DeviceConfigurationArchive getArchiveConfig() {
		return archiveConfig;
	}

	/**
	 * A recording only has the recording tab on the left.
	 */
	public void layoutLHSTabs(ChartWindowController chartWindowController) {
		chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, new RecordingTabPane(chartWindowController, this));
	}

	@Override
	public void layoutChartWindowTabs(ChartWindowController chartWindowController) {
		layoutLHSTabs(chartWindowController);
	}
}
