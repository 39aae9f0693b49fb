// Part of the stand-in for the instrument server (QIS): synthetic channels computed from a stream's channels.
package qis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * One synthetic channel, made by "stream synthetic create "name" "group" function(arguments)" from the
 * analogue channels of group 0 and streamed with them. Functions: multiplier(chan, magnitude,
 * value|chan), expression(chan..., statements ending in exp=...), firFilter(chan, filter),
 * rms(chan, window), frequency(chan, window), activePower(voltage chan, current chan, window).
 * Values are worked out in base units (V, A, W, Hz) and sent as integers in the channel's units.
 */
class Synthetic
{
	private static final List<String> PREFIXES = List.of("n", "u", "m", "", "k", "M");
	private static final Map<String, String> MAGNITUDES = Map.of("nano", "n", "micro", "u", "milli", "m", "unit", "", "kilo", "k", "mega", "M");
	private static final Map<String, Double> FILTER_CUTOFF_HZ = Map.of("lp1k", 1000.0, "lp10k", 10000.0);

	final String name;
	final String group;
	final String units;
	private final double unitScale;
	private final ToDoubleFunction<double[]> function;
	private final int[] sources;
	private final int window;
	private final String kind;
	private double[] history;
	private int filled;
	private int next;
	private double sum;
	private double sumSquares;
	private boolean belowMean;
	private final List<Long> crossings = new ArrayList<>();
	private long sampleCount;

	private Synthetic(String name, String group, String units, int[] sources, String kind, int window, ToDoubleFunction<double[]> function)
	{
		this.name = name;
		this.group = group;
		this.units = units;
		this.unitScale = Math.pow(1000, PREFIXES.indexOf(units.isEmpty() ? "" : prefixOf(units)) - 3);
		this.sources = sources;
		this.kind = kind;
		this.window = Math.max(1, window);
		this.function = function;
		reset();
	}

	void reset()
	{
		history = new double[window];
		filled = next = 0;
		sum = sumSquares = 0;
		belowMean = false;
		crossings.clear();
		sampleCount = 0;
	}

