package application.chartWindow.tabPanes.controls.autoanno;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

/**
 * Cell factory for the auto-annotation table: cells show their text, a popup with the whole rule
 * when hovered (the columns are too narrow for it), and a double click edits the rule.
 */
public class AutoAnnoPopupTextFieldTableCell<S, T>
{
	private final TriggerAutoAnnoTable triggerAutoAnnoTable;

	public AutoAnnoPopupTextFieldTableCell(TriggerAutoAnnoTable triggerAutoAnnoTable)
	{
		this.triggerAutoAnnoTable = triggerAutoAnnoTable;
	}

	public Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn2()
	{
		return column -> new TableCell<>()
		{
			{
				setOnMouseClicked(event -> {
					if (event.getClickCount() == 2 && !isEmpty())
						triggerAutoAnnoTable.triggerAutoAnnoControl.editButton.fire();
				});
			}

			@Override
			protected void updateItem(T item, boolean empty)
			{
				super.updateItem(item, empty);
				if (empty || item == null)
				{
					setText(null);
					setTooltip(null);
					return;
				}
				setText(item.toString());
				Object rowItem = getTableRow() == null ? null : getTableRow().getItem();
				setTooltip(rowItem instanceof AutoAnnotationTableRowEntry entry ? new Tooltip(entry.describe()) : null);
			}
		};
	}
}
