package application.chartWindow.tabPanes;

import command.CmdStruct;
import command.DeviceResponseObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

/**
 * Sends one command to a device through the instrument server and waits for its reply.
 */
public class ExecuteCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteCommand.class);

    private final VirtualDevice virtualDevice;

    public ExecuteCommand(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
    }

    /**
     * Returns the command with its reply lines in response (the last line is the prompt).
     */
    public CmdStruct executePollWithCmdStruct(String command) {
        CmdStruct cmdStruct = new CmdStruct(command);
        virtualDevice.executeCommand(cmdStruct);
        LOGGER.debug("Cmd: {}; Res: {}", command, cmdStruct.response);
        return cmdStruct;
    }

    public static DeviceResponseObject executeCommand(VirtualDevice virtualDevice, String command) {
        return new DeviceResponseObject(new ExecuteCommand(virtualDevice).executePollWithCmdStruct(command));
    }
}
