// Stand-in for the update and firmware server the program asks (settings updateCheckAddress and
// FirmwareServerAddress), written from the program's calls: the JDK's HTTP server on 127.0.0.1 answering
// from a folder of files the user fills.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Usage: java -jar update-server.jar &lt;folder&gt; [port] (default 9781; 0 takes a free port). The folder holds
 * <ul>
 * <li>latest-version.txt: the program's latest version on its first line, the download page on an optional
 * second line; served at /qps/latest-version.txt;</li>
 * <li>firmware files named &lt;part&gt;_FW&lt;firmware version&gt;_FPGA&lt;FPGA version&gt;.zip, e.g.
 * QTL1999-02_FW4.020_FPGA4.1.zip; served at /firmware/&lt;name&gt;.</li>
 * </ul>
 * /firmware/search?serial=S&amp;fw=F&amp;fpga=G answers with an HTML page holding one
 * {@code <div class="version-block" data-fw=".." data-fpga=".."><a href="..">..</a></div>} per firmware file
 * whose part begins the serial (QTL1999-02 for QTL1999-02-001) and whose firmware or FPGA version is higher
 * than the query's. The first line printed is the address it serves; each request is logged to stderr.
 */
public class UpdateServer
{
	private static final Pattern FIRMWARE_NAME = Pattern.compile("(?i)(.+)_FW([^_]+)_FPGA(.+)\\.zip");
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	private final Path folder;

	private UpdateServer(Path folder)
	{
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1 || args.length > 2 || !Files.isDirectory(Path.of(args[0])))
		{
			System.err.println("Usage: java -jar update-server.jar <folder> [port]");
			System.exit(2);
		}
		UpdateServer updateServer = new UpdateServer(Path.of(args[0]).toAbsolutePath());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				args.length > 1 ? Integer.parseInt(args[1]) : 9781), 0);
		server.createContext("/", updateServer::handle);
		server.start();
		System.out.println("Update server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving "
				+ updateServer.folder);
		System.out.flush();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int status = 404;
		try
		{
			if (path.equals("/qps/latest-version.txt"))
				status = sendFile(exchange, folder.resolve("latest-version.txt"), "text/plain");
			else if (path.equals("/firmware/search"))
				status = send(exchange, searchPage(exchange), "text/html");
			else if (path.startsWith("/firmware/") && FIRMWARE_NAME.matcher(path.substring(10)).matches())
				status = sendFile(exchange, folder.resolve(Path.of(path.substring(10)).getFileName()), "application/zip");
			else
				exchange.sendResponseHeaders(404, -1);
		}
		finally
		{
			System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
			exchange.close();
		}
	}

	private String searchPage(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String serial = query.getOrDefault("serial", "").toUpperCase();
		double fw = number(query.get("fw"));
		double fpga = number(query.get("fpga"));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/firmware/";
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (String name : firmwareNames())
		{
			Matcher m = FIRMWARE_NAME.matcher(name);
			m.matches();
			String part = m.group(1).toUpperCase();
			if ((serial.equals(part) || serial.startsWith(part + "-")) && (number(m.group(2)) > fw || number(m.group(3)) > fpga))
				page.append("<div class=\"version-block\" data-fw=\"").append(m.group(2)).append("\" data-fpga=\"")
						.append(m.group(3)).append("\"><a href=\"").append(base).append(name).append("\">").append(name)
						.append("</a></div>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private List<String> firmwareNames() throws IOException
	{
		try (Stream<Path> files = Files.list(folder))
		{
			return files.map(file -> file.getFileName().toString()).filter(name -> FIRMWARE_NAME.matcher(name).matches())
					.sorted().toList();
		}
	}

	/** The first number in a version text ("4.020" of "v4.020"), 0 when there is none. */
	private static double number(String version)
	{
		Matcher m = NUMBER.matcher(version == null ? "" : version);
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	private static int sendFile(HttpExchange exchange, Path file, String type) throws IOException
	{
		if (!Files.isRegularFile(file))
		{
			exchange.sendResponseHeaders(404, -1);
			return 404;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody())
		{
			Files.copy(file, out);
		}
		return 200;
	}

	private static int send(HttpExchange exchange, String body, String type) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
		return 200;
	}
}
