package csvUtils.importer.spreadsheet;

import java.util.List;

/**
 * The column titles of a CSV preview.
 */
public class CSVSpreadSheetHeader {
    private final List<String> columns;

    public CSVSpreadSheetHeader(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumns() {
        return columns;
    }
}
