// Stand-in for the maker's in-house library qutilities (class Utilities), written from its callers.
package com.quarch.qc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * General helpers: numbers, file names, directories, processes.
 */
public class Utilities
{
	private static final Pattern IPV4_PATTERN =
			Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/** Base-2 logarithm. */
	public static double log2(double value)
	{
		return Math.log(value) / Math.log(2.0);
	}

	public static double clamp(double value, double min, double max)
	{
		return Math.max(min, Math.min(max, value));
	}

	public static boolean isZero(double value, double tolerance)
	{
		return Math.abs(value) <= tolerance;
	}

	/**
	 * True for finite values without a fractional part (2.0 yes, 2.5 no, NaN and infinities no).
	 */
	public static boolean isInteger(double value)
	{
		return !Double.isInfinite(value) && !Double.isNaN(value) && value == Math.rint(value);
	}

	/**
	 * value with exactly precision decimal places, e.g. (2.5, 3) gives "2.500".
	 */
	public static String formatValue(double value, int precision)
	{
		return String.format("%." + Math.max(0, precision) + "f", value);
	}

	public static String capitaliseFirstLetter(String text)
	{
		if (text == null || text.isEmpty())
			return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	public static String[] toStringArray(List<String> list)
	{
		return list.toArray(new String[0]);
	}

	/**
	 * The extension of the last path element without the dot ("a/b.qps" gives "qps"); empty when it has none.
	 */
	public static Optional<String> extension(String fileName)
	{
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
			return Optional.empty();
		return Optional.of(name.substring(dot + 1));
	}

	/**
	 * The file name (or path) with the extension of its last element removed: "rec.qps" gives "rec".
	 */
	public static String filenameNoExtension(String fileName)
	{
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0)
			return fileName;
		return fileName.substring(0, fileName.length() - (name.length() - dot));
	}

	public static boolean isEmptyDir(File dir) throws IOException
	{
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir.toPath()))
		{
			return !entries.iterator().hasNext();
		}
	}

	/**
	 * Deletes the directory and everything below it; true if it no longer exists.
	 */
	public static boolean deleteDir(File dir)
	{
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
					deleteDir(child);
				else
					child.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Number of lines in a text file, -1 if it can't be read.
	 */
	public static int numberLinesInFile(File file)
	{
		try (var lines = Files.lines(file.toPath(), StandardCharsets.ISO_8859_1))
		{
			return (int) lines.count();
		}
		catch (IOException | java.io.UncheckedIOException e)
		{
			return -1;
		}
	}

	/**
	 * True when the JVM runs under a debugger (a jdwp agent on its command line).
	 */
	public static boolean isDebugMode()
	{
		return ManagementFactory.getRuntimeMXBean().getInputArguments().stream().anyMatch(arg -> arg.contains("jdwp"));
	}

	public static boolean isJavaAppRunning(String appName)
	{
		return javaAppPID(appName) != -1;
	}

	/**
	 * The pid of a running java process started from appName (a jar "appName.jar" or a main class
	 * "...appName" on its command line), -1 if there is none.
	 */
	public static long javaAppPID(String appName)
	{
		return ProcessHandle.allProcesses()
				.filter(ph -> ph.pid() != ProcessHandle.current().pid())
				.filter(ph -> ph.info().command().map(c -> new File(c).getName().startsWith("java")).orElse(false))
				.filter(ph -> ph.info().arguments().map(args -> isAppArgument(args, appName)).orElse(false))
				.mapToLong(ProcessHandle::pid)
				.findFirst()
				.orElse(-1L);
	}

	private static boolean isAppArgument(String[] args, String appName)
	{
		for (String arg : args)
		{
			String last = new File(arg).getName();
			if (last.equalsIgnoreCase(appName + ".jar") || last.equalsIgnoreCase(appName) || last.toLowerCase().endsWith("." + appName.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * True when dpkg reports the Debian package as installed.
	 */
	public static boolean checkDebianPackageInstalled(String packageName) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder("dpkg-query", "-W", "-f=${Status}", packageName).redirectErrorStream(true).start();
		String output;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
		{
			output = String.join("\n", reader.lines().toList());
		}
		return process.waitFor() == 0 && output.contains("install ok installed");
	}

	/**
	 * A File for a path that may carry spaces escaped as "%20" (as in a URL).
	 */
	public static File fileWithSpaces(String path)
	{
		return new File(path.replace("%20", " "));
	}

	/**
	 * True for a dotted IPv4 address such as 192.168.1.10.
	 */
	public static boolean isValidIPAddress(String address)
	{
		return address != null && IPV4_PATTERN.matcher(address.trim()).matches();
	}
}
