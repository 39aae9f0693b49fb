// Part of the stand-in for the instrument server (QIS): output patterns of a simulated power module's rails.
package qis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per rail a list of points "time value" (time from the pattern start in mS, value in V). After
 * "pattern:run" each rail with points outputs a point's value from its time until the next point's,
 * then holds the last value; "pattern:stop" returns the rails to their normal output.
 */
class Patterns
{
	private final Map<String, List<double[]>> points = new LinkedHashMap<>();
	private long runNanos = -1;
	/** Time in the running pattern (mS) up to which over-voltage was looked for. */
	private double checkedMs = -1;

	Patterns(String... channels)
	{
		for (String channel : channels)
			points.put(channel, new ArrayList<>());
	}

	/** Clears every rail's points and stops a running pattern. */
	synchronized void reset()
	{
		points.values().forEach(List::clear);
		runNanos = -1;
	}

	/** The reply to a "pattern:..." command; null if the command is not one. */
	synchronized List<String> execute(String key, String[] words)
	{
		if (!key.startsWith("patt"))
			return null;
		boolean query = key.endsWith("?");
		String[] k = (query ? key.substring(0, key.length() - 1) : key).split(" ");
		if (k.length == 2 && k[1].equals("chan") && query)
			return new ArrayList<>(points.keySet());
		if (k.length == 2 && k[1].equals("run") && !query)
		{
			runNanos = System.nanoTime();
			checkedMs = -1;
			return List.of("OK");
		}
		if (k.length == 2 && k[1].equals("stop") && !query)
		{
			runNanos = -1;
			return List.of("OK");
		}
		if (k.length < 3)
			return List.of("FAIL: unknown command");
		String channel = points.keySet().stream().filter(c -> c.equalsIgnoreCase(words[1])).findFirst().orElse(null);
		if (channel == null)
			return List.of("FAIL: unknown pattern channel " + words[1]);
		List<double[]> list = points.get(channel);
		switch (k[2] + (query ? "?" : ""))
		{
			case "dump?":
				List<String> lines = new ArrayList<>();
				lines.add("Pattern " + channel);
				for (int i = 0; i < list.size(); i++)
					lines.add(i + ": " + format(list.get(i)[0]) + " " + format(list.get(i)[1]));
				if (list.isEmpty())
					lines.add("NO POINTS");
				return lines;
			case "add":
				if (k.length != 5)
					return List.of("FAIL: expected add <time mS> <value V>");
				try
				{
					double time = Double.parseDouble(words[3].replaceAll("(?i)ms$", ""));
					double value = Double.parseDouble(words[4].replaceAll("(?i)v$", ""));
					if (time < 0 || (!list.isEmpty() && time < list.getLast()[0]))
						return List.of("FAIL: times must not go back");
					list.add(new double[] {time, value});
					return List.of("OK");
				}
				catch (NumberFormatException e)
				{
					return List.of("FAIL: expected add <time mS> <value V>");
				}
			case "clea":
				list.clear();
				return List.of("OK");
			default:
				return List.of("FAIL: unknown command");
		}
	}

	/** The voltage the rail's pattern puts out at the given time (System.nanoTime), NaN if none does. */
	synchronized double valueAt(String channel, long nanoTime)
	{
		List<double[]> list = points.get(channel);
		if (runNanos < 0 || list == null || list.isEmpty())
			return Double.NaN;
		double ms = (nanoTime - runNanos) / 1e6;
		double value = Double.NaN;
		for (double[] point : list)
			if (point[0] <= ms)
				value = point[1];
		return value;
	}

	/**
	 * The over-voltage fault of a running pattern: a rail more than 10% above its nominal voltage
	 * (its name, "12V" or "3.3V") now, or at a point passed since the previous look; null if none.
	 */
	synchronized String overVoltageFault(long nanoTime)
	{
		if (runNanos < 0)
			return null;
		double ms = (nanoTime - runNanos) / 1e6;
		double since = checkedMs;
		checkedMs = ms;
		for (Map.Entry<String, List<double[]>> rail : points.entrySet())
		{
			double limit = 1.1 * Double.parseDouble(rail.getKey().replace("V", ""));
			double now = valueAt(rail.getKey(), nanoTime);
			if (now > limit)
				return rail.getKey() + " rail out of range=" + format(now) + "V";
			for (double[] point : rail.getValue())
				if (point[0] > since && point[0] <= ms && point[1] > limit)
					return rail.getKey() + " rail out of range=" + format(point[1]) + "V";
		}
		return null;
	}

	private static String format(double number)
	{
		return number == Math.rint(number) ? Long.toString((long) number) : Double.toString(number);
	}
}
