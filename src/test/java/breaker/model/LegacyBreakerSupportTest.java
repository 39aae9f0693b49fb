/*
 * Checks how LegacyBreakerSupport picks a breaker description from a device's processor firmware
 * and FPGA versions. The candidates are the built-in files under DeviceConfig/breaker, files
 * imported into a temporary directory, and a mock file set through DebugUtil. Each test builds its
 * own LegacyBreakerSupport over a fresh temporary directory, while the mock file is a static
 * setting that is reset in finally.
 */
package breaker.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import breaker.model.support.BreakerSupport;
import utils.DebugUtil;

/**
 * Breaker support decided from processor firmware and FPGA versions with the descriptions of
 * app/DeviceConfig/breaker, imported hardware config files and the debug mock.
 */
class LegacyBreakerSupportTest {

	/**
	 * The device identifier passed to every lookup; the tests vary only the versions.
	 */
	private static final String DEV = "USB::QTL2100-01-001";

	@Test
	void versionsPickTheDescriptionThatCoversThem(@TempDir File imported) {
		LegacyBreakerSupport support = new LegacyBreakerSupport(new File("DeviceConfig/breaker"), imported);

		// The arguments after the device are firmware, then FPGA: here 1.3 and 1.2.
		BreakerSupport standalone = support.getBreakerSupport(DEV, 1.3, 1.2);
		assertEquals("Breaker Module", standalone.getName());
		assertEquals("selfvoltage", standalone.getMeasurementsAsList().getFirst().getType());
		assertTrue(standalone.getFeatures().supportsGlitch());
		assertFalse(standalone.getFeatures().supportsPowerInjectionSync());

		assertEquals("Breaker Measure Module", support.getBreakerSupport(DEV, 2.1, 2.0).getName());
		// Below every minimum, and a firmware/FPGA pair split across two ranges: not a breaker.
		assertNull(support.getBreakerSupport(DEV, 0.9, 1.2));
		// Firmware 1.3 lies in the Breaker Module range, but FPGA 2.0 fits only the measure
		// module, so no single description covers the pair.
		assertNull(support.getBreakerSupport(DEV, 1.3, 2.0));
	}

	@Test
	void importedHardwareConfigCoversMoreVersionsAndBadFilesAreRefused(@TempDir Path temp) throws Exception {
		File imported = temp.resolve("imported").toFile();
		LegacyBreakerSupport support = new LegacyBreakerSupport(new File("DeviceConfig/breaker"), imported);
		Path qfg = temp.resolve("old-breaker.qfg");
		// The copy renames the Breaker Module and lowers its firmware and FPGA minimums to 0.5, so
		// it covers the 0.9/1.2 pair the built-in files reject.
		Files.writeString(qfg, Files.readString(Path.of("DeviceConfig/breaker/breaker-module.xml"))
				.replace("name=\"Breaker Module\" minFirmware=\"1.0\"", "name=\"Old Breaker\" minFirmware=\"0.5\"")
				.replace("minFpga=\"1.0\"", "minFpga=\"0.5\""));

		// A file that is not a breaker description is refused by returning false.
		assertFalse(support.importBreakerSupportFile(Path.of("DeviceConfig/QTL1999.xml").toFile()));
		assertTrue(support.importBreakerSupportFile(qfg.toFile()));

		assertEquals("Old Breaker", support.getBreakerSupport(DEV, 0.9, 1.2).getName());
		// The imported description also covers 1.3/1.2 and wins over the built-in one.
		assertEquals("Old Breaker", support.getBreakerSupport(DEV, 1.3, 1.2).getName());
	}

	@Test
	void mockBreakerFileCoversAnyVersions(@TempDir File imported) {
		LegacyBreakerSupport support = new LegacyBreakerSupport(new File("DeviceConfig/breaker"), imported);
		// With a mock file set, its description is returned for any versions, here 0.1/0.1, which
		// lies below every built-in minimum.
		DebugUtil.setMockBreakerSupportFile(new File("DeviceConfig/breaker/breaker-measure-module.xml"));
		try {
			assertEquals("Breaker Measure Module", support.getBreakerSupport(DEV, 0.1, 0.1).getName());
		} finally {
			// Cleared because the setting is static and would otherwise affect lookups in later
			// tests.
			DebugUtil.setMockBreakerSupportFile(null);
		}
	}
}
