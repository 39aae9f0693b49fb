package application;

import archive.Archive;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;

import properties.AppProperties;

/**
 * Only the recordings list is marshalled; the menu, stage and limit are transient.
 */
public class RecentRecordings {

	@XmlTransient
	private final Menu mnuRecentRecordings;
	@XmlTransient
	private final boolean mainApplication;
	@XmlTransient
	private final Stage stage;
	
	@XmlElement(name = "recordings")
	private final List<String> recentRecordings;
	@XmlTransient
	private int numRecentRecordings;
	
	/**
	 * Used for unmarshalling. This instance has no menu, so updateMenu must not be called on it.
	 */
	public RecentRecordings()
	{
		mnuRecentRecordings = null;
		mainApplication = true;
		this.stage = null;
		
		recentRecordings = new ArrayList<String>();
		// The limit is not persisted, so each instance starts at 10.
		numRecentRecordings = 10;
	}
	
	/**
	 * Class record the recent recordings the application has been reading and display this
	 * in a menu.
	 * 
	 * @param mnuRecentRecordings field updated to show the recent imports.
	 * @param mainApplication true if running as the main application opening a local file
	 *                        as there is already an application and no other windows opening.
	 * @param stage the stage closed after a selection when not the main application.
	 */
	public RecentRecordings(Menu mnuRecentRecordings, boolean mainApplication, Stage stage)
	{
		this.mnuRecentRecordings = mnuRecentRecordings;
		this.mainApplication = mainApplication;
		this.stage = stage;
		
		recentRecordings = new ArrayList<String>();
		numRecentRecordings = 10;
		
		initialise();
	}
	
	private void initialise()
	{	
		loadFromPropertiesFile();
		
		initialiseMenu();
	}
	
	private void loadFromPropertiesFile()
	{
		recentRecordings.clear();
		
		RecentRecordings archivedRecentRecordings = AppProperties.getInstance().getRecentRecordings();
		// Copies the stored paths so this list is not shared with the archived instance.
		recentRecordings.addAll(archivedRecentRecordings.getRecentRecordings());
	}
	
	private void saveToPropertiesFile()
	{
		AppProperties.getInstance().setRecentRecordings(this);
	}
	
	private void initialiseMenu()
	{
		updateMenu();
	}
	
	public List<String> getRecentRecordings() { return recentRecordings; }
	
	@XmlTransient
	public int getNumRecentRecordings() { return numRecentRecordings; }
	public void setNumRecentRecordings(int numRecentRecordings) { this.numRecentRecordings = numRecentRecordings; }
	
	/**
	 * Check and remove a recording file if it is no longer existing
	 * or valid.
	 */
	public void checkAndUpdate()
	{
		List<String> validRecordings = new ArrayList<String>();
		
		for (String recentRecording : recentRecordings)
		{
			File file = new File(recentRecording);
			
			// isFile is false for directories and missing paths, so both are dropped. The order of
			// the kept entries is unchanged.
			if (file.isFile() && file.exists())
			{
				validRecordings.add(recentRecording);
			}
		}
		
		recentRecordings.clear();
		recentRecordings.addAll(validRecordings);
	}
	
	/**
	 * <p>Add a recording path to the list of recentRecordings recordings with the procedure 
	 * <ul>
	 * <li>check the recording path has the QPS extension
	 * <li>remove recordings that no longer exist from the list
	 * <li>check the name is not already in the list of recentRecordings recordings - if so 
	 * return immediately with true
	 * <li>add the recording to the list as a first item
	 * <li>if the list is too long, remove the last (oldest recording) item
	 * <li>return true
	 * </ul>
	 * 
	 * @param recording the recording path.
	 * @return false if the recording is not a QPS file.
	 */
	public boolean add(String recording)
	{
		// Only the extension is checked; the new path itself may not exist.
		if (QPSFile.isQPSFile(recording) == false)
		{
			return false;
		}
		
		// Ensure recent recordings contains only existing
		// recordings.
		checkAndUpdate();
		
		// An existing entry is not moved to the front, and any pruning done by checkAndUpdate is
		// not saved in this case.
		if (recentRecordings.contains(recording))
		{
			return true;
		}
		
		// Newest entries go first. The menu is not rebuilt here, so updateMenu must be called for
		// the change to show.
		recentRecordings.addFirst(recording);
		int numRecordings = recentRecordings.size();
		
		if (numRecordings > numRecentRecordings)
		{
			// Removes the last, oldest entry once the list is over the limit.
			recentRecordings.remove(numRecordings - 1);
		}
		
		// Save the updated recent recordings to the properties file.
		saveToPropertiesFile();
		
		return true;
	}
	
