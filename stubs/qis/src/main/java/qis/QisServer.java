// Stand-in for the instrument server (QIS) the program talks to, written from the program's calls: a plain
// text server on 127.0.0.1 with simulated instruments (a power analysis module with a fixture, a programmable
// power module, a breaker module, a breaker measure module and a virtual device) whose streams are computed as
// they run. It writes its log where the program's log viewer reads it (see Log).
package qis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts any number of clients on 127.0.0.1:&lt;port&gt; (default 9722, "-port=N"), greets each, and
 * answers one command per line: "$..." server commands, or "&lt;CON&gt;::&lt;serial&gt; &lt;command&gt;" for a device.
 * Every text reply is its lines followed by a "&gt;" line; "stream data?" replies are binary blocks.
 */
public class QisServer
{
	static final String VERSION = "1.45";
	private static final int CHUNK = 4096;
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private final List<SimDevice> devices = new ArrayList<>();
	private final ServerSocket serverSocket;
	private volatile boolean running = true;
	/** The server's terminal window, which this stand-in has not, counts as shown from "$showterminal" to "$hideterminal". */
	private volatile boolean terminalShowing;

	QisServer(int port, Path deviceConfigDir) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		devices.add(SimDevice.powerModule("USB", "QTL1999-02-001", deviceConfigDir));
		devices.add(SimDevice.programmablePowerModule("USB", "QTL1900-01-001", deviceConfigDir));
		devices.add(SimDevice.breaker("USB", "QTL2100-01-001", "Breaker Module", "QTL2100-05-001, 1.300", "QTL2101-01-001, 1.2", false));
		devices.add(SimDevice.breaker("USB", "QTL2200-01-001", "Breaker Measure Module", "QTL2200-05-001, 2.100", "QTL2201-01-001, 2.0", true));
		devices.add(SimDevice.virtualDevice("myvd", "My VD", "USB::QTL1999-02-002, PAM", deviceConfigDir));
	}

	public static void main(String[] args) throws IOException
	{
		int port = 9722;
		String logLevel = null;
		for (String arg : args)
		{
			// The program passes -port=N, -restport=N and -loglevel=LEVEL; there is no REST server here.
			if (arg.startsWith("-port="))
				port = Integer.parseInt(arg.substring("-port=".length()).trim());
			else if (arg.startsWith("-loglevel="))
				logLevel = arg.substring("-loglevel=".length());
		}
		Log.open(logLevel);
		QisServer server = new QisServer(port, deviceConfigDir());
		Log.info("QIS stand-in " + VERSION + " listening on 127.0.0.1:" + port);
		server.serve();
	}

	/** DeviceConfig beside the folder holding qis.jar (app/qis/qis.jar -> app/DeviceConfig), else ./DeviceConfig. */
	private static Path deviceConfigDir()
	{
		try
		{
			Path code = Path.of(QisServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path dir = code.getParent() == null ? null : code.getParent().getParent();
			if (dir != null && Files.isDirectory(dir.resolve("DeviceConfig")))
				return dir.resolve("DeviceConfig");
		}
		catch (URISyntaxException | SecurityException | NullPointerException e)
		{
			// fall through to the working directory
		}
		return Path.of("DeviceConfig");
	}

	void serve() throws IOException
	{
		while (running)
		{
			Socket socket;
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				if (!running)
					return;
				throw e;
			}
			Thread thread = new Thread(() -> handleClient(socket), "qis-client-" + socket.getPort());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void handleClient(Socket socket)
	{
		try (socket)
		{
			socket.setTcpNoDelay(true);
			OutputStream out = socket.getOutputStream();
			out.write(("QIS stand-in " + VERSION + " ready\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Log.info("Client connected from port " + socket.getPort());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				String command = line.trim();
				if (isBulkCommand(command))
				{
					SimDevice device = findDevice(command.substring(0, command.indexOf(' ')));
					out.write(device.streamDataBlock());
					out.flush();
					continue;
				}
				List<String> reply;
				try
				{
					reply = execute(command);
				}
				catch (RuntimeException e)
				{
					// a client waits for the prompt, so even a fault must be answered
					reply = List.of("FAIL: " + e);
				}
				logCommand(command, reply);
				sendText(out, reply);
				if (command.equalsIgnoreCase("$shutdown"))
				{
					Log.info("Shutting down");
					running = false;
					serverSocket.close();
					System.exit(0);
				}
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		Log.info("Client on port " + socket.getPort() + " disconnected");
	}

	/** Commands at INFO, the program's repeated polls at DEBUG, refusals at WARN. */
	private static void logCommand(String command, List<String> reply)
	{
		String text = command + " -> " + (reply.isEmpty() ? "" : reply.getFirst()) + (reply.size() > 1 ? " (+" + (reply.size() - 1) + " lines)" : "");
		if (!reply.isEmpty() && reply.getFirst().startsWith("FAIL"))
			Log.warn(text);
		else if (command.matches("(?i)\\$list details|.*(\\*tst\\?|run:int\\?|measure:\\w+\\?)"))
			Log.debug(text);
		else
			Log.info(text);
	}

	private boolean isBulkCommand(String command)
	{
		int space = command.indexOf(' ');
		if (space < 0 || !command.contains("::"))
			return false;
		SimDevice device = findDevice(command.substring(0, space));
		return device != null && device.isStreaming() && SimDevice.canonical(command.substring(space + 1)).equals("stre data?");
	}

	/** The reply lines of one text command (without the final prompt). */
	List<String> execute(String command)
	{
		if (command.isEmpty())
			return List.of();
		if (command.startsWith("$"))
			return serverCommand(command);
		int space = command.indexOf(' ');
		String target = space < 0 ? command : command.substring(0, space);
		if (!target.contains("::"))
			return List.of("FAIL: unknown command, device commands start with <CON>::<serial>");
		SimDevice device = findDevice(target);
		if (device == null)
			return List.of("FAIL: Device " + target + " invalid or no longer valid");
		if (space < 0)
			return List.of("FAIL: no command for " + target);
		return device.execute(command.substring(space + 1).trim());
	}

	private List<String> serverCommand(String command)
	{
		String lower = command.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		List<String> reply = new ArrayList<>();
		if (lower.equals("$version"))
			reply.add(VERSION);
		else if (lower.startsWith("$addqpsinstance"))
			reply.add("OK");
		else if (lower.equals("$list"))
			listDevices(reply, false, false);
		else if (lower.equals("$list details") || lower.equals("$list -details"))
			listDevices(reply, true, false);
		else if (lower.equals("$list details extended"))
			listDevices(reply, true, true);
		else if (lower.equals("$scan"))
			reply.add("OK");
		else if (lower.startsWith("$scan tcp::"))
			reply.add(scanAddress(command.substring(command.indexOf("::") + 2).trim()));
		else if (lower.equals("$shutdown"))
			reply.add("OK");
		else if (lower.equals("$isterminalshowing"))
			reply.add(terminalShowing ? "YES" : "NO");
		else if (lower.startsWith("$showterminal") || lower.equals("$hideterminal"))
		{
			terminalShowing = lower.startsWith("$showterminal");
			reply.add("OK");
		}
		else if (lower.equals("$created devices?"))
		{
			for (SimDevice device : devices)
				if (device.createdDeviceLine() != null)
					reply.add(device.createdDeviceLine());
		}
		else if (lower.equals("$get filters"))
			reply.add("none:0, lp1k:1kHz, lp10k:10kHz");
		else if (lower.startsWith("$loglevel"))
			reply.add(Log.setLevel(command.substring("$loglevel".length())) ? "OK" : "FAIL: unknown log level");
		else
			reply.add("FAIL: unknown command " + command);
		return reply;
	}

	private void listDevices(List<String> reply, boolean details, boolean extended)
	{
		int n = 1;
		synchronized (devices)
		{
			for (SimDevice device : devices)
				for (String connection : device.connections())
					reply.add((n++) + ") " + (details ? device.listLine(connection, extended) : connection + "::" + device.serial));
		}
	}

	/** A simulated device answers at 127.0.0.1 only; finding it there adds its TCP connection to the list. */
	private String scanAddress(String address)
	{
		if (!IPV4.matcher(address).matches())
			return "FAIL: invalid address " + address;
		if (!address.equals("127.0.0.1"))
			return "FAIL: no device found at " + address;
		SimDevice module = devices.getFirst();
		module.addTcpConnection(address);
		return "Located device: TCP::" + module.serial;
	}

	private SimDevice findDevice(String target)
	{
		int sep = target.indexOf("::");
		if (sep < 0)
			return null;
		String connection = target.substring(0, sep);
		String serial = target.substring(sep + 2);
		synchronized (devices)
		{
			for (SimDevice device : devices)
				if (device.serial.equalsIgnoreCase(serial) && device.connections().stream().anyMatch(c -> c.equalsIgnoreCase(connection)))
					return device;
		}
		return null;
	}

	/**
	 * Writes lines plus the prompt. The client reads 4096 bytes at a time and splits what it got into
	 * lines, so a longer reply is sent as 4096-byte pieces that each end at a line end (padded with
	 * spaces before the line break).
	 */
	static void sendText(OutputStream out, List<String> lines) throws IOException
	{
		StringBuilder all = new StringBuilder();
		for (String line : lines)
			all.append(line).append("\r\n");
		all.append('>');
		if (all.length() <= CHUNK)
		{
			out.write(all.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			return;
		}
		StringBuilder chunk = new StringBuilder();
		for (String line : lines)
		{
			for (String piece : splitLong(line))
			{
				if (chunk.length() + piece.length() + 2 > CHUNK)
				{
					writePadded(out, chunk);
					chunk.setLength(0);
				}
				chunk.append(piece).append("\r\n");
			}
		}
		if (chunk.length() + 1 > CHUNK)
		{
			writePadded(out, chunk);
			chunk.setLength(0);
		}
		chunk.append('>');
		out.write(chunk.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static List<String> splitLong(String line)
	{
		List<String> pieces = new ArrayList<>();
		for (int i = 0; i < line.length(); i += CHUNK - 2)
			pieces.add(line.substring(i, Math.min(line.length(), i + CHUNK - 2)));
		if (pieces.isEmpty())
			pieces.add("");
		return pieces;
	}

	private static void writePadded(OutputStream out, StringBuilder chunk) throws IOException
	{
		int padding = CHUNK - chunk.length();
		chunk.insert(chunk.length() - 2, " ".repeat(padding));
		out.write(chunk.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** For a reply of a device's configuration file: the lines of the file, or null if there is none. */
	static List<String> readLines(Path file)
	{
		try
		{
			return Files.readAllLines(file, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The &lt;Fixture ...&gt;...&lt;/Fixture&gt; element of an XML text, as lines; null if it has none. */
	static List<String> fixtureElement(List<String> xmlLines)
	{
		String xml = String.join("\n", xmlLines);
		Matcher m = Pattern.compile("<Fixture[\\s>].*?</Fixture>|<Fixture[^>]*/>", Pattern.DOTALL).matcher(xml);
		return m.find() ? List.of(m.group().split("\n")) : null;
	}
}
