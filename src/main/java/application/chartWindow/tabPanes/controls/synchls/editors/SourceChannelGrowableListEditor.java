package application.chartWindow.tabPanes.controls.synchls.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The source channels of a channel function, each chosen from the recording's channels as
 * "chan(Group,Name)". The list holds between minimum and maximum rows; rows are added and removed
 * with + and - when the two differ.
 */
public class SourceChannelGrowableListEditor
{
	private final List<String> availableChannels;
	private final int minimum;
	private final int maximum;
	private final List<ComboBox<String>> rows = new ArrayList<>();
	private final VBox rowsBox = new VBox(5);
	private final VBox pane = new VBox(5);
	private final Button addButton = new Button("+");
	private final Button removeButton = new Button("-");

	public SourceChannelGrowableListEditor(List<String> availableChannels, int minimum, int maximum)
	{
		this.availableChannels = availableChannels;
		this.minimum = minimum;
		this.maximum = maximum;
		pane.getChildren().add(rowsBox);
		if (maximum > minimum)
		{
			addButton.setOnAction(event -> addRow(null));
			removeButton.setOnAction(event -> removeRow());
			pane.getChildren().add(new HBox(5, addButton, removeButton));
		}
		for (int i = 0; i < minimum; i++)
			addRow(null);
	}

	private void addRow(String value)
	{
		if (rows.size() >= maximum)
			return;
		ComboBox<String> comboBox = new ComboBox<>();
		comboBox.getItems().setAll(availableChannels);
		comboBox.setValue(value);
		rows.add(comboBox);
		Label label = new Label(maximum > 1 ? "Channel " + (rows.size() - 1) : "Channel");
		label.setMinWidth(120);
		rowsBox.getChildren().add(new HBox(10, label, comboBox));
		updateButtons();
	}

	private void removeRow()
	{
		if (rows.size() <= minimum)
			return;
		rows.removeLast();
		rowsBox.getChildren().removeLast();
		updateButtons();
	}

	private void updateButtons()
	{
		addButton.setDisable(rows.size() >= maximum);
		removeButton.setDisable(rows.size() <= minimum);
	}

	public Node getNode()
	{
		return pane;
	}

	/**
	 * Sets the rows to the given channels, adding rows as needed.
	 */
	public void setValues(List<String> values)
	{
		while (rows.size() > minimum)
			removeRow();
		for (int i = 0; i < values.size(); i++)
		{
			if (i < rows.size())
				rows.get(i).setValue(values.get(i));
			else
				addRow(values.get(i));
		}
	}

	/**
	 * The chosen channels in row order; rows with no choice are left out.
	 */
	public List<String> getOutputValues()
	{
		return rows.stream().map(ComboBox::getValue).filter(Objects::nonNull).toList();
	}

	public boolean isValid()
	{
		return getOutputValues().size() == rows.size() && rows.size() >= minimum;
	}
}
