// Part of the stand-in for the instrument server (QIS): the state of a simulated breaker module.
package qis;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Hot-swap breaker: signals switched by timed sources, plug/pull (by hand or auto-cycled), glitches,
 * lane width, trigger mode, power-injection sync, and (measure modules) measurements that follow
 * the plugged state.
 */
class Breaker
{
	private static final Set<String> SIGNALS = Set.of("12V_POWER", "3V3_POWER", "PERST", "PRSNT", "SMBUS");
	private static final Set<String> LANE_WIDTHS = Set.of("X1", "X2", "X4", "X8", "X16");
	private static final Set<String> TRIGGER_MODES = Set.of("OFF", "PLUG", "PULL", "BOTH");

	private final Map<String, Integer> signalSource = new HashMap<>();
	private final Map<String, Boolean> signalGlitch = new HashMap<>();
	private final Map<Integer, Integer> sourceDelay = new HashMap<>();
	private boolean plugged;
	private boolean autoCycle;
	private long autoCycleStart;
	private long plugMs;
	private long pullMs;
	private int glitchLength;
	private boolean glitchCycle;
	private String laneWidth;
	private String triggerMode;
	private boolean pisEnable;
	private final boolean measures;

	Breaker(boolean measures)
	{
		this.measures = measures;
		reset();
	}

	void reset()
	{
		signalSource.clear();
		signalGlitch.clear();
		sourceDelay.clear();
		plugged = true;
		autoCycle = false;
		glitchLength = 10;
		glitchCycle = false;
		laneWidth = "x4";
		triggerMode = "OFF";
		pisEnable = false;
	}

	/** Plugged state now; while auto-cycling it follows the plug/pull times from the cycle start. */
	private synchronized boolean isPlugged()
	{
		if (!autoCycle || plugMs + pullMs <= 0)
			return plugged;
		long inCycle = ((System.nanoTime() - autoCycleStart) / 1_000_000) % (plugMs + pullMs);
		return inCycle < plugMs;
	}

	/** The reply to a breaker command; null if the command is not one. */
	synchronized List<String> execute(String key, String[] words)
	{
		boolean query = key.endsWith("?");
		String[] k = (query ? key.substring(0, key.length() - 1) : key).split(" ");
		String last = words[words.length - 1];
		String head = k[0];
		switch (head)
		{
			case "sign":
				return signal(k, words, query, last);
			case "sour":
				if (k.length >= 3 && k[1].matches("[1-6]") && k[2].equals("dela"))
				{
					int source = Integer.parseInt(k[1]);
					if (query)
						return List.of(String.valueOf(sourceDelay.getOrDefault(source, source * 25)));
					if (k.length != 4 || !last.matches("\\d+"))
						return List.of("FAIL: expected a delay in mS");
					sourceDelay.put(source, Integer.parseInt(last));
					return List.of("OK");
				}
				return List.of("FAIL: invalid source");
			case "run":
				if (k.length < 2 || !k[1].equals("powe"))
					return null;
				if (query)
					return List.of(isPlugged() ? "PLUGGED" : "PULLED");
				autoCycle = false;
				if (last.equalsIgnoreCase("up"))
					plugged = true;
				else if (last.equalsIgnoreCase("down"))
					plugged = false;
				else
					return List.of("FAIL: expected up or down");
				return List.of("OK");
			case "cycl":
				if (query)
					return List.of(autoCycle ? "RUNNING" : "STOPPED");
				if (k.length >= 3 && k[2].equals("star") && k.length == 5 && k[3].matches("\\d+") && k[4].matches("\\d+"))
				{
					plugMs = Long.parseLong(k[3]);
					pullMs = Long.parseLong(k[4]);
					autoCycle = true;
					autoCycleStart = System.nanoTime();
					return List.of("OK");
				}
				if (k.length == 3 && k[2].equals("stop"))
				{
					plugged = isPlugged();
					autoCycle = false;
					return List.of("OK");
				}
				return List.of("FAIL: expected start <plug mS> <pull mS> or stop");
			case "glit":
				return glitch(k, query, last);
			case "lane":
				if (query)
					return List.of(laneWidth);
				if (!LANE_WIDTHS.contains(last.toUpperCase()))
					return List.of("FAIL: lane width must be x1, x2, x4, x8 or x16");
				laneWidth = last.toLowerCase();
				return List.of("OK");
			case "trig":
				if (k.length < 2 || !k[1].equals("mode"))
					return null;
				if (query)
					return List.of(triggerMode);
				if (!TRIGGER_MODES.contains(last.toUpperCase()))
					return List.of("FAIL: trigger mode must be OFF, PLUG, PULL or BOTH");
				triggerMode = last.toUpperCase();
				return List.of("OK");
			case "pis":
				if (query)
					return List.of(pisEnable ? "ON" : "OFF");
				if (!last.equalsIgnoreCase("on") && !last.equalsIgnoreCase("off"))
					return List.of("FAIL: expected ON or OFF");
				pisEnable = last.equalsIgnoreCase("on");
				return List.of("OK");
			case "meas":
				return query && k.length == 2 && (measures || k[1].equals("self")) ? measure(k[1]) : List.of("FAIL: unknown measurement");
			default:
				return null;
		}
	}

