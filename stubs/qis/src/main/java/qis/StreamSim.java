// Part of the stand-in for the instrument server (QIS): the stream of a simulated instrument.
package qis;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A device's stream: groups of channels, each sampled at its base rate averaged by a power of two.
 * Samples are worked out from the time since "stream start" when they are read, so a reader gets
 * exactly the samples that fell due since its previous read. Synthetic channels made from group 0's
 * analogue channels are streamed after them.
 */
class StreamSim
{
	/** One device group: base rate = base·10^exponent Hz; channels {group, name, units, maxTValue, "int"|"byte"}. */
	record Group(int base, int exponent, int defaultAveragingRate, String[][] channels)
	{
		long basePeriodNs()
		{
			return Math.round(1e9 / (base * Math.pow(10, exponent)));
		}
	}

	/**
	 * Fills a sample's channel values (raw counts in the channels' units) for a group at t seconds from the stream start
	 * (System.nanoTime nanos); outputMode is the output a programmable power module drives ("3v3" or "5v"), null for others.
	 */
	interface Sampler
	{
		void sample(int group, long index, double t, long nanos, boolean powerOn, String outputMode, int[] values);
	}

	private static final int MAX_BLOCK = 131_072;

	private final Group[] groups;
	private final Sampler sampler;
	private final boolean powerControl;
	private final int[] averagingRate;
	private final String[] resample;
	private boolean powerOn = true;
	/** "3v3" or "5v" for a device with a choice of output ("conf:out:mode"), which names its output channels; else null. */
	private String outputMode;
	private boolean started;
	private boolean running;
	private long startNanos;
	private long stopNanos;
	private final long[] next;
	private final List<Synthetic> synthetics = new ArrayList<>();

	/**
	 * @param powerControl whether "run:power" switches this device's outputs (else another part answers it)
	 */
	StreamSim(Group[] groups, Sampler sampler, boolean powerControl)
	{
		this.groups = groups;
		this.sampler = sampler;
		this.powerControl = powerControl;
		averagingRate = new int[groups.length];
		resample = new String[groups.length];
		next = new long[groups.length];
		resetSettings();
	}

	/**
	 * A power analysis module: 250 kHz base rate; group 0 the 12V and 3.3V rails (voltage mV, current
	 * uA, power mW, averaging 64), group 1 the PERST and PRSNT digitals (averaging 256).
	 */
	static StreamSim powerModule(Patterns patterns)
	{
		Group analogue = new Group(25, 4, 6, new String[][] {
				{"Voltage", "12V", "mV", "20000", "int"}, {"Current", "12V", "uA", "5000000", "int"}, {"Power", "12V", "mW", "100000", "int"},
				{"Voltage", "3.3V", "mV", "5000", "int"}, {"Current", "3.3V", "uA", "3000000", "int"}, {"Power", "3.3V", "mW", "15000", "int"}});
		Group digital = new Group(25, 4, 8, new String[][] {{"Digital", "PERST", "Logic", "1", "byte"}, {"Digital", "PRSNT", "Logic", "1", "byte"}});
		return new StreamSim(new Group[] {analogue, digital},
				(group, index, t, nanos, powerOn, outputMode, values) -> powerModuleSample(group, index, t, powerOn, values,
						patterns.valueAt("12V", nanos), patterns.valueAt("3.3V", nanos)), true);
	}

	/**
	 * A programmable power module: 250 kHz base rate; group 0 its one output (voltage mV, current uA, power mW,
	 * averaging 64), named after the output mode "3v3" or "5v" (5v after a reset).
	 */
	static StreamSim programmablePowerModule()
	{
		StreamSim stream = new StreamSim(new Group[] {outputGroup("5v")},
				(group, index, t, nanos, powerOn, outputMode, values) -> outputSample(index, t, powerOn, outputMode, values), true);
		stream.outputMode = "5v";
		return stream;
	}

	private static Group outputGroup(String outputMode)
	{
		return new Group(25, 4, 6, new String[][] {{"Voltage", outputMode, "mV", "6000", "int"}, {"Current", outputMode, "uA", "3000000", "int"},
				{"Power", outputMode, "mW", "20000", "int"}});
	}

