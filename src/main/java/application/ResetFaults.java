/*
 * handle sends the fault reset command only when there is a stream source and the chart window
 * reports a live connection; otherwise it does nothing and tells no one.
 */
package application;

import application.userMessages.UserMessageDialog;

import dataSource.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device > Reset Faults (and the Reset Faults button of a Device Fault message): tells the device
 * to clear its faults.
 */
public class ResetFaults {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResetFaults.class);

	private final ChartWindowController chartWindowController;
	private final StreamSource streamSource;

	public ResetFaults(ChartWindowController chartWindowController, StreamSource streamSource) {
		this.chartWindowController = chartWindowController;
		this.streamSource = streamSource;
	}

	public void handle() {
		if (streamSource == null || !chartWindowController.isLiveConnection().get()) {
			return;
		}
		String response = streamSource.cmdSetFaultReset();
		// Success needs a reply of OK, in any letter case and with surrounding spaces ignored. A
		// null or any other reply is logged and shown to the user along with its text, which for
		// null reads "null".
		if (response != null && response.trim().equalsIgnoreCase("OK")) {
			LOGGER.info("Device faults reset");
		} else {
			LOGGER.warn("Device fault reset failed: {}", response);
			UserMessageDialog.showError("Reset Faults", "The device did not reset its faults: " + response);
		}
	}
}
