package application.chartWindow.tabPanes.controls.autoanno;

import com.quarch.channels.ChannelManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Wraps a TableView of trigger auto-annotations. Rows are rebuilt from the groupChannelAnnotations
 * map on each update, and a row's id ties it to its AutoAnnotation for edit and delete.
 */
public class TriggerAutoAnnoTable
{
	// PROTECTED FIELDS:
	protected TriggerAutoAnnoControl triggerAutoAnnoControl;
	protected TableView<AutoAnnotationTableRowEntry> table;
	
	// PRIVATE FIELDS:
	
	// Channel manager:
	private final ChannelManager channelManager;
	
	// Table Columns:
	private TableColumn<AutoAnnotationTableRowEntry, String> groupColumn;
	private TableColumn<AutoAnnotationTableRowEntry, String> channelColumn;
	private TableColumn<AutoAnnotationTableRowEntry, String> conditionColumn;

	// Cell renderer for text fields and spinner boxes:
	private final AutoAnnoPopupTextFieldTableCell<AutoAnnotationTableRowEntry, String> popupTextFieldTableCell;

	// Static row counter:
	protected static int rowCounter = 0;

	/**
	 * Objects of this class represent a table of the trigger auto-annotations, showing the group, channel and
	 * condition of each.
	 * 
	 * @param triggerAutoAnnoControl A reference to the TriggerAutoAnnoControl
	 * @param channelManager The channel manager passed on to the add/edit dialog
	 */
	public TriggerAutoAnnoTable(TriggerAutoAnnoControl triggerAutoAnnoControl, ChannelManager channelManager)
	{
		this.triggerAutoAnnoControl = triggerAutoAnnoControl;
		this.channelManager = channelManager;
		// Intercept table cell clicks and display popups if appropriate: 
		popupTextFieldTableCell = new AutoAnnoPopupTextFieldTableCell<>(this);

		// The popup cell must exist before buildTable, because createCellFactories uses it.
		// buildUI must run before buildTable, because buildColumns resizes the table that buildUI
		// creates.
		buildUI();
		buildTable();
		initialiseTable();
	}

	private void buildUI()
	{
		table = new TableView<>();
		int tableWidth = 220;
		table.setMinWidth(tableWidth);
		table.setPrefWidth(tableWidth);
		
		int tableHeight = 250;
		table.setMinHeight(tableHeight);
		table.setPrefHeight(tableHeight);
		
		table.setEditable(true);
	}

	/**
	 * Build the table contents, and set-up their cell factories.
	 */
	private void buildTable()
	{
		buildColumns();
		createCellFactories();
	}

	/**
	 * Build the table columns and initialise their properties.
	 */
	private void buildColumns()
	{
		// This set of column widths adds up to the width of the table:
		final int[] columnWidths =
		{55, 55, 110};
		// Calculate the total of the column widths:
		int totalColumnWidths = 0;
		// 55 + 55 + 110 = 220, which is the table width set in buildUI.
		for (int i : columnWidths)
			totalColumnWidths += i;
		
		groupColumn = new TableColumn<>("Group");
		channelColumn = new TableColumn<>("Channel");
		conditionColumn = new TableColumn<>("Condition");
		
		groupColumn.setMaxWidth(columnWidths[0]);
		groupColumn.setPrefWidth(columnWidths[0]);
		channelColumn.setMaxWidth(columnWidths[1]);
		channelColumn.setPrefWidth(columnWidths[1]);
		conditionColumn.setMaxWidth(columnWidths[2]);
		conditionColumn.setPrefWidth(columnWidths[2]);
		
		// Allow 2 extra pixels of table width beyond the columns:
		int totWidth = totalColumnWidths + 2;
		// This replaces the preferred width of 220 set in buildUI with 222. The minimum width
		// stays at 220.
		table.setMaxWidth(totWidth);
		table.setPrefWidth(totWidth);
		
		// Add the columns to the table:
		table.getColumns().addAll(Arrays.asList(groupColumn, channelColumn, conditionColumn));
	}

