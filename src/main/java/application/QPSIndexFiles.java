/*
 * Finds the index and data files of one recording directory. A factory stores only the directory.
 * The index lookups list its top-level files named like "data…NNN.dat" and pick the one whose path
 * contains data000.dat or data101.dat. The data lookups list every file, recursively, under the
 * data000 or data101 subdirectory. The is* methods only report whether those lookups found
 * something, and nothing is cached, so each call reads the file system again.
 */
package application;

import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class QPSIndexFiles {
	private File recDir;
	
	private QPSIndexFiles()
	{
		// No operation.
	}
	
	public static QPSIndexFiles fromRecDir(File recDir)
	{
		QPSIndexFiles qpsIndexFiles = new QPSIndexFiles();
		
		qpsIndexFiles.recDir = recDir;
	
		return qpsIndexFiles;
	}
	
	public static QPSIndexFiles fromQPSFile(File qpsFile)
	{
		// A bare file name has no parent, so getParent() returns null and new File(null) throws
		// NullPointerException.
		File recDir = new File(qpsFile.getParent());
		return QPSIndexFiles.fromRecDir(recDir);
	}
	
	public File[] recDirIndexFiles()
	{
		// listFiles returns null when recDir is missing or not a directory, and the callers below
		// treat that as not found.
		return recDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name) {
				return QPSIndexFiles.isValidFileNameExt(name);
			}
		});
	}
	
	public File data000IndexFile()
	{
		File[] idxFiles = recDirIndexFiles();
		
		if (idxFiles == null)
		{
			return null;
		}
		
		for (File idxFile : idxFiles)
		{
			String idxFilePath = idxFile.getAbsolutePath();
			
			// The match is on the whole absolute path, so the first hit in the listing order wins.
			if (idxFilePath.contains("data000.dat"))
			{
				return idxFile;
			}
		}
		
		return null;
	}
	
	public File data101IndexFile()
	{
		File[] idxFiles = recDirIndexFiles();
		
		if (idxFiles == null)
		{
			return null;
		}
		
		for (File idxFile : idxFiles)
		{
			String idxFilePath = idxFile.getAbsolutePath();
			
			if (idxFilePath.contains("data101.dat"))
			{
				return idxFile;
			}
		}
		
		return null;
	}
	
	public File data000DataDir()
	{
		return new File(recDir.getAbsolutePath() + File.separator + "data000");
	}
	
	public File data101DataDir()
	{
		return new File(recDir.getAbsolutePath() + File.separator + "data101");
	}
	
	public File[] data000DataFiles()
	{
		File data000Dir = data000DataDir();
		
		if (data000Dir.exists() == false)
		{
			return null;
		}
		
		// A null extension array means every file is listed, and true means subdirectories are
		// searched too.
		Collection<File> dirFiles = FileUtils.listFiles(data000Dir, null, true);
		
		return Iterables.toArray(dirFiles, File.class);
	}
	
	public File[] data101DataFiles()
	{
		File data101Dir = data101DataDir();
		
		if (data101Dir.exists() == false)
		{
			return null;
		}
		
		Collection<File> dirFiles = FileUtils.listFiles(data101Dir, null, true);
		
		return Iterables.toArray(dirFiles, File.class);
	}
	
	public boolean isData000IndexFile()
	{
		File indexFile = data000IndexFile();
		return (indexFile != null);
	}
	
	public boolean isData101IndexFile()
	{
		File indexFile = data101IndexFile();
		return (indexFile != null);
	}
	
	/**
	 * An existing but empty data000 directory gives a zero-length array, so this still returns
	 * true.
	 */
	public boolean isData000DataFiles()
	{
		File[] dataFiles = data000DataFiles();
		return (dataFiles != null);
	}
	
	public boolean isData101DataFiles()
	{
		File[] dataFiles = data101DataFiles();
		return (dataFiles != null);
	}
	
	public static boolean isValidFile(File file)
	{
		String fileNameAndExt = file.getName();
		return isValidFileNameExt(fileNameAndExt);
	}
	
	public static boolean isValidFileNameExt(String fileNameAndExt)
	{
		String ext = "dat";
		// Name starts with "data" and ends with three digits, then a
		// case-insensitive extension.
		String regex = "^(data).*[0-9]{3}\\.(?i)" + ext;
		
		// For example, "data000.DAT" matches, but "data12.dat" does not, because only two digits
		// come before the dot.
		return Pattern.matches(regex, fileNameAndExt);
	}
}
