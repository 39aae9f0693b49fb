package deviceUIControllerInterface;

import IO.QISIOServer;
import command.CmdStruct;
import command.DeviceResponseObject;

/**
 * The command channel of one live device view: sends device commands to the instrument server
 * and returns the replies.
 */
public class DeviceUIController implements DeviceCommandInterface {

	private final QISIOServer qisIO;

	public DeviceUIController(QISIOServer qisIO) {
		this.qisIO = qisIO;
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		if (qisIO == null) {
			cmd.response.add("FAIL: No QIS connection found");
			cmd.response.add(">");
			return;
		}
		qisIO.executeCommand(cmd);
	}

	/**
	 * Sends "device command" and sorts the reply.
	 */
	public DeviceResponseObject executeDeviceCommand(String device, String command) {
		CmdStruct cmd = new CmdStruct(device + " " + command);
		executeCommand(cmd);
		return new DeviceResponseObject(cmd);
	}

	public QISIOServer getQisIO() {
		return qisIO;
	}
}
