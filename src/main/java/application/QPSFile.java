package application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for utility methods for dealing with properties of a single quantum probe
 * recording, including the QPSFile for source recording, ReadOnly files and the LivePersistedData
 * directories.
 */
public class QPSFile {
	
	/**
	 * Compared without case by endsWithExt, so "REC.QPS" and "rec.qps" both count as QPS files.
	 */
	public static final String EXT = "qps";
	
	/**
	 * Get an existing QPS file from a specified recording directory.
	 * The directory may be QPS dir, a ReadOnly Human/ or a LivePersistedData
	 * directory.
	 * 
	 * @param qtlDir the directory to check.
	 * @return the QPS file or null if not there.
	 */
	public static File qpsFile(String qtlDir)
	{
		File qtlDirFile = new File(qtlDir);
		
		// listFiles gives null when the path is not a directory or cannot be read, and both cases
		// end in the null return below.
		File[] dirFiles = qtlDirFile.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file) {
				return endsWithExt(file);
			}
		});
		
		// A directory with no QPS file is treated the same as one with more than one, and callers
		// cannot tell the two cases apart.
		if ((dirFiles == null) || (dirFiles.length != 1))
		{
			return null;
		}
		
		return new File(dirFiles[0].getAbsolutePath());
	}
	
	/**
	 * Get the index files for a ReadOnly Human or LivePersistedData
	 * directory.
	 * 
	 * @param qtlDir the directory to check.
	 * @return the index files.
	 */
	public static QPSIndexFiles qpsIndexFiles(String qtlDir)
	{
		return QPSIndexFiles.fromRecDir(new File(qtlDir));
	}
	
	/**
	 * Get the name of the QPS Archive (one per recording) from the containing
	 * directory, which is the same.
	 * 
	 * @param qtlDir the directory to check.
	 * @return the name on the archive file. null if not there.
	 */
	public static String archiveName(String qtlDir) {
		File qpsFile = qpsFile(qtlDir);
		
		if (qpsFile == null)
		{
			return null;
		}
		
		return qpsFile.getName();
	}
	
	public static String qpsFileStartedLine(File qpsFile)
	{
		// The key includes the colon so that "Started:" does not also match the "Started_nS:"
		// line.
		return readLine(qpsFile, "Started:");
	}
	
	public static String qpsFileStartedLine_nS(File qpsFile)
	{
		return readLine(qpsFile, "Started_nS:");
	}
	
	public static String qpsFileSavedLine(File qpsFile)
	{
		return readLine(qpsFile, "Saved:");
	}
	
	public static String qpsFileDeviceLine(File qpsFile)
	{
		return readLine(qpsFile, "Device:");
	}
	
	public static String qpsFileFixtureLine(File qpsFile)
	{
		return readLine(qpsFile, "Fixture:");
	}
	
	public static String qpsFileStateLine(File qpsFile)
	{
		return readLine(qpsFile, "State:");
	}
	
	public static String qpsFileDSVersionLine(File qpsFile)
	{
		return readLine(qpsFile, "dsVersion:");
	}
	
	public static LocalDateTime startedSavedTime(String timeString)
	{
		// The first colon ends the key. The colons inside the time come after it and stay in the
		// value.
		int colonIndex = timeString.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String started_saved_str = timeString.substring(colonIndex + 1);
		started_saved_str = started_saved_str.trim();
		
		// This is the same pattern update uses for the Started and Saved lines, so those lines
		// parse back. A value in another layout throws DateTimeParseException.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		
		return LocalDateTime.parse(started_saved_str, dtf);
	}
	
	public static long startedTime_nS(String nSTimeString)
	{
		int colonIndex = nSTimeString.indexOf(":");
		
		if (colonIndex == -1)
		{
			// Lines read through readLine always contain a colon, because every key ends with one.
			// So -1 only arises for strings from elsewhere.
			return -1L;
		}
		
		String started_saved_str = nSTimeString.substring(colonIndex + 1);
		started_saved_str = started_saved_str.trim();
		
		// Non-numeric text throws NumberFormatException, and it is not caught here.
		return Long.parseLong(started_saved_str);
	}
	
	public static String device(String deviceLine)
	{
		if (deviceLine == null)
		{
			return null;
		}
		
		int colonIndex = deviceLine.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String device = deviceLine.substring(colonIndex + 1);
		device = device.trim();
		
		return device;
	}
	
	public static String fixture(String fixtureLine)
	{
		if (fixtureLine == null)
		{
			return null;
		}
		
		int colonIndex = fixtureLine.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String fixture = fixtureLine.substring(colonIndex + 1);
		fixture = fixture.trim();
		
		return fixture;
	}
	
	public static String started(String startedLine)
	{
		if (startedLine == null)
		{
			return null;
		}
		
		int colonIndex = startedLine.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String started = startedLine.substring(colonIndex + 1);
		started = started.trim();
		
		return started;
	}
	
	public static String saved(String savedLine)
	{
		if (savedLine == null)
		{
			return null;
		}
		
		int colonIndex = savedLine.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String saved = savedLine.substring(colonIndex + 1);
		saved = saved.trim();
		
		return saved;
	}
	
	public static String state(String stateLine)
	{
		if (stateLine == null)
		{
			return null;
		}
		
		int colonIndex = stateLine.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String state = stateLine.substring(colonIndex + 1);
		state = state.trim();
		
		return state;
	}
	
	public static String dsVersion(String versionLine)
	{
		// A missing dsVersion line means the 1.0 format, while a line with no colon gives null.
		if (versionLine == null)
		{
			return "1.0";
		}
		
		int colonIndex = versionLine.indexOf(":");
		
		if (colonIndex == -1)
		{
			return null;
		}
		
		String dsVersion = versionLine.substring(colonIndex + 1);
		dsVersion = dsVersion.trim();
		
		return dsVersion;
	}
	
	/**
	 * Missing, colon-less or non-numeric versions all read as 1.0.
	 */
	public static double dsVersionNumber(String versionLine)
	{
		String dsVersionStr = dsVersion(versionLine);
		
		if (dsVersionStr == null)
		{
			return 1.0;
		}
		
		double dataFormatVersion;
		
		try
		{
			dataFormatVersion = Double.parseDouble(dsVersionStr);
		}
		catch (NumberFormatException exception)
		{
			dataFormatVersion = 1.0;
		}
		
		return dataFormatVersion;
	}
	
	/**
	 * Update the QPS File representing the start of a rec file directory
	 * by 'shifting' the first record to be the supplied marker position. This
	 * could be a s a result of trimming the file or setting a rec dir start
	 * point.
	 * 
	 * @param qpsFile the file to be used.
	 * @param newStartRecNum the first record to use in recording.
	 * @param dt_nS the first sample delta - time between the recorded samples.
	 * @return true if update is carried out (but does not check the number is sensible).
	 */
	public static boolean update(File qpsFile, long newStartRecNum, long dt_nS)
	{
		String startedLine_nS = qpsFileStartedLine_nS(qpsFile);
		
		if (startedLine_nS == null)
		{
			return false;
		}
		
		// Started_nS is taken as nanoseconds since the epoch, as the millisecond conversion below
		// shows.
		long startedTime_nS = startedTime_nS(startedLine_nS);
		
		// Example: with dt_nS of 1,000 and newStartRecNum of 5,000, the start moves 5,000,000 nS
		// (5 mS) later.
		long elapsedToRegionStart_nS = (newStartRecNum * dt_nS);
		
		long started_new_nS = startedTime_nS + elapsedToRegionStart_nS;
		// Integer division drops the sub-millisecond part. Only the Started line, which shows
		// whole seconds, uses this value; Started_nS keeps full precision.
		long started_new_mS = started_new_nS / 1000000L;
		
		// The Started line is written in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(started_new_mS);
		
		LocalDateTime started_new = LocalDateTime.ofInstant(
		          calendar.toInstant(), calendar.getTimeZone().toZoneId());
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		
		LocalDateTime now = LocalDateTime.now();
		
		String Started_new = "Started: " + started_new.format(dtf);
		String Started_nS_new = "Started_nS: " + started_new_nS;
		// Device, Fixture and dsVersion are read here, before the writer below truncates the file.
		// A missing Device or Fixture line is written as "null".
		String Device_new = "Device: " + device(qpsFileDeviceLine(qpsFile));
		String Fixture_new = "Fixture: " + fixture(qpsFileFixtureLine(qpsFile));
		// State is always set to PERSIST, whatever it was before.
		String State_new = "State: PERSIST";
		String Saved_new = "Saved: " + now.format(dtf);
		String DSVersion_new = "dsVersion: " + dsVersion(qpsFileDSVersionLine(qpsFile));
		
        // FileWriter truncates the file on open. A failure part-way leaves only the lines already
        // written and returns false.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(qpsFile))) {
            // Write the strings to the file
        	writer.write(Started_new);
            writer.newLine();
        	writer.write(Started_nS_new);
            writer.newLine();
            writer.write(Device_new);
            writer.newLine();
            writer.write(Fixture_new);
            writer.newLine();
            writer.write(State_new);
            writer.newLine();
            writer.write(Saved_new);
            writer.newLine();
            writer.write(DSVersion_new);
            writer.newLine();
        } catch (IOException exception) {
        	return false;
        }
		
		return true;
	}
	
	/**
	 * Rewrite the QPS File with only the fields supplied in newValues.
	 * Fields whose keys are not in newValues are not written.
	 * 
	 * @param qpsFile the QPS file to create or overwrite.
	 * @param newValues the field values to write, keyed by field name.
	 */
	public static void update(File qpsFile, Map<String, String> newValues)
	{
		// Lines are written in the fixed order Started, Started_nS, Device, Fixture, State, Saved,
		// dsVersion, whatever the map's order. The file is truncated even when the map is empty,
		// and write errors are thrown as UncheckedIOException.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(qpsFile))) {
			if (newValues.containsKey("Started"))
			{
				String startedLine = "Started: " + newValues.get("Started");
				writer.write(startedLine);
				writer.newLine();
			}
			
			if (newValues.containsKey("Started_nS"))
			{
				String Started_nSLine = "Started_nS: " + newValues.get("Started_nS");
				writer.write(Started_nSLine);
				writer.newLine();
			}
			 
			if (newValues.containsKey("Device"))
			{
				String DeviceLine = "Device: " + newValues.get("Device");
				writer.write(DeviceLine);
				writer.newLine();
			}
			
			if (newValues.containsKey("Fixture"))
			{
				String FixtureLine = "Fixture: " + newValues.get("Fixture");
				writer.write(FixtureLine);
				writer.newLine();
			}
			
			if (newValues.containsKey("State"))
			{
				String StateLine = "State: " + newValues.get("State");
				writer.write(StateLine);
				writer.newLine();
			}
			
			if (newValues.containsKey("Saved"))
			{
				String SavedLine = "Saved: " + newValues.get("Saved");
				writer.write(SavedLine);
				writer.newLine();
			}
			
			if (newValues.containsKey("dsVersion"))
			{
				String dsVersionLine = "dsVersion: " + newValues.get("dsVersion");
				writer.write(dsVersionLine);
				writer.newLine();
			}
			
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Read the values form a QPSFile into the individual fields.
	 * 
	 * @param qpsFile the QPS file to read.
	 * @return the values read as a Map of values.
	 */
	public static Map<String, String> read(File qpsFile)
	{
		// The keys match those update(File, Map) writes, so the result can be passed back to
		// rewrite the file.
		Map<String, String> values = new HashMap<String, String>();
		
		// Each call reopens and scans the file, so it is read seven times.
		String Started_Line = qpsFileStartedLine(qpsFile);
		String Started_nS_Line = qpsFileStartedLine_nS(qpsFile);
		String Device_Line = qpsFileDeviceLine(qpsFile);
		String Fixture_Line = qpsFileFixtureLine(qpsFile);
		String State_Line = qpsFileStateLine(qpsFile);
		String Saved_Line = qpsFileSavedLine(qpsFile);
		String DSVersion_Line = qpsFileDSVersionLine(qpsFile);
		
		if (Started_Line != null)
		{
			String Started = started(Started_Line);
			values.put("Started", Started);
		}
		if (Started_nS_Line != null)
		{
			// The value is normalised through parseLong, and non-numeric text throws
			// NumberFormatException.
			long Started_nS_long = startedTime_nS(Started_nS_Line);
			String Started_nS = String.valueOf(Started_nS_long);
			values.put("Started_nS", Started_nS);
		}
		if (Device_Line != null)
		{
			String Device = device(Device_Line);
			values.put("Device", Device);
		}
		if (Fixture_Line != null)
		{
			String Fixture = fixture(Fixture_Line);
			values.put("Fixture", Fixture);
		}	
		if (State_Line != null)
		{
			String State = state(State_Line);
			values.put("State", State);
		}
		if (Saved_Line != null)
		{
			String Saved = saved(Saved_Line);
			values.put("Saved", Saved);
		}
		// dsVersion is always present in the result; a missing line defaults to 1.0.
		if (DSVersion_Line == null)
		{
			values.put("dsVersion", "1.0");
		}
		else
		{
			String dsVersion = dsVersion(DSVersion_Line);
			values.put("dsVersion", dsVersion);
		}
		
		return values;
	}
	
	public static boolean endsWithExt(File file)
	{
		// The dot is required, so a name that is just "qps" does not match.
		return file.getName().toLowerCase().endsWith("." + QPSFile.EXT);
	}
	
	/**
	 * Does the supplied file have the QPS extension.
	 * 
	 * @param file the file to check.
	 * @return true if qps_file.
	 */
	public static boolean isQPSFile(File file)
	{
		return endsWithExt(file);
	}
	
	public static boolean isQPSFile(String file)
	{
		return endsWithExt(new File(file));
	}
	
	private static String readLine(File qpsFile, String key)
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(qpsFile)))
		{
			String line;
			
			while ((line = reader.readLine()) != null)
			{
				// This is a case-sensitive prefix match. The first matching line wins and later
				// duplicates are ignored.
				if (line.startsWith(key))
				{
					return line;
				}
			}
		}
		catch (IOException exception)
		{
			// No operation - will return null.
		}
		
		// A missing or unreadable file and an absent key both give null.
		return null;
	}
}