	/**
	 * Assign cell factories for each table column.
	 */
	private void createCellFactories()
	{
		// PropertyValueFactory finds the "group" property on the row entry by reflection. If the
		// getter is renamed, the cell shows empty instead of failing to compile.
		groupColumn.setCellValueFactory(new PropertyValueFactory<AutoAnnotationTableRowEntry, String>("group"));
		// Cells cannot be edited in place even though the table is editable. All three columns
		// share the same popup cell factory.
		groupColumn.setEditable(false);
		groupColumn.setStyle("-fx-alignment: CENTER-LEFT;");
		groupColumn.setCellFactory(popupTextFieldTableCell.forTableColumn2());

		channelColumn.setCellValueFactory(new PropertyValueFactory<AutoAnnotationTableRowEntry, String>("channel"));
		channelColumn.setEditable(false);
		channelColumn.setStyle("-fx-alignment: CENTER-LEFT;");
		channelColumn.setCellFactory(popupTextFieldTableCell.forTableColumn2());

		conditionColumn.setCellValueFactory(new PropertyValueFactory<AutoAnnotationTableRowEntry, String>("condition"));
		conditionColumn.setEditable(false);
		conditionColumn.setStyle("-fx-alignment: CENTER-LEFT;");
		conditionColumn.setCellFactory(
				popupTextFieldTableCell.forTableColumn2());
	}

	private void initialiseTable()
	{
	} 
	
	/**
	 * Define the handlers for each control button.
	 */
	public void createButtonHandlers()
	{
		triggerAutoAnnoControl.addButton.setOnAction(event -> addButton());
		triggerAutoAnnoControl.editButton.setOnAction(event -> editButton());
		triggerAutoAnnoControl.deleteButton.setOnAction(event -> deleteButton());
		triggerAutoAnnoControl.clearButton.setOnAction(event -> clearButton());
	}

	/**
	 * Update the table using the contents of the groupChannelAnnotations map, depending on the specific combo-box
	 * selections.
	 * 
	 * @param group Selected group - may be "All"
	 * @param channel Selected channel - may be "All"
	 */
	public void update(String group, String channel)
	{
		// Update the entire table:
		if (group.equals("All") && channel.equals("All"))
			update_all_all();
		// Update the table with the entries from a single selected group and its channels:
		else if (channel.equals("All"))
			update_group_all(group);
		// Update the table with the elements from a single selected group, and channel:
		else
			update_group_channel(group, channel);
	}

	/**
	 * Row order follows the map's iteration order.
	 */
	private void update_all_all()
	{
		ObservableList<AutoAnnotationTableRowEntry> tableItems = table.getItems();
		tableItems.clear();
		
		// Knock through all the groups and channels of the map, and add them to the table:
		for (Map.Entry<String, GroupChannelAnnotations> entry : triggerAutoAnnoControl.groupChannelAnnotations
				.entrySet())
		{
			GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
			List<AutoAnnotation> autoAnnotations = groupChannelAnnotations.autoAnnotations;
			for (AutoAnnotation autoAnnotation : autoAnnotations)
			{
				// Build a table row from the auto-annotation parameters:
				AutoAnnotationTableRowEntry rowEntry = autoAnnotation.toTableRow(groupChannelAnnotations.group, 
						groupChannelAnnotations.channel);
				tableItems.add(rowEntry);
			}
		}
	}
	
	private void update_group_all(String group)
	{
		ObservableList<AutoAnnotationTableRowEntry> tableItems = table.getItems();
		tableItems.clear();
		
		// Knock through all the groups and channels of the map, and (if in the selected group) add them to the table:
		for (Map.Entry<String, GroupChannelAnnotations> entry : triggerAutoAnnoControl.groupChannelAnnotations
				.entrySet())
		{
			GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
			// Group matching here ignores case, unlike the "All" test in update.
			if (groupChannelAnnotations.group.equalsIgnoreCase(group))
			{
				List<AutoAnnotation> autoAnnotations = groupChannelAnnotations.autoAnnotations;
				for (AutoAnnotation autoAnnotation : autoAnnotations)
				{
					// Build a table row from the auto-annotation parameters:
					AutoAnnotationTableRowEntry rowEntry = autoAnnotation.toTableRow(groupChannelAnnotations.group, 
							groupChannelAnnotations.channel);
					tableItems.add(rowEntry);
				}
			}
		}
	}
	
