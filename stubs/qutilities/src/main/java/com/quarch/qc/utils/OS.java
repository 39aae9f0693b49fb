// Stand-in for the maker's in-house library qutilities (class OS), written from its callers.
package com.quarch.qc.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Which operating system the program runs on.
 */
public class OS
{
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static boolean isMac()
	{
		return OS_NAME.contains("mac");
	}

	public static boolean isWindows()
	{
		return OS_NAME.contains("win");
	}

	public static boolean isUnix()
	{
		return OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix");
	}

	/**
	 * The distribution named in /etc/os-release, or null when not on Linux or the file can't be read.
	 */
	public static OSInfo linuxInfo()
	{
		if (!OS_NAME.contains("linux"))
			return null;
		try
		{
			return OSInfo.fromOsRelease(Files.readAllLines(Path.of("/etc/os-release")));
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
