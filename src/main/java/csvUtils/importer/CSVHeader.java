/*
 * Parses the first line of an imported CSV. The first column header names the time column and its
 * units, and the remaining headers, minus annotation and comment columns, become the channel list.
 * process must run first: the channel queries read the list it builds, and the time methods read
 * the time header it stores.
 */
package csvUtils.importer;

import com.quarch.qc.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class CSVHeader {
    private final String line;
    private String timeUnits;
    private List<String> allowedChannels;
    private final UnitConverter nsUnitConverter;

    public CSVHeader(String line) {
        this.line = line;

        nsUnitConverter = new UnitConverter("nS");
    }

    public boolean process() {
        // get the line
        String lineQuotesFree = getLine(true);

        // split into tokens
        String[] lineTokens = lineQuotesFree.split(",");
        // Splitting drops trailing empty strings, so this happens only for a line made of commas
        // alone, such as ",,".
        if (lineTokens.length == 0)
            return false;

        allowedChannels = new ArrayList<>();
        for (int i=0; i<lineTokens.length; i++) {
            String lineToken = lineTokens[i];

            // Kept whole, e.g. "Time uS"; timeUnits() later picks out the unit part.
            if (i == 0)
                timeUnits = lineToken;
            else {
                boolean isAnnotation = false;
                if (lineToken.startsWith("Annotation") || lineToken.startsWith("Comment"))
                    isAnnotation = true;

                // Dropped columns leave no gap in the list, so colIndex matches file columns only
                // while no annotation or comment column comes before a channel.
                if (! isAnnotation)
                    allowedChannels.add(lineToken);
            }
        }

        // success
        return true;
    }

    public String getLine(boolean removeDoubleQuotesIfPresent) {
        if (removeDoubleQuotesIfPresent)
            return line.replace("\"", "");
        else
            return line;
    }

    public String getTimeUnits() {
        return timeUnits;
    }

    public String timeUnits() {
        String[] tokens = timeUnits.split(" ");
        // "Time uS" splits into two tokens and gives "uS"; one token or three give null.
        if (tokens.length != 2)
            return null;

        return tokens[1];
    }

    public double timeIn_nS(double time) {
        String units = timeUnits();
        return nsUnitConverter.convertToBaseUnits_ValueOnly(time, units);
    }

    public List<String> getAllowedChannels() {
        return allowedChannels;
    }

    // returns the column index of the channel. Adds 1 since the 1st value is time
    public int colIndex(String colHeaderName) {
        // With channels ["A","B"], colIndex("B") returns 2, the column after time.
        for (int i=0; i<allowedChannels.size(); i++) {
            if (allowedChannels.get(i).equals(colHeaderName))
                return i+1;
        }

        return -1;
    }

    public boolean isChannel(String colHeaderName) {
        for (String allowedChannel : allowedChannels) {
            if (allowedChannel.equals(colHeaderName))
                return true;
        }

        return false;
    }

    public boolean isValid() {
        // each channel header must have three space-separated parts

        for (String allowedChannel : allowedChannels) {
            String[] tokens = allowedChannel.split(" ");
            // Names are split on single spaces, so "a b c" passes while "a  b c", with a double
            // space, gives four tokens and fails.
            if (tokens.length != 3)
                return false;
        }

        return true;
    }
}
