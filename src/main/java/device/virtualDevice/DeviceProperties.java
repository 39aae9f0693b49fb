package device.virtualDevice;

import java.util.List;

/**
 * One reading of a live device's state: its self-test reply (*tst?) and interrupt state
 * (run:int?), and whether the device still answers as a valid connection.
 */
public class DeviceProperties {

	private final String testState;
	private final List<String> testStateResponse;
	private final String interruptState;
	private final boolean isValidConnection;

	/**
	 * @param testStateResponse the self-test reply lines without the prompt; the first line is
	 *        the test state ("OK" when healthy)
	 */
	public DeviceProperties(List<String> testStateResponse, String interruptState, boolean isValidConnection) {
		this.testStateResponse = testStateResponse;
		this.testState = testStateResponse.isEmpty() ? "" : testStateResponse.getFirst().trim();
		this.interruptState = interruptState;
		this.isValidConnection = isValidConnection;
	}

	public String getTestState() {
		return testState;
	}

	public List<String> getTestStateResponse() {
		return testStateResponse;
	}

	public String getInterruptState() {
		return interruptState;
	}

	public boolean getIsValidConnection() {
		return isValidConnection;
	}
}
