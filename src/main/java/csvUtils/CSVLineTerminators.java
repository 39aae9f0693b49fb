/*
 * Two line-end choices; getString() gives a CSV writer the exact characters, \r\n or \n.
 */
package csvUtils;

/**
 * Line ends for CSV export.
 */
public enum CSVLineTerminators {
    CrLf("\r\n"),
    Lf("\n");

    private final String terminator;

    CSVLineTerminators(String terminator) {
        this.terminator = terminator;
    }

    public String getString() {
        return terminator;
    }
}