	/** The output at 3.3 V or 5 V with a 10 ohm load varying by 20% at 1 Hz; no output while the power is down. */
	private static void outputSample(long index, double t, boolean powerOn, String outputMode, int[] values)
	{
		double on = powerOn ? 1.0 : 0.0;
		double v = on * ((outputMode.equals("3v3") ? 3300 : 5000) + 8 * Math.sin(2 * Math.PI * 3 * t)) + noise(index, 1);
		double i = 1000 * v / (10 + 2 * Math.sin(2 * Math.PI * t)) + 200 * on * noise(index, 2);
		values[0] = (int) Math.round(v);
		values[1] = (int) Math.round(i);
		values[2] = (int) Math.round(v * i / 1e6);
	}

	/**
	 * 12V rail with a 2 Hz ripple and a load pulsing every 2 s, 3.3V rail with a 1 Hz load; PERST low
	 * 0.1 s every 4 s. A rail running a pattern outputs the pattern's voltage, its load current
	 * scaled with it.
	 */
	private static void powerModuleSample(int group, long index, double t, boolean powerOn, int[] values, double pattern12, double pattern33)
	{
		if (group == 1)
		{
			values[0] = (t % 4.0) < 0.1 ? 0 : 1;
			values[1] = powerOn ? 1 : 0;
			return;
		}
		double on = powerOn ? 1.0 : 0.0;
		double scale12 = Double.isNaN(pattern12) ? 1.0 : pattern12 / 12.0;
		double scale33 = Double.isNaN(pattern33) ? 1.0 : pattern33 / 3.3;
		double v12 = on * scale12 * (12000 + 40 * Math.sin(2 * Math.PI * 2 * t)) + 3 * noise(index, 1);
		double i12 = on * scale12 * (1.0e6 + 0.4e6 * Math.sin(2 * Math.PI * 0.25 * t) + ((t % 2.0) < 0.5 ? 0.8e6 : 0)) + 2000 * noise(index, 2);
		double v33 = on * scale33 * (3300 + 10 * Math.sin(2 * Math.PI * 3 * t)) + noise(index, 3);
		double i33 = on * scale33 * (0.4e6 + 0.2e6 * Math.sin(2 * Math.PI * t)) + 1000 * noise(index, 4);
		values[0] = (int) Math.round(v12);
		values[1] = (int) Math.round(i12);
		values[2] = (int) Math.round(v12 * i12 / 1e6);
		values[3] = (int) Math.round(v33);
		values[4] = (int) Math.round(i33);
		values[5] = (int) Math.round(v33 * i33 / 1e6);
	}

	/** Repeatable noise in [-1, 1] for a sample and channel. */
	static double noise(long index, int channel)
	{
		long h = (index * 0x9E3779B97F4A7C15L) ^ (channel * 0xC2B2AE3D27D4EB4FL);
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		return ((h >>> 11) / (double) (1L << 53)) * 2 - 1;
	}

	synchronized void resetSettings()
	{
		for (int g = 0; g < groups.length; g++)
		{
			averagingRate[g] = groups[g].defaultAveragingRate();
			resample[g] = "off";
		}
		powerOn = true;
		if (outputMode != null)
			setOutputMode("5v");
		synthetics.clear();
	}

	private void setOutputMode(String mode)
	{
		outputMode = mode;
		groups[0] = outputGroup(mode);
	}

	private long period(int group)
	{
		return groups[group].basePeriodNs() << averagingRate[group];
	}

	/** Group 0's analogue channels, which synthetic channels are made from (digitals are skipped by the parser). */
	private String[][] sourceChannels()
	{
		return groups[0].channels();
	}

	/** "stream synthetic create ..." (text after "create"): adds a synthetic channel to group 0, replacing one of the same name and group. */
	synchronized List<String> createSynthetic(String text)
	{
		if (running)
			return List.of("FAIL: stream running");
		try
		{
			Synthetic synthetic = Synthetic.parse(text, sourceChannels(), period(0));
			synthetics.removeIf(s -> s.name.equalsIgnoreCase(synthetic.name) && s.group.equalsIgnoreCase(synthetic.group));
			synthetics.add(synthetic);
			return List.of("OK");
		}
		catch (IllegalArgumentException e)
		{
			return List.of("FAIL: " + e.getMessage());
		}
	}

