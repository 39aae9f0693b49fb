// Part of the stand-in for the instrument server (QIS): the simulated instruments and their commands.
package qis;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One simulated instrument. Power modules and the virtual device stream their rails (a programmable power
 * module its one output, 3v3 or 5v by "conf:out:mode", switched by "run:power"); breakers keep
 * their switch/signal state and report measurements, which the measure module also streams. Device commands are compared with ':' and spaces
 * alike, case-insensitively, each word cut to its first four letters (so "TRIGger:OUT:MODE?" and
 * "trigger out mode?" are the same). A "path value" setter that no rule handles is stored, and the
 * matching "path?" query returns it. A power module latches an over-voltage fault when a running
 * pattern drives a rail more than 10% above its nominal voltage; "*tst?" reports it ("FAIL" and the
 * fault) until "fault:reset".
 */
class SimDevice
{
	enum Kind { POWER_MODULE, PROGRAMMABLE_POWER_MODULE, BREAKER, BREAKER_MEASURE, VIRTUAL }

	final Kind kind;
	final String serial;
	final String name;
	private final String part;
	private final String processor;
	private final String fpga;
	private final String fixture;
	private final Path deviceConfigFile;
	private final String createdDeviceLine;
	private final Set<String> connections = new LinkedHashSet<>();
	private String tcpAddress;
	private final Map<String, String> settings = new HashMap<>();
	private final StreamSim stream;
	private final Breaker breaker;
	private final Patterns patterns;
	/** A latched fault ("*tst?" reports it until "fault:reset" or a reset to default); null when none. */
	private String fault;

	private SimDevice(Kind kind, String connection, String serial, String name, String part, String processor, String fpga,
					  String fixture, Path deviceConfigFile, String createdDeviceLine)
	{
		this.kind = kind;
		this.serial = serial;
		this.name = name;
		this.part = part;
		this.processor = processor;
		this.fpga = fpga;
		this.fixture = fixture;
		this.deviceConfigFile = deviceConfigFile;
		this.createdDeviceLine = createdDeviceLine;
		connections.add(connection);
		breaker = (kind == Kind.BREAKER || kind == Kind.BREAKER_MEASURE) ? new Breaker(kind == Kind.BREAKER_MEASURE) : null;
		patterns = (kind == Kind.POWER_MODULE || kind == Kind.VIRTUAL) ? new Patterns("12V", "3.3V") : null;
		stream = switch (kind)
		{
			case POWER_MODULE, VIRTUAL -> StreamSim.powerModule(patterns);
			case PROGRAMMABLE_POWER_MODULE -> StreamSim.programmablePowerModule();
			case BREAKER_MEASURE -> breaker.measurementStream();
			case BREAKER -> null;
		};
	}

	static SimDevice powerModule(String connection, String serial, Path deviceConfigDir)
	{
		return new SimDevice(Kind.POWER_MODULE, connection, serial, "Power Analysis Module", "QTL1999-02", "QTL1999-05-002, 4.012",
				"QTL2000-01-001, 4.0", "QTL2312-01 PCIe Gen4 fixture", deviceConfigDir.resolve("QTL1999.xml"), null);
	}

	static SimDevice programmablePowerModule(String connection, String serial, Path deviceConfigDir)
	{
		return new SimDevice(Kind.PROGRAMMABLE_POWER_MODULE, connection, serial, "Programmable Power Module", "QTL1900-01", "QTL1900-05-001, 1.20",
				"QTL1901-01-001, 1.1", null, deviceConfigDir.resolve("QTL1900.xml"), null);
	}

	static SimDevice breaker(String connection, String serial, String name, String processor, String fpga, boolean measures)
	{
		return new SimDevice(measures ? Kind.BREAKER_MEASURE : Kind.BREAKER, connection, serial, name, serial.substring(0, serial.lastIndexOf('-')),
				processor, fpga, null, null, null);
	}

	/** A virtual device made of one power module (member "CON::serial, prefix"); it streams like that module. */
	static SimDevice virtualDevice(String vdName, String description, String member, Path deviceConfigDir)
	{
		return new SimDevice(Kind.VIRTUAL, "VIRT", vdName, "Virtual Device", "VIRT", "QTL1999-05-002, 4.012", "QTL2000-01-001, 4.0",
				"QTL2312-01 PCIe Gen4 fixture", deviceConfigDir.resolve("QTL1999.xml"),
				vdName + " newDevice(\"" + description + "\" device(" + member + "))");
	}

	synchronized List<String> connections()
	{
		return new ArrayList<>(connections);
	}

	synchronized void addTcpConnection(String address)
	{
		tcpAddress = address;
		connections.add("TCP");
	}

	boolean isStreaming()
	{
		return stream != null;
	}

	String createdDeviceLine()
	{
		return createdDeviceLine;
	}

	/** The "$list details" line of one connection of this device. */
	synchronized String listLine(String connection, boolean extended)
	{
		StringBuilder sb = new StringBuilder(connection).append("::").append(serial);
		if (connection.equals("TCP"))
			sb.append(" IP:").append(tcpAddress).append(" Port:9760 NBName:").append(serial);
		// the breaker measure module streams too, but is listed as a breaker so it is opened as one
		sb.append(" Stream:").append(kind == Kind.BREAKER || kind == Kind.BREAKER_MEASURE ? "No" : "Yes");
		if (extended)
			sb.append(" VirtualSource:").append(kind == Kind.VIRTUAL ? "Yes" : "No");
		sb.append(" Name:").append(name);
		if (extended)
			sb.append(" Processor:").append(processor.replace(" ", "")).append(" FPGA:").append(fpga.replace(" ", ""));
		else if (kind != Kind.VIRTUAL)
			sb.append(" Locked:No");
		return sb.toString();
	}

