package appBase;

import application.qpsMainController;
import application.userMessages.UserMessageDialog;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import utils.Utilities;

/**
 * Checks, at start, whether a newer version of the application is available, and tells the user
 * if so. The latest version is read from the address of the updateCheckAddress setting: a text
 * file whose first line is the version number and whose second line, if any, is the download
 * page.
 */
public class AppVersionChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(AppVersionChecker.class);

	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	private final qpsMainController mainController;

	/**
	 * The latest version as published, with its download page (null when none is given).
	 */
	record LatestVersion(String version, String downloadPage) {
	}

	public AppVersionChecker(qpsMainController mainController) {
		this.mainController = mainController;
	}

	/**
	 * Runs the check off the calling thread; a failure is only logged.
	 */
	public void checkLatestVersion() {
		CompletableFuture.runAsync(() -> {
			try {
				LatestVersion latest = fetchLatestVersion();
				if (isNewer(latest.version(), AppVersion.getAppVersion())) {
					notifyNewVersion(latest);
				} else {
					LOGGER.info("{} {} is the latest version", AppVersion.getAppName(), AppVersion.getAppVersion());
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.warn("Unable to check for a newer version: {}", e.toString());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	private void notifyNewVersion(LatestVersion latest) {
		Map<String, EventHandler<ActionEvent>> buttonActions = new LinkedHashMap<>();
		if (latest.downloadPage() != null) {
			buttonActions.put("Download", event -> Utilities.startBrowser(latest.downloadPage()));
		}
		UserMessageDialog.show("Update Available",
				AppVersion.getAppName() + " " + latest.version() + " is available (this is " + AppVersion.getAppVersion() + ").",
				"information", buttonActions, UserMessageDialog.DuplicateBehaviour.REPLACE,
				mainController != null && mainController.getIsShown()
						? UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE
						: UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
				UserMessageDialog.NotificationBehaviour.ACTIVE, null);
	}

	/**
	 * Reads the latest version from the address of the updateCheckAddress setting.
	 *
	 * @throws IOException when the address cannot be read or gives no version
	 */
	static LatestVersion fetchLatestVersion() throws IOException, InterruptedException {
		String address = AppProperties.getInstance().getUpdateCheckAddress();
		HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(address)).timeout(TIMEOUT).GET().build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new IOException("HTTP " + response.statusCode() + " from " + address);
		}
		List<String> lines = response.body().lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
		if (lines.isEmpty() || !lines.getFirst().matches("v?\\d+(\\.\\d+)*")) {
			throw new IOException("No version number at " + address);
		}
		String version = lines.getFirst().startsWith("v") ? lines.getFirst().substring(1) : lines.getFirst();
		return new LatestVersion(version, lines.size() > 1 ? lines.get(1) : null);
	}

	/**
	 * Compares dotted version numbers part by part, so "1.10" is newer than "1.9".
	 */
	static boolean isNewer(String candidate, String current) {
		String[] candidateParts = candidate.split("\\.");
		String[] currentParts = current.split("\\.");
		for (int i = 0; i < Math.max(candidateParts.length, currentParts.length); i++) {
			long a = i < candidateParts.length ? Long.parseLong(candidateParts[i]) : 0;
			long b = i < currentParts.length ? Long.parseLong(currentParts[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}
}
