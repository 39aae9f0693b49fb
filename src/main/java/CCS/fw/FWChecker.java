package CCS.fw;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

/**
 * Looks up the firmware releases for one device on the firmware server named in the settings
 * (AppProperties.getFirmwareServerAddress()). The server answers with an HTML page holding one
 * block per release:
 * {@code <div class="version-block" data-fw="4.020" data-fpga="4.1"><a href="...zip">...</a></div>}
 */
public class FWChecker {

	private final static Logger LOGGER = LoggerFactory.getLogger(FWChecker.class);

	private static final Pattern BLOCK_PATTERN = Pattern.compile(
			"<div\\s+class=\"version-block\"\\s+data-fw=\"([^\"]*)\"\\s+data-fpga=\"([^\"]*)\"\\s*>.*?<a\\s+href=\"([^\"]+)\"",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final String serial;
	private final String fpgaVersion;
	private final String fwVersion;

	public FWChecker(String serial, String fpgaVersion, String fwVersion) {
		this.serial = serial;
		this.fpgaVersion = fpgaVersion;
		this.fwVersion = fwVersion;
	}

	/**
	 * Sends the look-up. Returns null when the server cannot be reached.
	 */
	public HttpResponse<String> fwSearch() {
		String address = AppProperties.getInstance().getFirmwareServerAddress();
		String url = address + "/search?serial=" + encode(serial) + "&fw=" + encode(fwVersion) + "&fpga=" + encode(fpgaVersion);
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build();
			return client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			LOGGER.warn("Firmware search failed: " + url + " (" + e + ")");
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return null;
		}
	}

	/**
	 * The newest release on the page, or null when the page lists none.
	 */
	public VersionBlock latestVersionBlock(String html) {
		if (html == null) {
			return null;
		}
		VersionBlock latest = null;
		Matcher matcher = BLOCK_PATTERN.matcher(html);
		while (matcher.find()) {
			VersionBlock block = new VersionBlock(matcher.group(1), matcher.group(2), matcher.group(3));
			if (block.isNewerThan(latest)) {
				latest = block;
			}
		}
		return latest;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