	private List<String> signal(String[] k, String[] words, boolean query, String last)
	{
		if (k.length < 3)
			return List.of("FAIL: unknown command");
		String signal = words[1].toUpperCase();
		if (!SIGNALS.contains(signal))
			return List.of("FAIL: unknown signal " + words[1]);
		if (k[2].equals("sour"))
		{
			if (query)
				return List.of(String.valueOf(signalSource.getOrDefault(signal, 1)));
			if (k.length != 4 || !last.matches("[0-6]"))
				return List.of("FAIL: source must be 0 to 6");
			signalSource.put(signal, Integer.parseInt(last));
			return List.of("OK");
		}
		if (k[2].equals("glit"))
		{
			if (query)
				return List.of(signalGlitch.getOrDefault(signal, false) ? "ON" : "OFF");
			if (!last.equalsIgnoreCase("on") && !last.equalsIgnoreCase("off"))
				return List.of("FAIL: expected ON or OFF");
			signalGlitch.put(signal, last.equalsIgnoreCase("on"));
			return List.of("OK");
		}
		return List.of("FAIL: unknown command");
	}

	private List<String> glitch(String[] k, boolean query, String last)
	{
		if (k.length < 2)
			return List.of("FAIL: unknown command");
		switch (k[1])
		{
			case "leng":
				if (query)
					return List.of(String.valueOf(glitchLength));
				if (!last.matches("\\d+"))
					return List.of("FAIL: expected a length in mS");
				glitchLength = Integer.parseInt(last);
				return List.of("OK");
			case "once":
				return List.of("OK");
			case "cycl":
				if (query)
					return List.of(glitchCycle ? "RUNNING" : "STOPPED");
				if (k.length >= 3 && k[2].equals("star"))
					glitchCycle = true;
				else if (k.length >= 3 && k[2].equals("stop"))
					glitchCycle = false;
				else
					return List.of("FAIL: expected start or stop");
				return List.of("OK");
			default:
				return List.of("FAIL: unknown command");
		}
	}

	/**
	 * The measure module's stream: one group at the 100 mS measurement period with the output voltage
	 * (mV), current (mA) and power (mW), which follow the plugged state.
	 */
	StreamSim measurementStream()
	{
		StreamSim.Group group = new StreamSim.Group(10, 0, 0, new String[][] {
				{"Voltage", "Output", "mV", "20000", "int"}, {"Current", "Output", "mA", "5000", "int"},
				{"Power", "Output", "mW", "100000", "int"}});
		return new StreamSim(new StreamSim.Group[] {group}, (g, index, t, nanos, powerOn, outputMode, values) ->
		{
			boolean on = isPlugged();
			values[0] = (int) Math.round(on ? 11980 + 5 * StreamSim.noise(index, 1) : 0);
			values[1] = (int) Math.round(on ? 1250 + 10 * StreamSim.noise(index, 2) : 0);
			values[2] = (int) Math.round(values[0] * (double) values[1] / 1000);
		}, false);
	}

	/** Self voltage is the supply; voltage and current drop to zero while pulled. */
	private List<String> measure(String type)
	{
		double jitter = (Math.random() - 0.5) * 0.01;
		boolean on = isPlugged();
		return switch (type)
		{
			case "self" -> List.of(String.format(Locale.ROOT, "%.2f V", 12.01 + jitter));
			case "volt" -> List.of(String.format(Locale.ROOT, "%.2f V", on ? 11.98 + jitter : 0.0));
			case "curr" -> List.of(String.format(Locale.ROOT, "%.3f A", on ? 1.25 + jitter : 0.0));
			case "powe" -> List.of(String.format(Locale.ROOT, "%.2f W", on ? 11.98 * 1.25 + jitter : 0.0));
			default -> List.of("FAIL: unknown measurement " + type);
		};
	}
}
