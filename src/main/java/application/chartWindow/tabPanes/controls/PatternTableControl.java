/*
 * Builds an editable three-column TableView of PatternEntry rows: a read-only index, plus time and
 * value edited as text. Callers fill and read the rows through getTable.
 */
package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Editable table of one channel's pattern points.
 */
public class PatternTableControl {

    private final TableView<PatternEntry> table = new TableView<>();

    public PatternTableControl() {
        table.setEditable(true);
        table.setPrefHeight(160);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<PatternEntry, Number> indexColumn = new TableColumn<>("#");
        indexColumn.setCellValueFactory(cell -> cell.getValue().indexProperty());
        // The index is shown only; edits go to the time and value columns.
        indexColumn.setEditable(false);

        TableColumn<PatternEntry, String> timeColumn = new TableColumn<>("Time");
        timeColumn.setCellValueFactory(cell -> cell.getValue().timeProperty());
        // No commit handler is set, so JavaFX's default handler writes the edited text into the
        // entry's property when that property is writable.
        timeColumn.setCellFactory(TextFieldTableCell.forTableColumn());

        TableColumn<PatternEntry, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(cell -> cell.getValue().valueProperty());
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());

        table.getColumns().add(indexColumn);
        table.getColumns().add(timeColumn);
        table.getColumns().add(valueColumn);
    }

    public TableView<PatternEntry> getTable() {
        return table;
    }
}
