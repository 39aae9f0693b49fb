package csvUtils.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * The data rows read from the top of a CSV file, and what they tell of the sample rates: rows in which
 * some channel cells are empty come from a slower device group (multi-rate recording).
 */
public class CSVDataRows {
    private final List<CSVDataRow> dataRows = new ArrayList<>();
    private boolean isMultiRate = false;
    private int numberMissingValuesRows = 0;
    private int multiRateRowIndex = -1;

    public void add(CSVDataRow dataRow) {
        dataRows.add(dataRow);
    }

    public CSVDataRow get(int index) {
        return dataRows.get(index);
    }

    public CSVDataRow getFirst() {
        return dataRows.getFirst();
    }

    public int size() {
        return dataRows.size();
    }

    public List<CSVDataRow> getDataRows() {
        return dataRows;
    }

    /**
     * Finds the first row with an empty channel cell (multiRateRowIndex) and the number of such rows in
     * a row from there (numberMissingValuesRows): the slow group has one value per that many rows + 1.
     */
    public void extractProperties(CSVHeader header) {
        isMultiRate = false;
        numberMissingValuesRows = 0;
        multiRateRowIndex = -1;

        for (int row = 0; row < dataRows.size(); row++) {
            if (hasMissingValues(dataRows.get(row), header)) {
                if (multiRateRowIndex == -1)
                    multiRateRowIndex = row;
                numberMissingValuesRows++;
            } else if (multiRateRowIndex != -1) {
                break;
            }
        }

        isMultiRate = numberMissingValuesRows > 0;
    }

    private boolean hasMissingValues(CSVDataRow dataRow, CSVHeader header) {
        List<Double> values = dataRow.getValues();
        for (String channel : header.getAllowedChannels()) {
            int colIndex = header.colIndex(channel);
            if (colIndex >= values.size() || values.get(colIndex) == null)
                return true;
        }
        return false;
    }

    public boolean isMultiRate() {
        return isMultiRate;
    }

    public int getNumberMissingValuesRows() {
        return numberMissingValuesRows;
    }

    public int getMultiRateRowIndex() {
        return multiRateRowIndex;
    }
}
