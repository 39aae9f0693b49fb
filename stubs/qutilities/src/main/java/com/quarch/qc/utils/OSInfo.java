// Stand-in for the maker's in-house library qutilities (class OSInfo), written from its callers.
package com.quarch.qc.utils;

import java.util.List;
import java.util.Locale;

/**
 * Linux distribution details read from os-release lines (ID, NAME).
 */
public class OSInfo
{
	private final String id;
	private final String name;

	public OSInfo(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	static OSInfo fromOsRelease(List<String> lines)
	{
		String id = "", name = "";
		for (String line : lines)
		{
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim().replace("\"", "").toLowerCase(Locale.ROOT);
			switch (key)
			{
				case "ID" -> id = value;
				case "NAME" -> name = value;
				default -> { }
			}
		}
		return new OSInfo(id, name);
	}

	public boolean isUbuntu()
	{
		return id.equals("ubuntu");
	}

	public boolean isMint()
	{
		return id.equals("linuxmint") || name.contains("mint");
	}
}
