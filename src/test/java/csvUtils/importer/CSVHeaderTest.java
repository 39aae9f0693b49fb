/*
 * Checks that CSVHeader.process reads the unit from the time column header and that timeIn_nS
 * scales by that unit.
 */
package csvUtils.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CSVHeaderTest
{
	@Test
	void timeColumnUnitsConvertToNanoseconds()
	{
		CSVHeader millis = new CSVHeader("Time mS,12V Voltage mV");
		assertTrue(millis.process());
		// 1.5 mS × 1,000,000 = 1,500,000 nS; below, 2 uS × 1,000 = 2,000 nS.
		assertEquals(1_500_000.0, millis.timeIn_nS(1.5), 1e-6);

		CSVHeader micros = new CSVHeader("Time uS,12V Voltage mV");
		assertTrue(micros.process());
		assertEquals(2_000.0, micros.timeIn_nS(2), 1e-9);
	}
}