	byte[] streamDataBlock()
	{
		return stream.dataBlock();
	}

	/** Command words compared as described above; a trailing '?' is kept as the last character. */
	static String canonical(String command)
	{
		String c = command.trim();
		boolean query = c.endsWith("?");
		if (query)
			c = c.substring(0, c.length() - 1);
		StringBuilder sb = new StringBuilder();
		for (String word : c.trim().split("[:\\s]+"))
		{
			String w = word.toLowerCase(Locale.ROOT);
			if (w.matches("[a-z]{5,}"))
				w = w.substring(0, 4);
			if (!w.isEmpty())
				sb.append(sb.length() == 0 ? "" : " ").append(w);
		}
		return sb + (query ? "?" : "");
	}

	synchronized List<String> execute(String command)
	{
		String lower = command.toLowerCase(Locale.ROOT);
		if (stream != null && lower.startsWith("stream synthetic create "))
			return stream.createSynthetic(command.substring("stream synthetic create ".length()));
		String key = canonical(command);
		String[] words = command.trim().replaceAll("\\?$", "").trim().split("[:\\s]+");
		switch (key)
		{
			case "*idn?":
				return identity();
			case "*tst?":
				if (fault == null && patterns != null)
					fault = patterns.overVoltageFault(System.nanoTime());
				return fault == null ? List.of("OK") : List.of("FAIL", fault);
			case "run int?":
				return List.of("OK");
			case "hell?":
				return List.of("Hello");
			case "clos":
				return List.of("OK");
			case "faul rese":
				fault = null;
				return List.of("OK");
			case "conf supp?":
				return configuration();
			case "fixt chan xml?":
				List<String> xml = fixture == null ? null : QisServer.readLines(deviceConfigFile);
				List<String> fixtureLines = xml == null ? null : QisServer.fixtureElement(xml);
				return fixtureLines == null ? List.of("FAIL: no fixture") : fixtureLines;
			case "conf def stat":
			case "conf def fact":
				settings.clear();
				fault = null;
				if (stream != null)
					stream.resetSettings();
				if (breaker != null)
					breaker.reset();
				if (patterns != null)
					patterns.reset();
				return List.of("OK");
			default:
				break;
		}
		if (patterns != null)
		{
			List<String> reply = patterns.execute(key, words);
			if (reply != null)
				return reply;
		}
		if (stream != null)
		{
			List<String> reply = stream.execute(key, words);
			if (reply != null)
				return reply;
		}
		if (breaker != null)
		{
			List<String> reply = breaker.execute(key, words);
			if (reply != null)
				return reply;
		}
		return genericSetting(key, words);
	}

	private List<String> identity()
	{
		List<String> lines = new ArrayList<>();
		lines.add("Name: " + name);
		lines.add("Part#: " + part);
		lines.add("Serial#: " + serial);
		lines.add("Processor: " + processor);
		lines.add("FPGA 1: " + fpga);
		if (fixture != null)
			lines.add("Fixture: " + fixture);
		return lines;
	}

	private List<String> configuration()
	{
		if (deviceConfigFile == null)
			return List.of("FAIL: unknown command");
		List<String> lines = QisServer.readLines(deviceConfigFile);
		return lines == null || lines.isEmpty() ? List.of("FAIL: no device configuration") : lines;
	}

	/** Stored settings: "path value" stores (if the value suits the path), "path?" returns it or the path's default. */
	private List<String> genericSetting(String key, String[] words)
	{
		if (key.endsWith("?"))
		{
			String path = key.substring(0, key.length() - 1);
			String value = settings.get(path);
			if (value == null)
				value = defaultSetting(path);
			return value == null ? List.of("FAIL: unknown command") : List.of(value);
		}
		if (words.length < 2)
			return List.of("FAIL: unknown command");
		String path = key.substring(0, key.lastIndexOf(' '));
		String value = words[words.length - 1];
		String allowed = allowedValues(path);
		if (allowed != null && !value.toUpperCase(Locale.ROOT).matches(allowed))
			return List.of("FAIL: invalid value " + value);
		// choices are kept as the device spells them: upper case, except the output modes "3v3" and "5v"
		boolean choice = allowed != null && !allowed.startsWith("-");
		settings.put(path, !choice ? value : path.equals("conf out mode") ? value.toLowerCase(Locale.ROOT) : value.toUpperCase(Locale.ROOT));
		return List.of("OK");
	}

	/** What a setting path accepts (a regular expression on the upper-cased value); null for anything. */
	private static String allowedValues(String path)
	{
		if (path.equals("conf out mode"))
			return "3V3|5V";
		if (path.equals("conf run trig mode"))
			return "MANUAL|EXTERNAL";
		if (path.endsWith(" enab"))
			return "ON|OFF";
		if (path.startsWith("trig digi") && path.endsWith(" leve"))
			return "RISING|FALLING|HIGH|LOW";
		if (path.endsWith(" leve"))
			return "-?\\d+(\\.\\d+)?(E-?\\d+)?";
		return null;
	}

	private static String defaultSetting(String path)
	{
		switch (path)
		{
			case "conf out mode":
				return "5v";
			case "trig out mode":
				return "Off";
			case "conf run trig mode":
				return "MANUAL";
			default:
				break;
		}
		if (path.startsWith("trig digi") && path.endsWith(" leve"))
			return "RISING";
		if (path.endsWith(" leve"))
			return "0";
		if (path.endsWith(" enab"))
			return "OFF";
		return null;
	}
}
