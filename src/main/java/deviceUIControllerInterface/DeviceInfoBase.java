package deviceUIControllerInterface;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import command.CmdStruct;
import command.DeviceResponseObject;
import application.QPSFile;
import application.qpsMainData;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;
import properties.AppProperties;

/**
 * What is known of a device: its raw ("USB::QTL1999-02-001") and user names and the "Key: value"
 * lines of its identity reply (*idn?). Also writes the ID (.qps) file of a recording made from
 * it.
 */
public class DeviceInfoBase {

	private final String rawDeviceName;
	private final String userDeviceName;
	private final Map<String, String> idnValues = new HashMap<>();
	private boolean idnRead = false;
	private boolean hasSimpleStatsWindow = true;

	public DeviceInfoBase() {
		this(null, null);
	}

	/**
	 * @param rawDeviceName the device string the server knows, null for a recording
	 * @param userDeviceName the name shown to the user
	 */
	public DeviceInfoBase(String rawDeviceName, String userDeviceName) {
		this.rawDeviceName = rawDeviceName;
		this.userDeviceName = userDeviceName;
	}

	public String getRawDeviceName() {
		return rawDeviceName;
	}

	public String getUserDeviceName() {
		return userDeviceName;
	}

	/**
	 * The value of one identity line, e.g. "Fixture" for "Fixture: QTL2312-01 PCIe fixture".
	 * Empty when the device does not report it.
	 */
	public String getIDNValue(String key) {
		readIdentity();
		String value = idnValues.get(key.toLowerCase());
		return value == null ? "" : value;
	}

	public void setIDNValue(String key, String value) {
		idnValues.put(key.toLowerCase(), value);
	}

	/**
	 * Asks a live device once for its identity and keeps its "Key: value" lines.
	 */
	private synchronized void readIdentity() {
		if (idnRead || rawDeviceName == null || qpsMainData.getQisIO() == null || !qpsMainData.getQisIO().isConnected()) {
			return;
		}
		idnRead = true;
		CmdStruct cmd = new CmdStruct(rawDeviceName + " *idn?");
		qpsMainData.getQisIO().executeCommand(cmd);
		parseIdentity(DeviceResponseObject.responseLines(cmd.response));
	}

	/**
	 * Keeps each "Key: value" line of an identity reply; keys are matched without case.
	 */
	public void parseIdentity(List<String> lines) {
		idnRead = true;
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				idnValues.putIfAbsent(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * The file in the device configuration folder that describes this device: the first file
	 * named after the base of its part number ("QTL1999" for "QTL1999-02"), otherwise the
	 * default description.
	 */
	public String getXMLFileName() {
		String part = getIDNValue("Part#");
		if (part.isEmpty() && rawDeviceName != null) {
			// The serial carries the part number, e.g. "USB::QTL1999-02-001".
			int separator = rawDeviceName.indexOf("::");
			part = separator < 0 ? rawDeviceName : rawDeviceName.substring(separator + 2);
		}
		if (!part.isEmpty()) {
			try {
				String[] files = AppProperties.getConfigFilesFor(part);
				for (String file : files) {
					if (file.toLowerCase().endsWith(".xml")) {
						return file;
					}
				}
			} catch (NullPointerException e) {
				// No configuration folder: the default description is used.
			}
		}
		return AppProperties.defaultDeviceConfigFileName;
	}

	public boolean hasSimpleStatsWindow() {
		return hasSimpleStatsWindow;
	}

	public void setHasSimpleStatsWindow(boolean hasSimpleStatsWindow) {
		this.hasSimpleStatsWindow = hasSimpleStatsWindow;
	}

	/**
	 * The ID (.qps) file of the recording in a directory, null when there is none.
	 */
	public File getIdFileFromPath(String path) {
		return QPSFile.qpsFile(path);
	}

	/**
	 * Sets the "State" line (TEMP for a preview, PERSIST for a kept recording) of an ID file.
	 */
	public void updateFileSetIdState(File idFile, String state) {
		Map<String, String> values = QPSFile.read(idFile);
		values.put("State", state);
		QPSFile.update(idFile, values);
	}

	/**
	 * Writes the ID file of a new recording: start time, device, fixture, TEMP state and the data
	 * storage version. The start is also the recording start that exports show host times from.
	 */
	public void writeFileSetIdInfo(File idFile) {
		long startedMillis = System.currentTimeMillis();
		AppProperties.getInstance().setRecordingStartDateTime_nS(startedMillis * 1000000L);
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		String now = LocalDateTime.now().format(format);
		Map<String, String> values = new HashMap<>();
		values.put("Started", now);
		values.put("Started_nS", String.valueOf(startedMillis * 1000000L));
		values.put("Device", userDeviceName != null ? userDeviceName : rawDeviceName);
		values.put("Fixture", getIDNValue("Fixture"));
		values.put("State", "TEMP");
		values.put("Saved", now);
		// Loop recording stores every channel dense, which is the 2.0 format, whatever the data format version.
		values.put("dsVersion", LoopRecordingManager.getInstance().isEnabled() ? "2.0"
				: DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString());
		QPSFile.update(idFile, values);
	}
}