	/** The reply to a stream, averaging, resampling, output mode or power command; null if the command is none of those. */
	synchronized List<String> execute(String key, String[] words)
	{
		boolean query = key.endsWith("?");
		String[] k = (query ? key.substring(0, key.length() - 1) : key).split(" ");
		String path = String.join(" ", k);
		if (path.equals("stre") && query)
			return List.of(running ? "Running" : "Stopped");
		if (path.equals("stre star"))
			return start();
		if (path.equals("stre stop"))
		{
			if (running)
			{
				running = false;
				stopNanos = System.nanoTime();
			}
			return List.of("OK");
		}
		if (path.equals("stre head") && query)
			return header();
		if (path.startsWith("reco aver"))
			return averaging(k, query);
		if (path.startsWith("stre mode resa"))
			return resampling(k, words, query);
		if (outputMode != null && (path + " ").startsWith("conf out mode "))
		{
			if (query)
				return List.of(outputMode);
			if (k.length != 4 || !k[3].matches("3v3|5v"))
				return List.of("FAIL: expected 3v3 or 5v");
			if (running)
				return List.of("FAIL: stream running");
			setOutputMode(k[3]);
			return List.of("OK");
		}
		if (powerControl && path.startsWith("run powe"))
		{
			if (query)
				return List.of(powerOn ? "ON" : "OFF");
			String state = k[k.length - 1];
			if (state.equals("up") || state.equals("on"))
				powerOn = true;
			else if (state.equals("down") || state.equals("off"))
				powerOn = false;
			else
				return List.of("FAIL: expected up or down");
			return List.of("OK");
		}
		return null;
	}

	private List<String> start()
	{
		if (running)
			return List.of("FAIL: Stream already running");
		started = true;
		running = true;
		startNanos = System.nanoTime();
		java.util.Arrays.fill(next, 0);
		synthetics.forEach(Synthetic::reset);
		return List.of("OK");
	}

	/** "record:averaging[:group g] [n]": n base samples averaged per sample, a power of two up to 32768. */
	private List<String> averaging(String[] k, boolean query)
	{
		int group = 0;
		int valueIndex = 2;
		if (k.length > 2 && k[2].equals("grou"))
		{
			if (k.length < 4 || !k[3].matches("\\d+") || Integer.parseInt(k[3]) >= groups.length)
				return List.of("FAIL: invalid group");
			group = Integer.parseInt(k[3]);
			valueIndex = 4;
		}
		if (query)
			return k.length != valueIndex ? List.of("FAIL: unknown command")
					: List.of((valueIndex == 4 ? "group " + group + ": " : "") + (1 << averagingRate[group]));
		if (k.length != valueIndex + 1)
			return List.of("FAIL: expected a number of samples");
		String text = k[valueIndex];
		long samples;
		try
		{
			samples = text.endsWith("k") ? Long.parseLong(text.substring(0, text.length() - 1)) * 1024 : Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			return List.of("FAIL: expected a number of samples");
		}
		if (samples < 1 || samples > 32768 || Long.bitCount(samples) != 1)
			return List.of("FAIL: averaging must be a power of two from 1 to 32768");
		if (running)
			return List.of("FAIL: stream running");
		averagingRate[group] = Long.numberOfTrailingZeros(samples);
		return List.of("OK");
	}

	/** "stream mode resample?" lists each group; "stream mode resample [g] <time|off>" sets one group or all. */
	private List<String> resampling(String[] k, String[] words, boolean query)
	{
		if (query)
		{
			List<String> lines = new ArrayList<>();
			for (int g = 0; g < resample.length; g++)
				lines.add("group " + g + ": " + resample[g]);
			return lines;
		}
		if (k.length < 4)
			return List.of("FAIL: expected a time or off");
		String value = words[words.length - 1];
		if (!value.equalsIgnoreCase("off") && !value.matches("\\d+(\\.\\d+)?(nS|uS|mS|S|ns|us|ms|s)"))
			return List.of("FAIL: expected a time such as 100uS, or off");
		String stored = value.equalsIgnoreCase("off") ? "off" : value;
		if (k.length >= 5 && k[3].matches("\\d+"))
		{
			int group = Integer.parseInt(k[3]);
			if (group >= resample.length)
				return List.of("FAIL: invalid group");
			resample[group] = stored;
		}
		else
			java.util.Arrays.fill(resample, stored);
		return List.of("OK");
	}

