package appBase;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.userMessages.UserMessageDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

import testsupport.Fx;

/**
 * The update check reads the latest version from the address of the updateCheckAddress setting
 * (here a server on this machine) and tells the user when it is newer.
 */
class AppVersionCheckerTest {

	@Test
	void newerVersionIsAnnounced() throws Exception {
		Fx.start();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/latest-version.txt", exchange -> {
			byte[] body = "v9.2\nhttp://127.0.0.1/downloads\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String address = AppProperties.getInstance().getUpdateCheckAddress();
		try {
			AppProperties.getInstance().setUpdateCheckAddress(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/latest-version.txt");
			new AppVersionChecker(null).checkLatestVersion();

			boolean announced = false;
			for (int i = 0; i < 100 && !announced; i++) {
				Thread.sleep(100);
				List<String> messages = Fx.call(() -> UserMessageDialog.getInstance().getAllContent());
				announced = messages.stream().anyMatch(m -> m.startsWith(AppVersion.getAppName() + " 9.2 is available"));
			}
			assertTrue(announced);
		} finally {
			AppProperties.getInstance().setUpdateCheckAddress(address);
			server.stop(0);
		}
	}

	@Test
	void versionsCompareByNumber() {
		assertTrue(AppVersionChecker.isNewer("1.10", "1.9"));
		assertTrue(AppVersionChecker.isNewer("1.45.1", "1.45"));
		assertFalse(AppVersionChecker.isNewer("1.45", "1.45.0"));
		assertFalse(AppVersionChecker.isNewer("1.9", "1.10"));
	}
}
