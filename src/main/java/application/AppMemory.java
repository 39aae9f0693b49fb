package application;

import appBase.AppVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import properties.AppProperties;

import utils.CommonFiles;

/**
 * 
 * manages the JVM memory setting in app.properties and reports memory usage
 */
public class AppMemory {

	private String appVersion = null;
	private boolean	isUserPrefDir;
	
	/**
	 * validate the built version with the configuration memory settings version
	 */
	public AppMemory() {
		appVersionCheck();
	}

	/**
	 * @return the minmum memory in MB for the app to run
	 */
	public int minMemory_MB() {
		return 256;
	}

	
	/**
	 * @return default for app
	 */
	public int defaultMemory_MB() {
		return 4096;
	}

	/**
	 * Sets isUserPrefDir as a side effect, so callers must call this before reading that flag.
	 * Returns the config-directory copy when it exists or can be created; otherwise returns the
	 * application directory file, which is only read.
	 */
	private File pathToAppPropertiesFile() {
		File dir;
		File file;
		String applicationConfigRootPath = AppProperties.getInstance().getApplicationConfigRootPath();
		dir = new File(applicationConfigRootPath);
		if (dir.exists()) {
			File appPropFile = new File(dir.getAbsolutePath() + File.separator + "app.properties");
			if (appPropFile.exists()) {
				file = appPropFile;
				isUserPrefDir = true;
			} else {
				//copy the application's app.properties into the config directory
				String currentDir = CommonFiles.getApplicationDirectoryPath();
				String srcFile = currentDir + File.separator + "app.properties";
				String dstFile = applicationConfigRootPath + File.separator + "app.properties";
				Path srcPath = Paths.get(srcFile, "");
				Path dstPath = Paths.get(dstFile, "");
				try {
					// Copies the application file the first time, so later writes go to the config
					// directory.
					Files.copy(srcPath, dstPath);
					file = new File(dstFile);
					isUserPrefDir = true;
				} catch (IOException exception) {
					// The copy failed, so this falls back to the application's own file and marks
					// it read-only for this class.
					file = new File(srcFile);
					isUserPrefDir = false;
				} 
			}
		} else {
			file = new File(CommonFiles.getApplicationDirectoryFile(),"app.properties");
			isUserPrefDir = false;
		}
		return file;
	}
	
	/**
	 * checks to see if they config file version matches the built version
	 * 
	 */
	private void appVersionCheck() {
		if (appVersion==null) {
			appVersion = getAppVersion();
		}
		
		//get app version
		String appBaseVersion = AppVersion.getAppVersion(); 
		
		// A missing config version counts as stale, so building this object may rewrite
		// the config file.
		if ((appBaseVersion != null) && ((appVersion == null) || (!appVersion.equals(appBaseVersion)))) {
			//version numbers are stale
			setAppVersion(appBaseVersion);
		}
	}
	
	/**
	 * Builds the flag the launcher expects, e.g. 4096 becomes "-Xmx4096m".
	 */
	public String vmOption(int memory_MB) {
		return "-Xmx" + memory_MB + "m";
	}
	
	/**
	 * @return the JVM memory setting in MB found in the property file. Return -1 if property and/or path is not available
	 */
	public int getAppMemory_MB() {
		int memory_MB = -1;
		try {
			File appPropertiesPath = pathToAppPropertiesFile();
			
			Properties appProps = new Properties();
			try (FileInputStream in = new FileInputStream(appPropertiesPath)) {
				appProps.load(in);
			}
			
			String memoryProp = appProps.getProperty("vmoption.memory");
			if (memoryProp == null) {
				return -1;
			}
			// Strips the flag text, e.g. "-Xmx4096m" becomes "4096" and parses to 4096. A missing,
			// unparseable or unreadable value gives -1.
			String valueStr = memoryProp.trim();
			//format should be -Xmx4096m
			valueStr = valueStr.replace("-Xmx", "");
			valueStr = valueStr.replace("m", "");
			
			try {
				memory_MB = Integer.parseInt(valueStr);
				return memory_MB;
			} catch (NumberFormatException exception) {
				return -1;
			}
		
		} catch (IOException exception) {
			return -1;
		}
	}