	/**
	 * Parses a create command's text after "create": "name" "group" function(arguments).
	 * @throws IllegalArgumentException with the reason when it can't be made
	 */
	static Synthetic parse(String text, String[][] channels, long periodNs)
	{
		List<String> quoted = new ArrayList<>();
		String rest = text.trim();
		for (int i = 0; i < 2; i++)
		{
			if (!rest.startsWith("\""))
				throw new IllegalArgumentException("expected \"name\" \"group\" function(...)");
			int end = rest.indexOf('"', 1);
			if (end < 0)
				throw new IllegalArgumentException("unterminated quote");
			quoted.add(rest.substring(1, end));
			rest = rest.substring(end + 1).trim();
		}
		if (quoted.get(0).isBlank() || quoted.get(1).isBlank())
			throw new IllegalArgumentException("name and group must not be empty");
		int open = rest.indexOf('(');
		if (open < 0 || !rest.endsWith(")"))
			throw new IllegalArgumentException("expected function(arguments)");
		String functionName = rest.substring(0, open).trim().toLowerCase(Locale.ROOT);
		List<String> args = splitTopLevel(rest.substring(open + 1, rest.length() - 1));
		List<Integer> sources = new ArrayList<>();
		List<String> others = new ArrayList<>();
		for (String arg : args)
		{
			if (arg.matches("(?i)chan\\(.*\\)"))
				sources.add(channelIndex(arg, channels));
			else
				others.add(arg);
		}
		int[] src = sources.stream().mapToInt(Integer::intValue).toArray();
		switch (functionName)
		{
			case "multiplier" -> {
				need(src.length >= 1 && src.length <= 2 && others.size() == (src.length == 2 ? 1 : 2), "multiplier(chan, magnitude, value|chan)");
				String prefix = magnitudePrefix(others.getFirst(), prefixOf(channels[src[0]][2]));
				if (src.length == 2)
				{
					String base = productBase(baseOf(channels[src[0]][2]), baseOf(channels[src[1]][2]));
					return new Synthetic(quoted.get(0), quoted.get(1), prefix + base, src, functionName, 1, v -> v[0] * v[1]);
				}
				double factor = number(others.get(1));
				return new Synthetic(quoted.get(0), quoted.get(1), prefix + baseOf(channels[src[0]][2]), src, functionName, 1, v -> v[0] * factor);
			}
			case "expression" -> {
				need(src.length >= 1 && others.size() == 1, "expression(chan, ..., statements)");
				Expression expression = new Expression(others.getFirst().replaceAll("^\"|\"$", ""), src.length);
				return new Synthetic(quoted.get(0), quoted.get(1), channels[src[0]][2], src, functionName, 1, expression::evaluate);
			}
			case "firfilter" -> {
				need(src.length == 1 && others.size() == 1, "firFilter(chan, filter)");
				String filter = others.getFirst().toLowerCase(Locale.ROOT);
				need(filter.equals("none") || FILTER_CUTOFF_HZ.containsKey(filter), "unknown filter " + others.getFirst());
				// a moving average over one period of the cut-off frequency
				int taps = filter.equals("none") ? 1 : (int) Math.max(1, Math.round(1e9 / FILTER_CUTOFF_HZ.get(filter) / periodNs));
				return new Synthetic(quoted.get(0), quoted.get(1), channels[src[0]][2], src, "mean", taps, v -> v[0]);
			}
			case "rms" -> {
				need(src.length == 1 && others.size() == 1, "rms(chan, window)");
				return new Synthetic(quoted.get(0), quoted.get(1), channels[src[0]][2], src, "rms", windowSamples(others.getFirst(), periodNs), v -> v[0]);
			}
			case "frequency" -> {
				need(src.length == 1 && others.size() == 1, "frequency(chan, window)");
				return new Synthetic(quoted.get(0), quoted.get(1), "mHz", src, "frequency", windowSamples(others.getFirst(), periodNs), v -> v[0]);
			}
			case "activepower" -> {
				need(src.length == 2 && others.size() == 1, "activePower(voltage chan, current chan, window)");
				return new Synthetic(quoted.get(0), quoted.get(1), "mW", src, "mean", windowSamples(others.getFirst(), periodNs), v -> v[0] * v[1]);
			}
			default -> throw new IllegalArgumentException("unknown function " + functionName);
		}
	}

	/** The next value, in the channel's units, from the source channels' raw values of one sample. */
	int next(int[] raw, String[][] channels, long periodNs)
	{
		double[] values = new double[sources.length];
		for (int i = 0; i < sources.length; i++)
			values[i] = raw[sources[i]] * Math.pow(1000, PREFIXES.indexOf(prefixOf(channels[sources[i]][2])) - 3);
		double x = function.applyAsDouble(values);
		double result = switch (kind)
		{
			case "mean" -> window(x) / filled;
			case "rms" -> Math.sqrt(window(x * x) / filled);
			case "frequency" -> frequency(x, periodNs);
			default -> x;
		};
		sampleCount++;
		return (int) Math.max(Integer.MIN_VALUE + 1, Math.min(Integer.MAX_VALUE, Math.round(result / unitScale)));
	}

	/** Adds x to the moving window and returns the window's sum. */
	private double window(double x)
	{
		sum += x - history[next];
		sumSquares += x * x - history[next] * history[next];
		history[next] = x;
		next = (next + 1) % window;
		filled = Math.min(window, filled + 1);
		return sum;
	}

