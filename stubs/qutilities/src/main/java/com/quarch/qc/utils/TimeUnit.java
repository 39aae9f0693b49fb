// Stand-in for the maker's in-house library qutilities (class TimeUnit), written from its callers.
package com.quarch.qc.utils;

/**
 * A time value with its units ("nS", "uS", "mS", "S").
 */
public class TimeUnit
{
	/**
	 * Time units offered for display; getUnit() is the short text and makeTimeUnits its inverse.
	 */
	public enum TimeUnits
	{
		NANOSECONDS("nS", 1L),
		MICROSECONDS("uS", 1_000L),
		MILLISECONDS("mS", 1_000_000L),
		SECONDS("S", 1_000_000_000L);

		private final String unit;
		private final long nanos;

		TimeUnits(String unit, long nanos)
		{
			this.unit = unit;
			this.nanos = nanos;
		}

		public String getUnit()
		{
			return unit;
		}

		long nanos()
		{
			return nanos;
		}

		/**
		 * The units named by text such as "uS" (case of the prefix letter matters: "mS" is milli, "S" seconds).
		 * @throws IllegalArgumentException for unknown text
		 */
		public static TimeUnits makeTimeUnits(String unit)
		{
			String u = unit == null ? "" : unit.trim();
			for (TimeUnits tu : values())
			{
				if (tu.unit.equals(u) || tu.name().equalsIgnoreCase(u))
					return tu;
			}
			for (TimeUnits tu : values())
			{
				if (tu.unit.equalsIgnoreCase(u) || (u.equalsIgnoreCase("us") || u.equals("\u00b5S")) && tu == MICROSECONDS)
					return tu;
			}
			throw new IllegalArgumentException("Unknown time units: " + unit);
		}
	}

	private final double value;
	private final TimeUnits units;

	public TimeUnit(double value, String units)
	{
		this.value = value;
		this.units = TimeUnits.makeTimeUnits(units);
	}

	public long to_nS()
	{
		return Math.round(value * units.nanos());
	}

	/**
	 * The value with its units, e.g. "12.5mS".
	 */
	public String formattedTimeUnit()
	{
		String number = Utilities.isInteger(value) ? Long.toString((long) value) : Double.toString(value);
		return number + units.getUnit();
	}

	/**
	 * A time in the largest units that keep it at or above 1, e.g. (2500000, "nS", 3) gives "2.500 mS".
	 */
	public static String timeHumanReadable(long value, String units, int precision)
	{
		long nanos = new TimeUnit(value, units).to_nS();
		TimeUnits best = TimeUnits.NANOSECONDS;
		for (TimeUnits tu : TimeUnits.values())
		{
			if (Math.abs(nanos) >= tu.nanos())
				best = tu;
		}
		double scaled = (double) nanos / best.nanos();
		String number = Utilities.isInteger(scaled) ? Long.toString((long) scaled) : Utilities.formatValue(scaled, precision);
		return number + " " + best.getUnit();
	}
}
