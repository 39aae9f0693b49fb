/*
 * Checks that FWChecker picks the highest firmware release, breaking ties by FPGA, from an HTML
 * page of version blocks, and that VersionBlock reads version text as numbers.
 */
package CCS.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Picking the newest firmware release from a look-up page and comparing it with a device's
 * versions.
 */
class FWCheckerTest {

	/**
	 * Builds one version-block div of the look-up page, with both versions as data attributes and
	 * the download link inside.
	 */
	private static String block(String fw, String fpga, String link) {
		return "<div class=\"version-block\" data-fw=\"" + fw + "\" data-fpga=\"" + fpga + "\">\n<a href=\"" + link + "\">Download</a></div>\n";
	}

	@Test
	void newestReleaseIsPickedByFirmwareThenFpga() {
		// Two blocks share firmware 4.020, so c.zip wins on FPGA 4.1, while d.zip's FPGA 9.0 does
		// not help its lower firmware 3.999.
		String page = "<html><body>" + block("4.012", "4.0", "http://127.0.0.1/a.zip") + block("4.020", "4.0", "http://127.0.0.1/b.zip")
				+ block("4.020", "4.1", "http://127.0.0.1/c.zip") + block("3.999", "9.0", "http://127.0.0.1/d.zip") + "</body></html>";
		VersionBlock latest = new FWChecker("QTL1999-02-001", "4.0", "4.012").latestVersionBlock(page);
		assertEquals("http://127.0.0.1/c.zip", latest.getLink());
		// A device on 4.012 / 4.0 needs it, as AvailableDevicesToCheck compares them.
		assertTrue(VersionBlock.fwVersionNumber("4.012") < latest.fwVersionNumber());
		assertTrue(VersionBlock.fpgaVersionNumber(" 4.0") < latest.fpgaVersionNumber());
		assertNull(new FWChecker("QTL1999-02-001", "4.0", "4.012").latestVersionBlock("<html>No releases</html>"));
	}

	@Test
	void versionTextIsReadUpToItsNumber() {
		assertEquals(4.012, VersionBlock.fwVersionNumber("v4.012 (beta)"));
		assertEquals(0.0, VersionBlock.fwVersionNumber("NA"));
	}
}