	public void clearHistory()
	{
		recentRecordings.clear();
		
		// Save the updated recent recordings to the properties file.
		saveToPropertiesFile();
	}
	
	/**
	 * Update the recent recordings menu with the current recent recordings, providing the
	 * recording to open on the menu action.
	 */
	public void updateMenu()
	{
		// Items are rebuilt from scratch on each call, and mnuRecentRecordings must not be null.
		mnuRecentRecordings.getItems().clear();
		
		for (String recentRec : recentRecordings)
		{
			String menuItemText = recentRecordingMenuItemText(recentRec);
			MenuItem menuItem = new MenuItem(menuItemText);
			menuItem.setOnAction(event -> {
				// A null result means nothing was opened, so the stage stays open.
				String selectedRecording = Archive.selectArchive(recentRec, mainApplication);
				if (selectedRecording == null)
				{
					return;
				}
				
				if (mainApplication == false)
				{
					stage.close();
				}	
			}); 
			
			mnuRecentRecordings.getItems().add(menuItem);
		}
		
		boolean isRecentRecordings = (recentRecordings.isEmpty() == false);
		
		// The separator is added even when the list is empty; the menu is then disabled.
		mnuRecentRecordings.getItems().add(new SeparatorMenuItem());
		
		if (isRecentRecordings)
		{
			MenuItem clearHistoryMenuItem = new MenuItem("Clear History");
			
			clearHistoryMenuItem.setOnAction(event -> {
				clearHistory();
				// Clears the items directly instead of calling updateMenu, so no separator
				// remains.
				mnuRecentRecordings.getItems().clear();
				mnuRecentRecordings.setDisable(true);
			});
			
			mnuRecentRecordings.getItems().add(clearHistoryMenuItem);
		}
		
		mnuRecentRecordings.setDisable(!isRecentRecordings);
	}
	
	/**
	 * Create the menu item text for a recent recording. The menu item is of the form
	 * recording-name [C:\dir\dir\next-dir\...]
	 * where the path is shortened after the first few directory levels.
	 * 
	 * @param recentRecording the recording path.
	 * @return the menu item text, or null if the path is null or empty.
	 */
	public String recentRecordingMenuItemText(String recentRecording)
	{
		if ((recentRecording == null) || recentRecording.isEmpty())
		{
			return null;
		}
		
		File file = new File(recentRecording);
		char separator = File.separatorChar;
		
		// Determine the number of separators.
		int numSeparators = 0;
		
		// Scanning stops at the last separator, so the file name itself never appears inside the
		// brackets.
		for (int i = 0; i < recentRecording.length(); i++)
		{
			if (recentRecording.charAt(i) == separator)
			{
				numSeparators++;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		String recordingName = file.getName();
		sb.append(recordingName).append(" [");
		
		String filePath = recentRecording;
		
		// Step through the file path adding characters to the
		// buffer. Once a set number of separators are exceeded
		// add only the next path part, giving
		// 
		// path\part1\part2\...
		int strLength = filePath.length();
		int separatorCount = 0;
		boolean finished = false;
		
		// Example with backslash separators: "C:\a\b\c\d\rec.qps" gives "rec.qps [C:\a\b\c\...]",
		// and "C:\a\rec.qps" gives "rec.qps [C:\a\...]".
		for (int i = 0; i < strLength; i++)
		{
			char ch = filePath.charAt(i);
			
			if (ch == separator)
			{
				separatorCount++;
				if (separatorCount == numSeparators)
				{
					break;
				}
			}

			// Every character up to the third separator is kept.
			if (separatorCount <= 2)
			{
				sb.append(ch);
			}
			else
			{
				// At the third separator, one more path part is copied and the scan ends.
				sb.append(separator);
				if ((i + 1) != strLength)
				{
					for (int j = i + 1; j < filePath.length(); j++)
					{
						ch = filePath.charAt(j);
						if (ch == separator)
						{
							finished = true;
							break;
						}
						else
						{
							sb.append(ch);
						}
					}
				}
			}
			
			if (finished)
			{
				break;
			}
		}
		
		// A path with no separators is copied whole, giving "rec.qps [rec.qps\...]".
		sb.append(separator).append("...]");

		return sb.toString();
	}

}
