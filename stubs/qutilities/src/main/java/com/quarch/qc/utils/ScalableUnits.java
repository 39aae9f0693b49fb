// Stand-in for the maker's in-house library qutilities (class ScalableUnits), written from its callers.
package com.quarch.qc.utils;

import java.util.List;

/**
 * The units of a channel and their SI prefixes. Raw values are in the channel's units (e.g. "mA":
 * prefix "m", base "A"); a value scaled by 1000^modifier is shown with the prefix that many steps
 * further along (modifier 1 on "mA" gives "A", -1 gives "uA"). Without prefixes (usePrefixStr
 * false) the units text is kept whole as the base.
 */
public class ScalableUnits
{
	/** Prefixes in steps of 1000, smallest first; the index of a prefix is its modifier index. */
	private static final List<String> PREFIXES = List.of("p", "n", "u", "m", "", "k", "M", "G", "T");
	private static final int NO_PREFIX_IDX = PREFIXES.indexOf("");
	/** Units texts that mark a channel carrying digital (one byte) samples. */
	private static final List<String> DIGITAL_UNITS = List.of("logic", "digital");

	private String units = "";
	private String shortUnits = "";
	private String unitsBase = "";
	private int initialUnitsModifierIdx = NO_PREFIX_IDX;
	private long maxDivisor = 1;
	private boolean usePrefixStr = true;

	/** True exactly for digital channels: their samples are single bytes in the device stream. */
	public boolean isTypeDigital;

	public ScalableUnits()
	{
	}

	public ScalableUnits(String units)
	{
		setUnits(units);
	}

	public ScalableUnits(String units, long maxUnit)
	{
		this(units);
		setMaxDivisor(maxUnit);
	}

	public String getUnits()
	{
		return units;
	}

	public void setUnits(String units)
	{
		this.units = units == null ? "" : units.trim();
		parseUnits();
	}

	public String getShortUnits()
	{
		return shortUnits;
	}

	public void setShortUnits(String shortUnits)
	{
		this.shortUnits = shortUnits == null ? "" : shortUnits;
	}

	/**
	 * The units the raw values are in, e.g. "mA".
	 */
	public void setBaseUnits(String baseUnits)
	{
		setUnits(baseUnits);
	}

	/**
	 * Sets the raw units and applies the prefix rule even if the units were set before.
	 */
	public void forceBaseUnits(String baseUnits)
	{
		setUnits(baseUnits);
	}

	public void setMaxDivisor(long maxDivisor)
	{
		this.maxDivisor = maxDivisor;
	}

	public void setUsePrefixStr(boolean usePrefixStr)
	{
		this.usePrefixStr = usePrefixStr;
		parseUnits();
	}

	/** The prefix of the raw units, e.g. "m" for "mA" ("" if none). */
	public String getInitialUnitsModifier()
	{
		return PREFIXES.get(initialUnitsModifierIdx);
	}

	/** The raw units without their prefix, e.g. "A" for "mA". */
	public String getUnitsBase()
	{
		return unitsBase;
	}

	/** Position of the raw units' prefix on the prefix scale; one step is a factor of 1000, larger = bigger units. */
	public int getInitialUnitsModifierIdx()
	{
		return initialUnitsModifierIdx;
	}

	/**
	 * The units text for values scaled by 1000^modifier, e.g. modifier 1 on "mA" gives "A".
	 */
	public String getUnitsStringFor(int modifier)
	{
		if (!usePrefixStr && modifier == 0)
			return units;
		int idx = initialUnitsModifierIdx + modifier;
		if (idx < 0 || idx >= PREFIXES.size())
			return "E" + (3 * modifier) + units;
		return PREFIXES.get(idx) + unitsBase;
	}

	/**
	 * The units text for values divided by scaleFactor, a power of 1000 (1000 gives one step up, 0.001 one down).
	 */
	public String getUnitsStringFor(double scaleFactor)
	{
		if (scaleFactor <= 0 || Double.isNaN(scaleFactor) || Double.isInfinite(scaleFactor))
			return units;
		return getUnitsStringFor((int) Math.round(Math.log10(scaleFactor) / 3.0));
	}

	/**
	 * The power of 1000 that brings absValue into [1, 1000): 2500 gives 1, 0.0025 gives -1, 0 gives 0.
	 */
	public static int getUnitModifier(double absValue)
	{
		if (absValue == 0 || Double.isNaN(absValue) || Double.isInfinite(absValue))
			return 0;
		return (int) Math.floor(Math.log10(Math.abs(absValue)) / 3.0 + 1e-12);
	}

	private void parseUnits()
	{
		isTypeDigital = DIGITAL_UNITS.contains(units.toLowerCase());
		initialUnitsModifierIdx = NO_PREFIX_IDX;
		unitsBase = units;
		if (usePrefixStr && units.length() > 1)
		{
			String first = units.substring(0, 1);
			String rest = units.substring(1);
			int idx = first.isEmpty() ? -1 : PREFIXES.indexOf(first);
			if (first.equals("\u00b5"))
				idx = PREFIXES.indexOf("u");
			if (idx >= 0 && idx != NO_PREFIX_IDX && Character.isLetter(rest.charAt(0)))
			{
				initialUnitsModifierIdx = idx;
				unitsBase = rest;
			}
		}
	}
}
