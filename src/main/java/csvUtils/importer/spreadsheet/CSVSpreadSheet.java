/*
 * Lays out a preview of CSV content as a JavaFX GridPane of Labels. Grid row 0 holds the column
 * headers and each data row follows in its own grid row; with showRowNumbers, grid column 0 holds
 * a 1-based row number and the data shifts one column right. setHeaderAndDataRows replaces the
 * whole grid, while clearSpreadSheetCells rebuilds the blank initialRows by initialColumns grid
 * that the constructor starts with. headerColumns decides how many cells each row gets and is what
 * columnIndex and columnCellNodes search to find a column's labels.
 */
package csvUtils.importer.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * A read-only grid previewing the top of a CSV file: a header row of labels, then one row of labels
 * per data row. Starts with an empty grid of the given size.
 */
public class CSVSpreadSheet {
    private final GridPane gridPane = new GridPane();
    private final int initialRows;
    private final int initialColumns;
    private final double cellWidth;
    private final boolean showRowNumbers;
    /**
     * Replaced, never edited, by setHeaderAndDataRows and clearSpreadSheetCells; every data row
     * has exactly this many cells.
     */
    private List<String> headerColumns = new ArrayList<>();
    private final List<Label> headerCells = new ArrayList<>();
    /**
     * One list of labels per data row, in grid order, so a column's cells can be found again by
     * header.
     */
    private final List<List<Label>> dataCells = new ArrayList<>();

    public CSVSpreadSheet(int initialRows, int initialColumns, double width, double height, boolean showRowNumbers) {
        this.initialRows = initialRows;
        this.initialColumns = initialColumns;
        // Worked out once from the first column count and used for every later cell: 600 wide with
        // 6 columns gives 100 per cell, even after a header with more columns.
        this.cellWidth = width / Math.max(1, initialColumns);
        this.showRowNumbers = showRowNumbers;
        gridPane.setPrefSize(width, height);
        gridPane.setHgap(2);
        gridPane.setVgap(2);
        // Called after cellWidth is set, since cell() reads it for every blank label.
        clearSpreadSheetCells();
    }

    public GridPane getGridPane() {
        return gridPane;
    }

    public void setPrefWidth(double width) {
        gridPane.setPrefWidth(width);
    }

    public void setPrefHeight(double height) {
        gridPane.setPrefHeight(height);
    }

    public void setShowGridLines(boolean show) {
        gridPane.setGridLinesVisible(show);
    }

    public void setHeaderAndDataRows(CSVSpreadSheetHeader header, List<CSVSpreadSheetDataRow> dataRows) {
        // Clearing the children also removes the blank starting rows and any row number labels, so
        // the grid holds only the new content.
        gridPane.getChildren().clear();
        headerCells.clear();
        dataCells.clear();
        headerColumns = new ArrayList<>(header.getColumns());

        // Leaves grid column 0 free for the row numbers that addRow puts there.
        int firstCol = showRowNumbers ? 1 : 0;
        for (int col = 0; col < headerColumns.size(); col++) {
            Label cell = cell(headerColumns.get(col));
            headerCells.add(cell);
            gridPane.add(cell, firstCol + col, 0);
        }
        for (CSVSpreadSheetDataRow dataRow : dataRows) {
            addRow(dataRow.getValues());
        }
    }

    /**
     * Adds a row of empty cells below the data.
     */
    public void addAdditionalDataRow() {
        addRow(new ArrayList<>());
    }

    private void addRow(List<Double> values) {
        // Data rows start at grid row 1 under the header, so the first row is placed and numbered
        // as 1.
        int row = dataCells.size() + 1;
        int firstCol = showRowNumbers ? 1 : 0;
        if (showRowNumbers)
            gridPane.add(cell(String.valueOf(row)), 0, row);
        List<Label> rowCells = new ArrayList<>();
        for (int col = 0; col < headerColumns.size(); col++) {
            // Values past the header count are dropped, and a missing or null value shows as an
            // empty cell.
            Double value = col < values.size() ? values.get(col) : null;
            Label cell = cell(value == null ? "" : String.valueOf(value));
            rowCells.add(cell);
            gridPane.add(cell, firstCol + col, row);
        }
        dataCells.add(rowCells);
    }

    private Label cell(String text) {
        Label label = new Label(text);
        label.setPrefWidth(cellWidth);
        label.setPadding(new Insets(2, 4, 2, 4));
        return label;
    }

    /**
     * The index of a column by its header text, or -1.
     */
    public int columnIndex(String columnHeader) {
        return headerColumns.indexOf(columnHeader);
    }

    /**
     * The data cells (not the header) of a column.
     */
    public List<Node> columnCellNodes(String columnHeader) {
        List<Node> nodes = new ArrayList<>();
        int col = columnIndex(columnHeader);
        if (col < 0)
            return nodes;
        for (List<Label> rowCells : dataCells) {
            // Guards against rows shorter than the column, which addRow does not create but the
            // list alone does not promise.
            if (col < rowCells.size())
                nodes.add(rowCells.get(col));
        }
        return nodes;
    }

    public List<Node> headerCellNodes() {
        // A new list, so callers can change it without touching the stored header labels.
        return new ArrayList<>(headerCells);
    }

    /**
     * Empties the grid back to its initial blank size.
     */
    public void clearSpreadSheetCells() {
        gridPane.getChildren().clear();
        headerCells.clear();
        dataCells.clear();
        headerColumns = new ArrayList<>();
        // The blank headers are empty strings, so while the grid is blank columnIndex("") returns
        // 0.
        for (int col = 0; col < initialColumns; col++)
            headerColumns.add("");
        for (int col = 0; col < initialColumns; col++) {
            Label cell = cell("");
            headerCells.add(cell);
            gridPane.add(cell, (showRowNumbers ? 1 : 0) + col, 0);
        }
        for (int row = 0; row < initialRows; row++)
            addRow(new ArrayList<>());
    }
}
