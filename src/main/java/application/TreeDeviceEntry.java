package application;

import breaker.model.support.BreakerSupport;

import deviceUIControllerInterface.DeviceInfoBase;

/**
 * A live device chosen on the connection screen.
 */
public class TreeDeviceEntry extends TreeBaseEntry {

	/**
	 * The raw device string, for example "USB::QTL1999-02-001".
	 */
	public String device;
	public String userDevice;
	public boolean isBreakerMeasureDevice = false;
	public BreakerSupport standaloneBreakerSupport = null;

	private final DeviceInfoBase deviceInfo;

	public TreeDeviceEntry(String rawDevice, String userDevice) {
		this.device = rawDevice;
		this.userDevice = userDevice;
		this.deviceInfo = new DeviceInfoBase(rawDevice, userDevice);
	}

	public DeviceInfoBase getDeviceInfo() {
		return deviceInfo;
	}
}