	private List<String> header()
	{
		List<String> lines = new ArrayList<>();
		lines.add("<header>");
		lines.add("<legacyVersion>-1</legacyVersion>");
		lines.add("<legacyAverage>0</legacyAverage>");
		lines.add("<legacyFormat>0</legacyFormat>");
		lines.add("<mode>Multi Rate</mode>");
		lines.add("<devicePeriod>" + groups[0].basePeriodNs() / 1000 + "uS</devicePeriod>");
		lines.add("<mainPeriod>" + period(0) / 1000 + "uS</mainPeriod>");
		lines.add("<groups>");
		for (int g = 0; g < groups.length; g++)
			lines.add("<group><groupId>" + g + "</groupId><channelCount>" + channelCount(g) + "</channelCount><sampleRateBase>" + groups[g].base()
					+ "</sampleRateBase><sampleRateExponent>" + groups[g].exponent() + "</sampleRateExponent><averagingRate>" + averagingRate[g]
					+ "</averagingRate></group>");
		lines.add("</groups>");
		for (int g = 0; g < groups.length; g++)
		{
			lines.add("<channels>");
			lines.add("<groupId>" + g + "</groupId>");
			int position = 1; // the program reads dataPosition as 1-based (TriggerAutoAnnoControlHandler)
			for (String[] ch : groups[g].channels())
				lines.add(channelElement(ch[1], ch[0], ch[2], ch[3], position++, ch[4]));
			if (g == 0)
				for (Synthetic synthetic : synthetics)
					lines.add(channelElement(synthetic.name, synthetic.group, synthetic.units, String.valueOf(Integer.MAX_VALUE), position++, "int"));
			lines.add("</channels>");
		}
		lines.add("</header>");
		return lines;
	}

	private int channelCount(int group)
	{
		return groups[group].channels().length + (group == 0 ? synthetics.size() : 0);
	}

	private static String channelElement(String name, String group, String units, String maxTValue, int position, String dataType)
	{
		return "<channel><name>" + name + "</name><group>" + group + "</group><units>" + units + "</units><shortUnits>" + units
				+ "</shortUnits><maxTValue>" + maxTValue + "</maxTValue><dataPosition>" + position + "</dataPosition><usePrefixStr>" + !units.equals("Logic")
				+ "</usePrefixStr><deviceEnabled>true</deviceEnabled><channelDataSpecification><dataType>" + dataType + "</dataType></channelDataSpecification></channel>";
	}

	/**
	 * The samples due since the previous read, oldest first across the groups: big-endian
	 * {status 1 = running / 2 = stopped and nothing follows, total length} then per sample the int16
	 * group id and its channels (int32 analogue, one byte digital).
	 */
	synchronized byte[] dataBlock()
	{
		ByteBuffer buffer = ByteBuffer.allocate(MAX_BLOCK);
		buffer.position(8);
		boolean drained = true;
		if (started)
		{
			long elapsed = (running ? System.nanoTime() : stopNanos) - startNanos;
			while (true)
			{
				int group = -1;
				for (int g = 0; g < groups.length; g++)
					if (next[g] < elapsed / period(g) && (group < 0 || next[g] * period(g) < next[group] * period(group)))
						group = g;
				if (group < 0)
					break;
				if (buffer.remaining() < sampleSize(group))
				{
					drained = false;
					break;
				}
				writeSample(buffer, group, next[group]);
				next[group]++;
			}
		}
		int length = buffer.position();
		buffer.putInt(0, running || !drained ? 1 : 2);
		buffer.putInt(4, length);
		byte[] block = new byte[length];
		buffer.get(0, block);
		return block;
	}

	private int sampleSize(int group)
	{
		int size = 2;
		for (String[] ch : groups[group].channels())
			size += ch[4].equals("byte") ? 1 : 4;
		return size + (group == 0 ? 4 * synthetics.size() : 0);
	}

	private void writeSample(ByteBuffer buffer, int group, long index)
	{
		String[][] channels = groups[group].channels();
		int[] values = new int[channels.length];
		sampler.sample(group, index, index * (double) period(group) / 1e9, startNanos + index * period(group), powerOn, outputMode, values);
		buffer.putShort((short) group);
		for (int c = 0; c < channels.length; c++)
		{
			if (channels[c][4].equals("byte"))
				buffer.put((byte) values[c]);
			else
				buffer.putInt(values[c]);
		}
		if (group == 0)
			for (Synthetic synthetic : synthetics)
				buffer.putInt(synthetic.next(values, channels, period(0)));
	}
}
