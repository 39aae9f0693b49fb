package application.chartWindow.tabPanes.controls.synchls;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * The table of synthetic channels: name, group, function and arguments. Rows whose arguments are
 * no longer valid are shown in red.
 */
public class ChannelFunctionsTable
{
	private final TableView<ChannelFunctionsTableRowEntry> table = new TableView<>();
	public final FilterInputValidator filterInputValidator = new FilterInputValidator();

	public ChannelFunctionsTable()
	{
		TableColumn<ChannelFunctionsTableRowEntry, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("channelName"));
		TableColumn<ChannelFunctionsTableRowEntry, String> groupColumn = new TableColumn<>("Group");
		groupColumn.setCellValueFactory(new PropertyValueFactory<>("groupName"));
		TableColumn<ChannelFunctionsTableRowEntry, String> functionColumn = new TableColumn<>("Function");
		functionColumn.setCellValueFactory(new PropertyValueFactory<>("functionName"));
		TableColumn<ChannelFunctionsTableRowEntry, String> argumentsColumn = new TableColumn<>("Arguments");
		argumentsColumn.setCellValueFactory(new PropertyValueFactory<>("argumentsText"));
		argumentsColumn.setCellFactory(column -> new TableCell<>()
		{
			@Override
			protected void updateItem(String item, boolean empty)
			{
				super.updateItem(item, empty);
				setText(empty ? null : item);
				setTooltip(empty || item == null ? null : new Tooltip(item));
			}
		});
		table.getColumns().addAll(nameColumn, groupColumn, functionColumn, argumentsColumn);
		table.setRowFactory(view -> new TableRow<>()
		{
			@Override
			protected void updateItem(ChannelFunctionsTableRowEntry item, boolean empty)
			{
				super.updateItem(item, empty);
				setStyle(!empty && item != null && !item.isValid() ? "-fx-background-color: #ffb0b0;" : "");
			}
		});
		table.setPrefHeight(150);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
	}

	public TableView<ChannelFunctionsTableRowEntry> getTable()
	{
		return table;
	}

	/**
	 * A new entry with a name not used in the table yet ("Synth 1", "Synth 2", ...); it is not
	 * added to the table.
	 */
	public ChannelFunctionsTableRowEntry generateNextEntry()
	{
		ChannelFunctionsTableRowEntry entry = new ChannelFunctionsTableRowEntry();
		int number = table.getItems().size() + 1;
		while (isNameUsed("Synth " + number))
			number++;
		entry.setChannelName("Synth " + number);
		return entry;
	}

	private boolean isNameUsed(String name)
	{
		return table.getItems().stream().anyMatch(row -> name.equalsIgnoreCase(row.getChannelName()));
	}

	public boolean isAlreadyTableDisplayNameGroup(ChannelFunctionsTableRowEntry entry)
	{
		return isAlreadyTableDisplayNameGroup(entry.getChannelName(), entry.getGroupName(), entry);
	}

	/**
	 * True when another row (not exclude) has the same name and group, ignoring case.
	 */
	public boolean isAlreadyTableDisplayNameGroup(String name, String group, ChannelFunctionsTableRowEntry exclude)
	{
		for (ChannelFunctionsTableRowEntry row : table.getItems())
		{
			if (row != exclude && row.getChannelName().equalsIgnoreCase(name) && String.valueOf(row.getGroupName()).equalsIgnoreCase(group))
				return true;
		}
		return false;
	}

	public void addRow(ChannelFunctionsTableRowEntry entry)
	{
		table.getItems().add(entry);
	}

	/**
	 * Checks the filter argument of a firFilter entry against the filters the instrument server
	 * lists, marking the entry valid or not. Entries of other functions are valid.
	 */
	public class FilterInputValidator
	{
		public boolean isValid(ChannelFunctionsTableRowEntry entry)
		{
			boolean valid = true;
			if ("firFilter".equals(entry.getFunctionName()))
			{
				valid = entry.getFunctionArguments().size() > 1
						&& ChannelFunction.getFilterHeaderValue(entry.getFunctionArguments().getLast()).isPresent();
			}
			entry.setValid(valid);
			table.refresh();
			return valid;
		}
	}
}
