// Stand-in for the maker's in-house library qutilities (enum Magnitude), written from its callers.
package com.quarch.qc.utils;

import java.util.Optional;

/**
 * Scale magnitudes for channel function results; getDisplayName() is the text written to files and editors.
 */
public enum Magnitude
{
	MEGA("Mega", "M"),
	KILO("Kilo", "k"),
	UNIT("Unit", ""),
	MILLI("Milli", "m"),
	MICRO("Micro", "u"),
	NANO("Nano", "n");

	private final String displayName;
	private final String prefix;

	Magnitude(String displayName, String prefix)
	{
		this.displayName = displayName;
		this.prefix = prefix;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * The magnitude named by a parameter: its display name or constant name (any case), or its
	 * SI prefix ("M", "k", "m", "u"/"\u00b5", "n", case-sensitive); empty for anything else.
	 */
	public static Optional<Magnitude> fromParameter(String parameter)
	{
		if (parameter == null)
			return Optional.empty();
		String p = parameter.trim();
		for (Magnitude magnitude : values())
		{
			if (magnitude.displayName.equalsIgnoreCase(p) || magnitude.name().equalsIgnoreCase(p)
					|| (!magnitude.prefix.isEmpty() && magnitude.prefix.equals(p))
					|| (magnitude == MICRO && p.equals("\u00b5")))
				return Optional.of(magnitude);
		}
		return Optional.empty();
	}
}
