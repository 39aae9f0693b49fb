package csvUtils.importer.spreadsheet;

import java.util.List;

/**
 * The values of one CSV preview row; null is an empty cell.
 */
public class CSVSpreadSheetDataRow {
    private final List<Double> values;

    public CSVSpreadSheetDataRow(List<Double> values) {
        this.values = values;
    }

    public List<Double> getValues() {
        return values;
    }
}
