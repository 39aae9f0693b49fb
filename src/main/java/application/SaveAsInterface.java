package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Saving the current recording (File > Save).
 */
public interface SaveAsInterface {

	/**
	 * @return the path of the saved recording, or null when nothing was saved
	 */
	String saveAllData();

	/**
	 * @return true while saving is not possible (it drives the disable state of the menu items)
	 */
	ReadOnlyBooleanProperty canSave();
}
