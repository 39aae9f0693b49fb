package device.virtualDevice;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import command.CmdStruct;
import command.DeviceResponseObject;
import application.ChartWindowController;
import application.chartWindow.tabPanes.BreakerTabPane;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.TriggeringTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import breaker.controller.BreakerController;
import dataSource.DeviceChannels;
import deviceUI.ChartMode;
import deviceUIControllerInterface.DeviceCommandInterface;
import deviceUIControllerInterface.DeviceUIController;
import fixtures.Fixture;
import jakarta.xml.bind.JAXBException;
import properties.AppProperties;
import device.controller.CommonController;
import device.deviceXML.Features;
import device.deviceXML.Identity;
import device.deviceXML.XMLDeviceDefinition;

/**
 * A device as the program sees it: its description (identity, features, fixture), its command
 * channel through the instrument server, its state poller and the tabs of its chart view.
 */
public class VirtualDevice {

	private final static Logger LOGGER = LoggerFactory.getLogger(VirtualDevice.class);

	protected final String deviceName;
	protected final DeviceUIController deviceUIController;
	protected final ChartMode chartMode;
	protected XMLDeviceDefinition xmlDeviceDefinition;
	protected Fixture fixture;
	protected CommonController commonController;
	protected BreakerController breakerController;
	protected final DeviceStatePoller deviceStatePoller;
	protected final VirtualDeviceState virtualDeviceState = new VirtualDeviceState();
	protected final DeviceStream deviceStream;
	private DeviceChannels streamingChannels;

	/**
	 * A device without a connection or description, e.g. one member of a virtual device.
	 */
	public VirtualDevice(ChartMode chartMode) {
		this(null, null, new XMLDeviceDefinition(), chartMode);
	}

	/**
	 * A live device described by the XML it returned for "config:supports?".
	 */
	public VirtualDevice(String deviceName, DeviceUIController deviceUIController, String liveConfigXML, ChartMode chartMode) {
		this(deviceName, deviceUIController, parseOrEmpty(liveConfigXML), chartMode);
	}

	/**
	 * A live device described by a file of the device configuration folder; the default
	 * description is used when the file cannot be read.
	 */
	public VirtualDevice(String deviceName, DeviceUIController deviceUIController, String configDir, String xmlFileName, ChartMode chartMode) {
		this(deviceName, deviceUIController, readDefinition(configDir, xmlFileName), chartMode);
	}

	protected VirtualDevice(String deviceName, DeviceUIController deviceUIController, XMLDeviceDefinition definition, ChartMode chartMode) {
		this.deviceName = deviceName;
		this.deviceUIController = deviceUIController;
		this.chartMode = chartMode;
		this.deviceStatePoller = new DeviceStatePoller(this);
		this.deviceStream = new DeviceStream(this);
		setDefinition(definition);
		deviceStatePoller.start();
	}

	/**
	 * Takes a description: the fixture and power control follow from it.
	 */
	protected void setDefinition(XMLDeviceDefinition definition) {
		this.xmlDeviceDefinition = definition;
		this.fixture = new Fixture(this, null);
		if (definition.getSupports().hasFeature("PowerControl")) {
			commonController = new CommonController(this, true);
		}
	}

	private static XMLDeviceDefinition parseOrEmpty(String xml) {
		try {
			return XMLDeviceDefinition.parse(xml);
		} catch (JAXBException e) {
			LOGGER.error("Device description cannot be read", e);
			return new XMLDeviceDefinition();
		}
	}

	/**
	 * Reads configDir/xmlFileName, falling back to the default description of the folder.
	 */
	public static XMLDeviceDefinition readDefinition(String configDir, String xmlFileName) {
		for (String fileName : new String[] { xmlFileName, AppProperties.defaultDeviceConfigFileName }) {
			if (fileName == null) {
				continue;
			}
			File file = new File(configDir, fileName);
			if (file.isFile()) {
				try {
					return XMLDeviceDefinition.parse(file);
				} catch (JAXBException e) {
					LOGGER.error("Device description cannot be read: " + file, e);
				}
			}
		}
		LOGGER.error("No device description found in " + configDir + " for " + xmlFileName);
		return new XMLDeviceDefinition();
	}

