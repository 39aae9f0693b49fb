/*
 * Shows a pop-over that cannot be detached, with one check box per column of the given log table,
 * each labelled with the column's header text. The column list is read once, in the constructor,
 * so columns added later get no box.
 */
package application.logging;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

/**
 * A pop-over of check boxes that show or hide the columns of a log table.
 */
public class ColumnSelectionPopOver {

	private final PopOver popOver = new PopOver();

	public ColumnSelectionPopOver(LogEntriesTable logEntriesTable) {
		VBox checkBoxes = new VBox(6);
		checkBoxes.setPadding(new Insets(10));
		for (TableColumn<?, ?> column : logEntriesTable.getColumns()) {
			CheckBox checkBox = new CheckBox(column.getText());
			// The bidirectional binding starts the box at the column's current visibility and
			// keeps the two in step, whichever side changes.
			checkBox.selectedProperty().bindBidirectional(column.visibleProperty());
			checkBoxes.getChildren().add(checkBox);
		}
		popOver.setContentNode(checkBoxes);
		popOver.setTitle("Columns");
		popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
		popOver.setDetachable(false);
	}

	public void show(Node owner) {
		popOver.show(owner);
	}
}
