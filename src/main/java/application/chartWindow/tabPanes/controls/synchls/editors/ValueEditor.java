package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.Node;

/**
 * An editor for one channel function argument in the synthetic channel dialog.
 */
public interface ValueEditor
{
	Node getNode();

	void setCurrentValue(String value);

	/**
	 * The value to store, or null when the input is not valid.
	 */
	String getOutputValue();

	boolean isValid();

	void doValidate();
}
