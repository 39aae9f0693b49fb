package application;

import deviceUIControllerInterface.DeviceInfoBase;

import java.io.File;

/**
 * A recording opened from its directory.
 */
public class TreeFileEntry extends TreeBaseEntry {

	/**
	 * The recording directory.
	 */
	public String alias;

	/**
	 * The entry of an archive list holding this recording; recordings opened from their directory
	 * have none, and are then opened by their directory.
	 */
	public File archiveListEntry = null;

	private final DeviceInfoBase deviceInfo;

	public TreeFileEntry(String recordingDirectory) {
		this.alias = recordingDirectory;

		File qpsFile = QPSFile.qpsFile(recordingDirectory);
		String device = null;
		String fixture = null;
		if (qpsFile != null) {
			device = QPSFile.device(QPSFile.qpsFileDeviceLine(qpsFile));
			fixture = QPSFile.fixture(QPSFile.qpsFileFixtureLine(qpsFile));
		}
		deviceInfo = new DeviceInfoBase(null, device);
		if (fixture != null) {
			deviceInfo.setIDNValue("Fixture", fixture);
		}
	}

	public DeviceInfoBase getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * @return the device that made the recording, from the archive list entry
	 */
	public String getDevice() {
		return deviceInfo.getUserDeviceName();
	}

	public File getFile() {
		return archiveListEntry;
	}

	/**
	 * @return the recording directory, by which the recording is opened
	 */
	public String getArchiveName() {
		return alias;
	}
}
