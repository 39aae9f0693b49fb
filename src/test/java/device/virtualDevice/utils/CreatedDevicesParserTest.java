/*
 * Checks that CreatedDevicesParser reads a virtual-device line in the form generateCommand_create
 * writes it, both with and without the "$create device " prefix. It also checks how a member
 * matches a serial number.
 */
package device.virtualDevice.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Virtual devices as the server lists them ("$created devices?"), in the syntax the create
 * command is built with.
 */
class CreatedDevicesParserTest {

	@Test
	void createdDeviceLineGivesNameDescriptionAndMembers() {
		List<VDDeviceProperties> members = List.of(new VDDeviceProperties("USB", "QTL1999-02-001", "PAM"),
				new VDDeviceProperties("TCP", "QTL1999-02-002", "PAM2"));
		String command = VirtualDeviceUtilities.generateCommand_create("myvd", "My VD", members);

		// The same checks run on the full create command and on the part after "$create device ".
		for (String line : List.of(command, command.substring("$create device ".length()))) {
			CreatedDevicesParser parser = new CreatedDevicesParser();
			// The line is passed as the message, so a failure shows which form was rejected.
			assertTrue(parser.parse(line), line);
			assertEquals("myvd", parser.vdEntries.getName());
			assertEquals("My VD", parser.vdEntries.getDescription());
			VDDeviceProperties second = parser.vdEntries.getDevices().get(1);
			assertEquals(List.of("TCP", "QTL1999-02-002", "PAM2"), List.of(second.getConType(), second.getSerial(), second.getDevicePrefix()));
		}
		// A line that is not a device definition makes parse return false.
		assertFalse(new CreatedDevicesParser().parse("OK"));
	}

	@Test
	void memberSerialMatchesWithOrWithoutThePrefix() {
		VDDeviceProperties member = new VDDeviceProperties("USB", "QTL1999-02-001", "PAM");
		// Matching ignores case and also accepts the serial without its letter prefix.
		assertTrue(member.isSerial("qtl1999-02-001"));
		assertTrue(member.isSerial("1999-02-001"));
		assertFalse(member.isSerial("QTL1999-02-002"));
	}
}