	/**
	 * Rising crossings of the window mean, per second of the window; a crossing counts once the value
	 * has been half a standard deviation below the mean and then rises half a deviation above it.
	 */
	private double frequency(double x, long periodNs)
	{
		double mean = window(x) / filled;
		double hysteresis = 0.5 * Math.sqrt(Math.max(0, sumSquares / filled - mean * mean));
		if (x < mean - hysteresis)
			belowMean = true;
		else if (belowMean && x > mean + hysteresis)
		{
			belowMean = false;
			crossings.add(sampleCount);
		}
		while (!crossings.isEmpty() && sampleCount - crossings.getFirst() >= window)
			crossings.removeFirst();
		return crossings.size() / (filled * periodNs / 1e9);
	}

	private static void need(boolean condition, String usage)
	{
		if (!condition)
			throw new IllegalArgumentException("expected " + usage);
	}

	private static int channelIndex(String argument, String[][] channels)
	{
		String inner = argument.substring(argument.indexOf('(') + 1, argument.length() - 1);
		String[] parts = inner.split(",");
		need(parts.length == 2, "chan(group,name)");
		for (int i = 0; i < channels.length; i++)
			if (channels[i][0].equalsIgnoreCase(parts[0].trim()) && channels[i][1].equalsIgnoreCase(parts[1].trim()) && !channels[i][4].equals("byte"))
				return i;
		throw new IllegalArgumentException("no analogue channel " + argument);
	}

	private static String magnitudePrefix(String magnitude, String auto)
	{
		if (magnitude.equalsIgnoreCase("auto"))
			return auto;
		String prefix = MAGNITUDES.get(magnitude.toLowerCase(Locale.ROOT));
		need(prefix != null, "a magnitude (Auto, Mega, Kilo, Unit, Milli, Micro, Nano)");
		return prefix;
	}

	private static String productBase(String a, String b)
	{
		if ((a.equals("V") && b.equals("A")) || (a.equals("A") && b.equals("V")))
			return "W";
		return a + b;
	}