	private void update_group_channel(String group, String channel)
	{
		// Clear the table:
		ObservableList<AutoAnnotationTableRowEntry> tableItems = table.getItems();
		tableItems.clear();

		// Get the specified GroupChannelAnnotations object:
		GroupChannelAnnotations groupChannelAnnotations = triggerAutoAnnoControl.getGroupChannelAnnotations(group,
				channel);
		// If no entry exists for this group and channel, the table is left empty.
		if (groupChannelAnnotations == null)
			return;
		
		// Add each of the AutoAnnotations in the object to the table:
		List<AutoAnnotation> autoAnnotations = groupChannelAnnotations.autoAnnotations;
		for (AutoAnnotation autoAnnotation : autoAnnotations)
		{
			// Build a table row from the auto-annotation parameters:
			AutoAnnotationTableRowEntry rowEntry = autoAnnotation.toTableRow(group, channel);
			tableItems.add(rowEntry);
		}
	}
	
	/**
	 * Add a new row to the table:
	 * 
	 * @param row The AutoAnnotationTableRowEntry object to add
	 */
	public void addRow(AutoAnnotationTableRowEntry row)
	{
		table.getItems().add(row);
	}

	/**
	 * This searches only the rows currently shown, so rows filtered out by update are not found.
	 * Returns null if no row has the id.
	 */
	public AutoAnnotationTableRowEntry getRow(int id)
	{
		for (AutoAnnotationTableRowEntry row : table.getItems())
		{
			if (row.getId() == id)
				return row;
		}
		return null;
	}

	/**
	 * Refresh the table contents display:
	 */
	public void refreshTable()
	{
		table.refresh();
	}
	
	/**
	 * Add button control handler.
	 */
	private void addButton()
	{
		// The id -1 marks a new annotation with no existing row.
		int id = -1;
		
		// Create and show the AddEdit Dialog:
		TriggerAutoAnnotationDialog dialog = new TriggerAutoAnnotationDialog(this,
				TriggerAutoAnnotationDialog.AddEditMode.ADD, id, channelManager);
		
		dialog.show();
	}
	
	/**
	 * Edit button control handler.
	 */
	private void editButton()
	{
		int id;

		// With no row selected, nothing happens.
		AutoAnnotationTableRowEntry selectedRow = table.getSelectionModel().getSelectedItem();
		if (selectedRow == null)
			return;

		// Get the id of the selected row:
		id = selectedRow.getId();

		// Create and show the AddEdit Dialog:
		TriggerAutoAnnotationDialog dialog = new TriggerAutoAnnotationDialog(this,
				TriggerAutoAnnotationDialog.AddEditMode.EDIT, id, channelManager);
		
		dialog.show();
	}

	/**
	 * Delete button control handler.
	 */
	private void deleteButton()
	{
		String group = null;
		String channel = null;
		
		// Get the selected table item:
		AutoAnnotationTableRowEntry selectedRow = table.getSelectionModel().getSelectedItem();
		if (selectedRow == null)
			return;
		
		// Delete the selected table item:
		int id = selectedRow.getId();
		// Only the first row with this id is removed, so ids are expected to be unique among the
		// rows.
		for (int i = 0; i < table.getItems().size(); i++) 
		{
			AutoAnnotationTableRowEntry tableRow = table.getItems().get(i);
		    if (tableRow.getId() == id)
		    {
		    	// Get the group and channel from the table row before removing it:
		    	group = tableRow.getGroup();
		    	channel = tableRow.getChannel();
		    	// Remove the table row display:
		    	table.getItems().remove(i);
		        break;
		    }
		}
		
		// Get the GroupChannelAnnotations object from the Map using the group-channel string:
		GroupChannelAnnotations groupChannelAnnotations = triggerAutoAnnoControl.getGroupChannelAnnotations(group, channel);
		
		// Remove the corresponding AutoAnnotation from the "trigger auto annotations" map:
		groupChannelAnnotations.removeAutoAnnotation(id);	
	}

	/**
	 * Clear button control handler.
	 */
	private void clearButton()
	{
		// The view and the map are both cleared so the table and the stored annotations stay in
		// step.
		table.getItems().clear(); // remove row display
		triggerAutoAnnoControl.clearGroupChannelAnnotations(); // clear map
	}
}
