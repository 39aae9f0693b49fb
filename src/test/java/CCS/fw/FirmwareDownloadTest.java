/*
 * Starts a local update server over a temporary folder of firmware zips and points the
 * firmware-server setting at it for each test. The test then checks that a search for a device on
 * firmware 4.012 and FPGA 4.0 finds the 4.020 release, and that the download dialog writes that
 * file's exact bytes into the chosen directory.
 */
package CCS.fw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;
import testsupport.Fx;
import testsupport.UpdateServerStandIn;

/**
 * Firmware look-up and download against the update-server stand-in on this machine, named by the setting,
 * serving a folder of firmware files.
 */
class FirmwareDownloadTest {

	private static final byte[] UPDATE = "firmware image".getBytes(StandardCharsets.UTF_8);

	private UpdateServerStandIn server;
	private String savedAddress;

	@BeforeEach
	void startServer(@TempDir Path folder) throws Exception {
		// Only this file's contents are compared after the download; the older release and the
		// file for another part prefix must not be the one chosen.
		Files.write(folder.resolve("QTL1999-02_FW4.020_FPGA4.1.zip"), UPDATE);
		Files.write(folder.resolve("QTL1999-02_FW4.000_FPGA4.0.zip"), new byte[] {1});
		Files.write(folder.resolve("QTL2100-01_FW9.000_FPGA9.0.zip"), new byte[] {2});
		server = UpdateServerStandIn.start(folder);
		// The setting is saved here and put back in stopServer, so later tests see the address
		// they had before.
		savedAddress = AppProperties.getInstance().getFirmwareServerAddress();
		AppProperties.getInstance().setFirmwareServerAddress(server.getAddress() + "/firmware");
	}

	@AfterEach
	void stopServer() {
		AppProperties.getInstance().setFirmwareServerAddress(savedAddress);
		server.close();
	}

	@Test
	void newerReleaseIsFoundAndDownloadedIntoTheChosenDirectory(@TempDir Path directory) throws Exception {
		FWChecker checker = new FWChecker("QTL1999-02-001", "4.0", "4.012");
		HttpResponse<String> search = checker.fwSearch();
		assertEquals(200, search.statusCode());
		VersionBlock latest = checker.latestVersionBlock(search.body());
		assertEquals(4.020, latest.fwVersionNumber());

		FWUpdateDownloadDialog dialog = new FWUpdateDownloadDialog(latest.getLink(), directory.toFile());
		Fx.run(() -> {
			dialog.show();
			dialog.startDownload();
		});
		File downloaded = directory.resolve("QTL1999-02_FW4.020_FPGA4.1.zip").toFile();
		long deadline = System.currentTimeMillis() + 10_000;
		// Polls for up to ten seconds until the file exists at its full length, since it may still
		// be incomplete when Fx.run returns.
		while (!(downloaded.isFile() && downloaded.length() == UPDATE.length) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(downloaded.isFile());
		assertArrayEquals(UPDATE, Files.readAllBytes(downloaded.toPath()));
		Fx.run(dialog::hide);
	}
}
