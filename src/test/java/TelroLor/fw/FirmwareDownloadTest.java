package TelroLor.fw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import properties.AppProperties;
import testsupport.Fx;

/**
 * Firmware look-up and download against a firmware server on this machine, named by the setting.
 */
class FirmwareDownloadTest {

	private static final byte[] UPDATE = "firmware image".getBytes(StandardCharsets.UTF_8);

	private HttpServer server;
	private String address;
	private String savedAddress;

	@BeforeEach
	void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware";
		String page = "<div class=\"version-block\" data-fw=\"4.020\" data-fpga=\"4.1\"><a href=\"" + address
				+ "/QTL1999_4.020.zip\">Download</a></div>";
		server.createContext("/firmware/search", exchange -> send(exchange, page.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/firmware/QTL1999_4.020.zip", exchange -> send(exchange, UPDATE));
		server.start();
		savedAddress = AppProperties.getInstance().getFirmwareServerAddress();
		AppProperties.getInstance().setFirmwareServerAddress(address);
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@AfterEach
	void stopServer() {
		AppProperties.getInstance().setFirmwareServerAddress(savedAddress);
		server.stop(0);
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
		File downloaded = directory.resolve("QTL1999_4.020.zip").toFile();
		long deadline = System.currentTimeMillis() + 10_000;
		while (!(downloaded.isFile() && downloaded.length() == UPDATE.length) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(downloaded.isFile());
		assertArrayEquals(UPDATE, Files.readAllBytes(downloaded.toPath()));
		Fx.run(dialog::hide);
	}
}
