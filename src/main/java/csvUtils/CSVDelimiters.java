package csvUtils;

/**
 * The column delimiters offered for CSV export; OTHER takes the user's own text (CSVOptions.otherDelimiter).
 */
public enum CSVDelimiters {
    COMMA(",", "Comma"),
    TAB("\t", "Tab"),
    SEMICOLON(";", "Semicolon"),
    SPACE(" ", "Space"),
    OTHER("", "Other");

    private final String delimiter;
    private final String displayName;

    CSVDelimiters(String delimiter, String displayName) {
        this.delimiter = delimiter;
        this.displayName = displayName;
    }

    public String getString() {
        return delimiter;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Returns the delimiter for its text (a tab may also be written as the two characters "\t"), or
     * null when the text is not one of them.
     */
    public static CSVDelimiters fromString(String text) {
        if (text == null)
            return null;
        if (text.equals("\\t"))
            return TAB;
        for (CSVDelimiters csvDelimiter : values()) {
            if (csvDelimiter != OTHER && csvDelimiter.delimiter.equals(text))
                return csvDelimiter;
        }
        return null;
    }
}
