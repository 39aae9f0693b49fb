package application.chartWindow.tabPanes.controls.synchls.editors;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * The editors of a channel function's fixed arguments, keyed by parameter name. A value an editor
 * does not hold itself (the expression behind an action button) is kept here.
 */
public class FixedValueListEditor
{
	private final Map<String, ValueEditor> editors = new LinkedHashMap<>();
	private final Map<String, String> storedValues = new HashMap<>();
	private final VBox pane = new VBox(5);

	public void addEditor(String key, ValueEditor valueEditor)
	{
		editors.put(key, valueEditor);
		pane.getChildren().add(valueEditor.getNode());
	}

	public Node getNode()
	{
		return pane;
	}

	/**
	 * The editor's value, or the stored one when the editor holds none.
	 */
	public String getCurrentValue(String key)
	{
		ValueEditor valueEditor = editors.get(key);
		String value = valueEditor == null ? null : valueEditor.getOutputValue();
		return (value == null || value.isEmpty()) ? storedValues.get(key) : value;
	}

	public void setCurrentValue(String key, String value)
	{
		storedValues.put(key, value);
		ValueEditor valueEditor = editors.get(key);
		if (valueEditor != null)
			valueEditor.setCurrentValue(value);
	}

	/**
	 * True when every editor's input is valid and every value is present.
	 */
	public boolean isValid()
	{
		boolean valid = true;
		for (Map.Entry<String, ValueEditor> entry : editors.entrySet())
		{
			entry.getValue().doValidate();
			String value = getCurrentValue(entry.getKey());
			if (!entry.getValue().isValid() || value == null || value.isEmpty())
				valid = false;
		}
		return valid;
	}
}
