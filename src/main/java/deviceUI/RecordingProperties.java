/*
 * Gathers the open recording's values into an ordered map for PropertiesDialog. The recording
 * directory comes from the main controller's archive configuration, followed by the entries read
 * from its .qps file and then the identity of the chart window's device.
 */
package deviceUI;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import device.deviceXML.Identity;
import device.virtualDevice.VirtualDevice;

/**
 * The properties of the open recording: its directory, the values of its ID (.qps) file and the
 * device that made it.
 */
public class RecordingProperties {

	private final ChartWindowController chartWindowController;

	public RecordingProperties(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
	}

	public Map<String, String> values() {
		Map<String, String> values = new LinkedHashMap<>();
		DeviceConfigurationArchive archive = Globals.qpsMainController.getArchiveConfig();
		// The Recording row is always present. With no archive or no directory it shows empty, and
		// the file rows are skipped.
		String recordingDir = archive == null ? null : archive.getRecordingDir();
		values.put("Recording", recordingDir);
		if (recordingDir != null) {
			File idFile = QPSFile.qpsFile(recordingDir);
			// When qpsFile returns null, only the directory is listed.
			if (idFile != null) {
				values.put("File", idFile.getName());
				values.putAll(QPSFile.read(idFile));
			}
		}
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		// Without a device the four identity rows are left out.
		if (virtualDevice != null) {
			Identity identity = virtualDevice.getIdentity();
			values.put("Device Name", identity.getName());
			values.put("Device Class", identity.getDeviceClass());
			values.put("Device Part", identity.getPart());
			values.put("Device Firmware", identity.getFwVersion());
		}
		return values;
	}

	public void show() {
		PropertiesDialog.show("Recording Properties", "Recording", values());
	}
}
