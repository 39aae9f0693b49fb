package csvUtils.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * One CSV data line. process() splits it on commas into values: an empty or non-numeric cell (such as
 * annotation text) gives null; the first value is the time and must be a number.
 */
public class CSVDataRow {
    private String line;
    private List<Double> values;

    public CSVDataRow() {
        this(null);
    }

    public CSVDataRow(String line) {
        this.line = line;
        values = null;
    }

    public void setLine(String line) {
        this.line = line;
        values = null;
    }

    public String getLine() {
        return line;
    }

    public boolean process() {
        values = new ArrayList<>();
        if (line == null || line.trim().isEmpty())
            return false;

        String[] tokens = line.split(",", -1);
        for (String token : tokens) {
            String cell = token.replace("\"", "").trim();
            Double value = null;
            if (!cell.isEmpty()) {
                try {
                    value = Double.parseDouble(cell);
                } catch (NumberFormatException exception) {
                    value = null;
                }
            }
            values.add(value);
        }

        // the time column must hold a number
        return values.getFirst() != null;
    }

    public List<Double> getValues() {
        return values;
    }
}
