package application.chartWindow.tabPanes;

import command.CmdStruct;

import deviceUI.ChartMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.deviceXML.XMLDeviceDefinition;
import device.virtualDevice.VirtualDevice;

/**
 * A live device for the tab tests: queries are answered from replies, every command is kept, and
 * any command without a reply answers "OK".
 */
class FakeDevice extends VirtualDevice {

    /**
     * Reply lines per exact command text; a command missing from this map gets the single line
     * "OK".
     */
    final Map<String, List<String>> replies = new HashMap<>();
    /**
     * Every command text, in the order executeCommand received it.
     */
    final List<String> commands = new ArrayList<>();
    /**
     * Runs on each command before its reply is built, so a test can act in the middle of a device
     * exchange.
     */
    java.util.function.Consumer<String> onCommand = command -> {
    };

    FakeDevice(String descriptionXml) throws Exception {
        super("USB::QTL1999-01-001", null, XMLDeviceDefinition.parse(descriptionXml), ChartMode.LiveIdle);
    }

    /**
     * Returns this, so replies can be chained onto the constructor.
     */
    FakeDevice reply(String command, String... lines) {
        replies.put(command, List.of(lines));
        return this;
    }

    @Override
    public boolean isLiveConnection() {
        return true;
    }

    @Override
    public synchronized void executeCommand(CmdStruct cmd) {
        commands.add(cmd.command);
        onCommand.accept(cmd.command);
        cmd.response.addAll(replies.getOrDefault(cmd.command, List.of("OK")));
        // After the reply lines, each response ends with a ">" line.
        cmd.response.add(">");
    }

    synchronized List<String> commandsStartingWith(String prefix) {
        return commands.stream().filter(command -> command.startsWith(prefix)).toList();
    }
}
