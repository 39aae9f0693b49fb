/*
 * Builds CmdStruct replies line by line and checks how DeviceResponseObject and CmdStructUtilities
 * classify them.
 */
package command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Device replies sorted into success, failure and timeout, and the reply shapes the connection
 * check accepts.
 */
class DeviceResponseObjectTest {

	private static CmdStruct reply(String... lines) {
		// Every reply uses the same command text; only the response lines vary, and the trailing
		// ">" entry is the prompt.
		CmdStruct cmd = new CmdStruct("USB::QTL1999-02-001 *tst?");
		cmd.response.addAll(List.of(lines));
		return cmd;
	}

	@Test
	void repliesAreSortedAndThePromptLeftOut() {
		DeviceResponseObject ok = new DeviceResponseObject(reply("5v", ">"));
		assertTrue(ok.isSUCCESS);
		assertEquals("5v", ok.responseString);
		assertNull(ok.responseXML);

		assertTrue(new DeviceResponseObject(reply("FAIL: 0x41 unknown command", ">")).isFAIL);
		// The whole reply sits in one entry, with its CR LF and prompt inside, and "Fail" in mixed
		// case still counts as a failure.
		assertTrue(new DeviceResponseObject(reply("Fail: No QIS connection found\r\n>")).isFAIL);
		// A reply with no response lines at all is a timeout.
		assertTrue(new DeviceResponseObject(reply()).isTIMEOUT);
		assertTrue(new DeviceResponseObject(reply("Connection Timeout", ">")).isTIMEOUT);

		DeviceResponseObject xml = new DeviceResponseObject(reply("<Fixture part=\"X\">", "</Fixture>", ">"));
		// XML lines are joined with no separator, and the prompt is not part of responseXML.
		assertEquals("<Fixture part=\"X\"></Fixture>", xml.responseXML);
	}

	@Test
	void connectionCheckShapes() {
		assertTrue(CmdStructUtilities.isTwoLineResponseOK(reply("OK", ">")));
		assertFalse(CmdStructUtilities.isTwoLineResponseOK(reply("FAIL", ">")));
		// A third line before the prompt makes the reply fail the two-line check.
		assertFalse(CmdStructUtilities.isTwoLineResponseOK(reply("OK", "extra", ">")));
		assertTrue(CmdStructUtilities.isMultiLineResponse(reply("Name: PAM", "Processor: QTL1999-05-002, 4.012", ">")));
		assertFalse(CmdStructUtilities.isMultiLineResponse(reply("OK", ">")));
	}
}
