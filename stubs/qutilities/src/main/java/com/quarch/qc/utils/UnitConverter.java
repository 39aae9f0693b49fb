// Stand-in for the maker's in-house library qutilities (class UnitConverter), written from its callers.
package com.quarch.qc.utils;

import com.quarch.qc.utils.pairs.ObjectObjectPair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts time values between nS, uS, mS and S; values are converted into the base units the
 * converter was made for.
 */
public class UnitConverter
{
	/**
	 * Time units; toString() is the short text ("uS"), which valueOf-style parsing accepts back.
	 */
	public enum Unit
	{
		nS(1L),
		uS(1_000L),
		mS(1_000_000L),
		S(1_000_000_000L);

		private final long nanos;

		Unit(long nanos)
		{
			this.nanos = nanos;
		}

		long nanos()
		{
			return nanos;
		}

		static Unit fromString(String units)
		{
			String u = units == null ? "" : units.trim();
			for (Unit unit : values())
			{
				if (unit.name().equals(u))
					return unit;
			}
			for (Unit unit : values())
			{
				if (unit.name().equalsIgnoreCase(u) || (unit == uS && u.equals("\u00b5S")))
					return unit;
			}
			throw new IllegalArgumentException("Unknown units: " + units);
		}
	}

	private static final Pattern VALUE_WITH_UNITS = Pattern.compile("^\\s*([-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?)\\s*(.*?)\\s*$");

	private final Unit baseUnits;

	public UnitConverter(String baseUnits)
	{
		this(Unit.fromString(baseUnits));
	}

	public UnitConverter(Unit baseUnits)
	{
		this.baseUnits = baseUnits;
	}

	/**
	 * value given in units, expressed in the base units: (12, "mS") with base "uS" gives 12000.
	 * @throws IllegalArgumentException for unknown units
	 */
	public double convertToBaseUnits_ValueOnly(double value, String units)
	{
		Unit from = Unit.fromString(units);
		return value * from.nanos() / baseUnits.nanos();
	}

	/**
	 * Text such as "12mS" or "12 mS" expressed in the base units.
	 * @throws IllegalArgumentException when the text is not a number followed by known units
	 */
	public double convertToBaseUnits_ValueOnly(String valueWithUnits)
	{
		return convertToBaseUnits_ValueOnly(Double.parseDouble(removeUnits(valueWithUnits)), removeNumber(valueWithUnits));
	}

	/** The number part of "12.5mS" ("12.5"); the trimmed text if it doesn't start with a number. */
	public static String removeUnits(String valueWithUnits)
	{
		Matcher m = VALUE_WITH_UNITS.matcher(valueWithUnits);
		return m.matches() ? m.group(1) : valueWithUnits.trim();
	}

	/** The units part of "12.5mS" ("mS"); "" if there is no number in front. */
	public static String removeNumber(String valueWithUnits)
	{
		Matcher m = VALUE_WITH_UNITS.matcher(valueWithUnits);
		return m.matches() ? m.group(4) : "";
	}

	/**
	 * The largest time units that a sample period of dt_nS fills in whole numbers, and the divisor
	 * that turns nanoseconds into them: 1000 ns gives (1000, uS), 250 ns gives (1, nS).
	 */
	public static ObjectObjectPair<Integer, Unit> time_nS_divisor_unit(long dt_nS)
	{
		Unit best = Unit.nS;
		for (Unit unit : Unit.values())
		{
			if (dt_nS > 0 && dt_nS % unit.nanos() == 0)
				best = unit;
		}
		return new ObjectObjectPair<>((int) best.nanos(), best);
	}
}