	private static double number(String text)
	{
		try
		{
			return Double.parseDouble(text.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("not a number: " + text);
		}
	}

	/** A window such as "20mS" as a number of samples of the given period (at least 1). */
	private static int windowSamples(String text, long periodNs)
	{
		var m = java.util.regex.Pattern.compile("(?i)\\s*(\\d+(\\.\\d+)?)\\s*(ns|us|ms|s)\\s*").matcher(text);
		need(m.matches(), "a time window such as 20mS");
		double ns = Double.parseDouble(m.group(1)) * switch (m.group(3).toLowerCase(Locale.ROOT))
		{
			case "ns" -> 1.0;
			case "us" -> 1e3;
			case "ms" -> 1e6;
			default -> 1e9;
		};
		return (int) Math.max(1, Math.round(ns / periodNs));
	}

	private static String prefixOf(String units)
	{
		return units.length() > 1 && PREFIXES.contains(units.substring(0, 1)) && !units.substring(0, 1).isEmpty() ? units.substring(0, 1) : "";
	}

	private static String baseOf(String units)
	{
		return units.substring(prefixOf(units).length());
	}

	/** Splits at commas outside brackets and quotes. */
	static List<String> splitTopLevel(String text)
	{
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == ',')
			{
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(text.substring(start).trim());
		parts.removeIf(String::isEmpty);
		return parts;
	}

	/**
	 * Statements "name=expression" separated by ';', the last one assigning exp; the source channels
	 * are ch0, ch1, ... Operators + - * / % ^, brackets, PI and e, and the functions abs, sqrt, log
	 * (natural), log10, exp, min, max, round, floor, ceiling and sin, cos, tan (degrees).
	 */
	static class Expression
	{
		private final List<String> names = new ArrayList<>();
		private final List<String> bodies = new ArrayList<>();
		private String text;
		private int pos;
		private Map<String, Double> variables;

		Expression(String statements, int channelCount)
		{
			for (String statement : statements.split(";"))
			{
				if (statement.isBlank())
					continue;
				int eq = statement.indexOf('=');
				need(eq > 0, "name=expression statements");
				names.add(statement.substring(0, eq).trim());
				bodies.add(statement.substring(eq + 1).trim());
			}
			need(!names.isEmpty() && names.getLast().equalsIgnoreCase("exp"), "a final statement exp=...");
			// evaluate once (every channel at 0) to check the statements
			evaluate(new double[channelCount]);
		}

		double evaluate(double[] channels)
		{
			variables = new HashMap<>();
			variables.put("pi", Math.PI);
			variables.put("e", Math.E);
			for (int i = 0; i < channels.length; i++)
				variables.put("ch" + i, channels[i]);
			double value = 0;
			for (int i = 0; i < names.size(); i++)
			{
				text = bodies.get(i);
				pos = 0;
				value = sum();
				need(pos == text.length(), "an operator at \"" + text.substring(pos) + "\"");
				variables.put(names.get(i).toLowerCase(Locale.ROOT), value);
			}
			return value;
		}

		private double sum()
		{
			double value = product();
			while (true)
			{
				if (eat('+'))
					value += product();
				else if (eat('-'))
					value -= product();
				else
					return value;
			}
		}

		private double product()
		{
			double value = power();
			while (true)
			{
				if (eat('*'))
					value *= power();
				else if (eat('/'))
					value /= power();
				else if (eat('%'))
					value %= power();
				else
					return value;
			}
		}

		private double power()
		{
			double value = unary();
			return eat('^') ? Math.pow(value, power()) : value;
		}

		private double unary()
		{
			if (eat('-'))
				return -unary();
			if (eat('+'))
				return unary();
			return atom();
		}

		private double atom()
		{
			skipSpaces();
			if (eat('('))
			{
				double value = sum();
				need(eat(')'), "a closing bracket");
				return value;
			}
			int start = pos;
			if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			{
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
					pos++;
				if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
				{
					pos++;
					if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+'))
						pos++;
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
						pos++;
				}
				return number(text.substring(start, pos));
			}
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
				pos++;
			String word = text.substring(start, pos).toLowerCase(Locale.ROOT);
			need(!word.isEmpty(), "a value at \"" + text.substring(start) + "\"");
			if (eat('('))
			{
				List<Double> args = new ArrayList<>();
				if (!eat(')'))
				{
					do
						args.add(sum());
					while (eat(','));
					need(eat(')'), "a closing bracket");
				}
				return call(word, args);
			}
			Double value = variables.get(word);
			need(value != null, "a known variable, not " + word);
			return value;
		}

		private static double call(String function, List<Double> a)
		{
			need(!a.isEmpty(), "arguments for " + function);
			return switch (function)
			{
				case "abs" -> Math.abs(a.getFirst());
				case "sqrt" -> Math.sqrt(a.getFirst());
				case "log" -> Math.log(a.getFirst());
				case "log10" -> Math.log10(a.getFirst());
				case "exp" -> Math.exp(a.getFirst());
				case "round" -> Math.round(a.getFirst());
				case "floor" -> Math.floor(a.getFirst());
				case "ceiling" -> Math.ceil(a.getFirst());
				case "sin" -> Math.sin(Math.toRadians(a.getFirst()));
				case "cos" -> Math.cos(Math.toRadians(a.getFirst()));
				case "tan" -> Math.tan(Math.toRadians(a.getFirst()));
				case "min" -> a.stream().mapToDouble(Double::doubleValue).min().orElseThrow();
				case "max" -> a.stream().mapToDouble(Double::doubleValue).max().orElseThrow();
				default -> throw new IllegalArgumentException("unknown function " + function);
			};
		}

		private boolean eat(char c)
		{
			skipSpaces();
			if (pos < text.length() && text.charAt(pos) == c)
			{
				pos++;
				return true;
			}
			return false;
		}

		private void skipSpaces()
		{
			while (pos < text.length() && text.charAt(pos) == ' ')
				pos++;
		}
	}
}