	public String getDeviceName() {
		return deviceName;
	}

	public DeviceUIController getDeviceUIController() {
		return deviceUIController;
	}

	public ChartMode getChartMode() {
		return chartMode;
	}

	public boolean isLiveConnection() {
		return chartMode != ChartMode.Archive && deviceUIController != null && deviceName != null;
	}

	/**
	 * True for a live device that commands can be sent to; false for recordings.
	 */
	public boolean isDeviceResponding() {
		return isLiveConnection();
	}

	/**
	 * Sends a command to this device: "device command", the reply lines left in cmd.response.
	 */
	public void executeCommand(CmdStruct cmd) {
		if (!isLiveConnection()) {
			cmd.response.add("FAIL: no device connected");
			cmd.response.add(">");
			return;
		}
		CmdStruct deviceCmd = new CmdStruct(deviceName + " " + cmd.command);
		deviceUIController.executeCommand(deviceCmd);
		cmd.response.addAll(deviceCmd.response);
	}

	public DeviceResponseObject sendCommand(String command) {
		CmdStruct cmd = new CmdStruct(command);
		executeCommand(cmd);
		return new DeviceResponseObject(cmd);
	}

	public XMLDeviceDefinition getXMLDeviceDefinition() {
		return xmlDeviceDefinition;
	}

	public Identity getIdentity() {
		return xmlDeviceDefinition.getIdentity();
	}

	public Features getTriggering() {
		return xmlDeviceDefinition.getTriggering();
	}

	public Fixture getFixture() {
		return fixture;
	}

	public DeviceStatePoller getDeviceStatePoller() {
		return deviceStatePoller;
	}

	public VirtualDeviceState getVirtualDeviceState() {
		return virtualDeviceState;
	}

	public DeviceStream getDeviceStream() {
		return deviceStream;
	}

	/**
	 * Null when the device has no power control.
	 */
	public CommonController getCommonController() {
		return commonController;
	}

	public VSupply getVSupply() {
		return new VSupply(xmlDeviceDefinition.getLinkedChannels());
	}

	public boolean hasOverridingStreamDelegate() {
		return false;
	}

	/**
	 * The channel that carries stream commands instead of the instrument server; none for devices
	 * streamed through it.
	 */
	public DeviceCommandInterface getOverridingStreamDelegate() {
		return null;
	}

	public void onStreamStart(DeviceChannels deviceChannels) {
		streamingChannels = deviceChannels;
	}

	public void onStreamStop() {
		streamingChannels = null;
	}

	/**
	 * The channels of the running stream, null when not streaming.
	 */
	public DeviceChannels getStreamingChannels() {
		return streamingChannels;
	}

	public void setPollEnable(boolean enable) {
		deviceStatePoller.setPollEnable(enable);
	}

	public boolean supportsBreaker() {
		return breakerController != null;
	}

	public BreakerController getBreakerController() {
		return breakerController;
	}

	/**
	 * Adds the left-hand tabs of a live device: recording, triggering, and the output, patterns
	 * and breaker tabs where the device has them.
	 */
	public void layoutChartWindowTabs(ChartWindowController chartWindowController) {
		TabManager tabManager = chartWindowController.getTabManager();
		tabManager.createTab(TabManager.TabLocation.LEFT, new RecordingTabPane(chartWindowController, this));
		tabManager.createTab(TabManager.TabLocation.LEFT, new TriggeringTabPane(chartWindowController, this));
		if (getIdentity().isPPM() && !getIdentity().isPPM_PAM()) {
			tabManager.createTab(TabManager.TabLocation.LEFT, new OutputTabPane(chartWindowController, this));
		}
		if (xmlDeviceDefinition.getSupports().hasFeature("Patterns")) {
			tabManager.createTab(TabManager.TabLocation.LEFT, new PatternsTabPane(chartWindowController, this));
		}
		if (supportsBreaker()) {
			tabManager.createTab(TabManager.TabLocation.LEFT, new BreakerTabPane(chartWindowController, this));
		}
	}

	/**
	 * Stops polling the device.
	 */
	public void shutdown() {
		deviceStatePoller.stop();
	}
}
