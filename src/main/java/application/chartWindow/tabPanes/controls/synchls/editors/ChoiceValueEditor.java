/*
 * Shows a labelled combo box with a help marker and holds the one value chosen for a function
 * argument. setCurrentValue passes an incoming value through valueMapper and selects the result
 * only if it is one of the list's items. isValid and getOutputValue accept the selection only
 * while valueMapper still recognises it.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import utils.javafx.LabelInCircle;

/**
 * An editor choosing one of a list of values. Values set from a file are mapped to the list's
 * spelling by valueMapper; a value it does not recognise selects the default.
 */
public class ChoiceValueEditor implements ValueEditor
{
	private final Supplier<List<String>> valuesSupplier;
	private final String defaultValue;
	private final Function<String, Optional<String>> valueMapper;
	private final ComboBox<String> comboBox = new ComboBox<>();
	private final HBox pane;

	public ChoiceValueEditor(String valueName, List<String> values, String defaultValue, Function<String, Optional<String>> valueMapper, String helpText)
	{
		this(valueName, () -> values, defaultValue, valueMapper, helpText);
	}

	public ChoiceValueEditor(String valueName, Supplier<List<String>> valuesSupplier, String defaultValue, Function<String, Optional<String>> valueMapper, String helpText)
	{
		this.valuesSupplier = valuesSupplier;
		this.defaultValue = defaultValue;
		this.valueMapper = valueMapper;
		comboBox.getItems().setAll(valuesSupplier.get());
		// The list is read again from the supplier each time the popup opens, so values that
		// change are current. The selection is saved before setAll replaces the items and is put
		// back afterwards.
		comboBox.setOnShowing(event -> {
			String selected = comboBox.getValue();
			comboBox.getItems().setAll(valuesSupplier.get());
			comboBox.setValue(selected);
		});
		Label nameLabel = new Label(valueName);
		nameLabel.setMinWidth(120);
		pane = new HBox(10, nameLabel, comboBox, new LabelInCircle(helpText).createNode());
		pane.setAlignment(Pos.CENTER_LEFT);
		setCurrentValue(defaultValue);
	}

	@Override
	public Node getNode()
	{
		return pane;
	}

	@Override
	public void setCurrentValue(String value)
	{
		// A mapped value counts only if it is an item. Otherwise the mapped default is tried. When
		// neither matches, the box is left empty and isValid is false.
		Optional<String> mapped = valueMapper.apply(value).filter(comboBox.getItems()::contains);
		if (mapped.isEmpty())
			mapped = valueMapper.apply(defaultValue).filter(comboBox.getItems()::contains);
		comboBox.setValue(mapped.orElse(null));
	}

	@Override
	public String getOutputValue()
	{
		return isValid() ? comboBox.getValue() : null;
	}

	@Override
	public boolean isValid()
	{
		// A selection the mapper no longer recognises is invalid, so getOutputValue returns null
		// for it.
		return comboBox.getValue() != null && valueMapper.apply(comboBox.getValue()).isPresent();
	}

	@Override
	public void doValidate()
	{
		comboBox.setStyle(isValid() ? "" : "-fx-border-color: red;");
	}
}