	/**
	 * set the JVM memory setting in MB that is stored in the property file. 
	 * 
	 * @param memory_MB	The space allocated in Megabytes
	 * @return true on success
	 */
	public boolean setAppMemory_MB(int memory_MB) {
		// Values below minMemory_MB() are rejected before the file is touched.
		if (memory_MB < minMemory_MB()) {
			return false;
		}
		//format should be -Xmx4096m
		String valueStr = "-Xmx" + memory_MB + "m";
		File appPropertiesPath = pathToAppPropertiesFile();
		
		try {
			Properties appProps = new Properties();
			try (FileInputStream in = new FileInputStream(appPropertiesPath)) {
				appProps.load(in);
			}
			appProps.setProperty("vmoption.memory", valueStr);
			// Only a file in the config directory is rewritten. For the application's own file the
			// value is set in memory and then discarded.
			if (isUserPrefDir) {
				try (FileOutputStream out = new FileOutputStream(appPropertiesPath)) {
					appProps.store(out,null);
				}
			}
		} catch (IOException exception) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return returns the app version number as a string, null if property fails
	 */
	public String getAppVersion() {
		try {
			File appPropertiesPath = pathToAppPropertiesFile();
			
			Properties appProps = new Properties();
			try (FileInputStream in = new FileInputStream(appPropertiesPath)) {
				appProps.load(in);
			}
			
			String appVersion = appProps.getProperty("appVersion");
			if (appVersion != null) {
				return appVersion;
			} else {
				return null;
			}
		} catch (IOException exception) {
			return null;
		}
	}
	
	public boolean setAppVersion(String appVersion) {
		File appPropertiesPath = pathToAppPropertiesFile();
		try {
			Properties appProps = new Properties();
			try (FileInputStream in = new FileInputStream(appPropertiesPath)) {
				appProps.load(in);
			}
			appProps.setProperty("appVersion", appVersion);
			if (isUserPrefDir) {
				try (FileOutputStream out = new FileOutputStream(appPropertiesPath)) {
					appProps.store(out,null);
				}
			}
			// The cached version changes even when nothing was written.
			this.appVersion = appVersion;
		} catch (IOException exception) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return	the megabytes of memory left for the current app
	 */
	public double freeMemory_MB() {
		double maxMemory_B = Runtime.getRuntime().maxMemory();

		double usedMemory_B = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

		double freeMemory_B = maxMemory_B - usedMemory_B;
		// Divides by 1,000,000, so these are decimal MB. A 4096 MiB heap reports about 4294 MB.
		return freeMemory_B / 1000000d;
	}

	/**
	 * @return	the maximum megabytes of memory available for the current app
	 */
	public double totalMemory_MB() {
		double tm = Runtime.getRuntime().maxMemory();

		return tm  / 1000000d;
	}
	
	/**
	 * @return	the megabytes of memory used for the current app
	 */
	public double usedMemory_MB() {
		double usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return usedMemory / 1000000d;
	}
	
	/**
	 * @return	the megabytes of memory left for the current app in a string format
	 */
	public String freeMemory_MB_string() {
		int fm = (int)freeMemory_MB();
		return fm + "MB";
	}

	/**
	 * @return	the maximum megabytes of memory available for the current app in a string format
	 */
	public String totalMemory_MB_string() {
		int tm = (int)totalMemory_MB();
		return tm + "MB";
	}
	
	/**
	 * @return	the megabytes of memory used for the current app in a string format
	 */
	public String usedMemory_MB_string() {
		int um = (int)usedMemory_MB();
		return um + "MB";
	}
	
	/**
	 * @return	true if used memory is >= the 90% of total memory
	 */
	public boolean isLowMemory()	{
		 double um = usedMemory_MB();
		 double tm = totalMemory_MB();
		 // Used memory is compared with the maximum heap, not the committed heap. With a 4096 MiB
		 // heap this is true from about 3865 MB.
		 if (um >= 0.9*tm) {
			 return true;
		 } else {
			 return false;
		 }
	}

}
