/*
 * Checks that ChannelInfoRecord picks a units prefix that suits the size of the value shown, marks
 * a "Logic" channel as digital, and keeps the short units given to its longer constructor.
 */
package Channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChannelInfoRecordTest
{
	@Test
	void unitsFollowTheDisplayScale()
	{
		// The base units are "mA", so 1.0 stays in mA, 1000.0 steps up one prefix to A, and 0.001
		// steps down one prefix to uA.
		ChannelInfoRecord current = new ChannelInfoRecord("12V", "mA", "Current", 0, ChannelSourceType.MAINSTREAM, true, 1000);
		assertEquals("mA", current.getUnitsStringFor(1.0));
		assertEquals("A", current.getUnitsStringFor(1000.0));
		assertEquals("uA", current.getUnitsStringFor(0.001));
		assertFalse(current.getScalableUnits().isTypeDigital);

		ChannelInfoRecord digital = new ChannelInfoRecord("PERST", "Logic", "Digital", 0, ChannelSourceType.MAINSTREAM, false, 1000);
		assertTrue(digital.getScalableUnits().isTypeDigital);
	}

	@Test
	void fullConstructorKeepsTheShortUnits()
	{
		ChannelInfoRecord power = new ChannelInfoRecord("12V", "12V", "mW", "mW", "Power", true, ChannelSourceType.MAINSTREAM, true, 1000);
		assertEquals("mW", power.getShortUnits());
	}
}
