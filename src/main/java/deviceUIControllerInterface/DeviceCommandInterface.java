package deviceUIControllerInterface;

import command.CmdStruct;

/**
 * Something that carries a command to the instrument server and fills in its reply lines.
 */
public interface DeviceCommandInterface {

	void executeCommand(CmdStruct cmd);
}
