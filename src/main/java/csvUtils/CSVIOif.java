package csvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A source of CSV text: a header line, then lines until an empty one ends the file.
 */
public interface CSVIOif {

    String csvGetHeaderLine(String delimiter);

    /**
     * The next line, or "" when there are no more lines for this file.
     */
    String csvGetNextLine();

    boolean csvTerminate();

    void csvTidyUp();

    /**
     * Writes the header and every line up to the first empty one (or a terminate request) to the writer,
     * each followed by the line terminator.
     */
    default void csvSaveToFile(BufferedWriter writer, String delimiter, String lineTerminator) throws IOException {
        String header = csvGetHeaderLine(delimiter);
        if (header != null) {
            writer.write(header);
            writer.write(lineTerminator);
        }

        String line;
        while (!csvTerminate()) {
            line = csvGetNextLine();
            if (line == null || line.isEmpty())
                break;
            writer.write(line);
            writer.write(lineTerminator);
        }
        writer.flush();
        csvTidyUp();
    }

    /**
     * A value as CSV cell text with the given number of decimal places; a value that is not available
     * (infinite or NaN) gives an empty cell.
     */
    static String toCSVStringStatic(double value, int precision) {
        if (Double.isInfinite(value) || Double.isNaN(value))
            return "";
        if (precision <= 0)
            return String.valueOf(Math.round(value));
        return BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
