package device.controller;

import command.DeviceResponseObject;
import device.virtualDevice.VirtualDevice;

/**
 * Controls common to devices that power their device under test: the power state
 * ("run:power?", "run:power up|down").
 */
public class CommonController {

	private final VirtualDevice virtualDevice;
	private final boolean powerControlRequired;

	public CommonController(VirtualDevice virtualDevice, boolean powerControlRequired) {
		this.virtualDevice = virtualDevice;
		this.powerControlRequired = powerControlRequired;
	}

	public boolean isPowerControlRequired() {
		return powerControlRequired;
	}

	/**
	 * The device's power state reply, e.g. "ON" or "OFF"; empty when it does not answer.
	 */
	public String getPowerState() {
		DeviceResponseObject response = virtualDevice.sendCommand("run:power?");
		return response.isSUCCESS ? response.responseString.trim() : "";
	}

	public void setPowerState(boolean on) {
		virtualDevice.sendCommand(on ? "run:power up" : "run:power down");
	}
}
