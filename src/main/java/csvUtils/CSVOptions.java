/*
 * Holds the settings for writing recorded data to CSV: the delimiter, line terminator and value
 * precision, which group:channel pairs to export, and how the output is split into numbered files.
 * Fields marked XmlTransient are run-time state kept out of XML binding. For split output, call
 * setNumberOfFiles, then createFileIndexFormat, then createFileName for each index. The
 * constructor leaves the index format null, so createFileName needs that middle call first.
 */
package csvUtils;

import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CSVOptions {
    public CSVDelimiters delimiter;
    public String otherDelimiter;
    public File csvFile;
    public boolean forceOneFile;
    public boolean displayHostTime;
    public int maxFileLines;
    public CSVLineTerminators lineTerminator;
    public String channelsToExport;
    public int valuePrecision;
    private String fileIndexFormat;
    @XmlTransient public boolean canceled;
    @XmlTransient public long dataSetLines;
    @XmlTransient public boolean exportAll;
    @XmlTransient private int numberOfFiles;
    @XmlTransient public int linesPerFile;

    public CSVOptions() {
        delimiter = CSVDelimiters.COMMA;
        forceOneFile = false;
        displayHostTime = false;
        maxFileLines = 100000;
        lineTerminator = CSVLineTerminators.CrLf;
        channelsToExport = "all";
        valuePrecision = 2;
        fileIndexFormat = null;
        canceled = false;
        exportAll = true;
        numberOfFiles = 1;
        // Copied once here, so later changes to maxFileLines do not update linesPerFile.
        linesPerFile = maxFileLines;
    }

    public String getDelimiter() {
        // With OTHER, the user-supplied otherDelimiter is returned unchanged, and it is null if it
        // was never set.
        if (delimiter.equals(CSVDelimiters.OTHER))
            return otherDelimiter;
        else
            return delimiter.getString();
    }

    public String getLineTerminator() {
        return lineTerminator.getString();
    }


    // builds a format string that zero-pads the file index, so that all
    // indices have the same width when there are several files
    public void createFileIndexFormat() {
        if (getNumberOfFiles() > 1) {
            // The width is the digit count of the file total. For example, 12 files give
            // log10(12)=1.08, so 2 digits and "%02d", which turns index 3 into "03"; 100 files
            // give 3 digits.
            int fieldDigits = (int) (Math.log10(getNumberOfFiles())) + 1;
            fileIndexFormat = "%0" + fieldDigits + "d";
        } else
            fileIndexFormat = "";
    }


    // returns the filename for a given file number, appending the zero-padded
    // index when there is more than one file
    public String createFileName(String fNameBase, int idx) {
        if (fileIndexFormat.length() == 0)
            return fNameBase;
        else
            return fNameBase + String.format(fileIndexFormat, idx);
    }


    @XmlTransient
    public int getNumberOfFiles() {
        // forceOneFile overrides the stored count, which also makes createFileIndexFormat choose
        // the empty format.
        if (this.forceOneFile)
            return 1;
        else
            return numberOfFiles;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public String channelsToExportString() {
        return this.channelsToExport;
    }

    public List<String[]> channelsToExportList() {
        List<String[]> channels = new ArrayList<>();

        if (channelsToExport.equals("all")) {
            channels.add(new String[]{"all","all"});
        } else {
            // Tokens are not trimmed, so "G1:C1,G2:C2" gives {G1,C1} and {G2,C2}, while a space
            // after a comma stays part of the next group name.
            String[] tokens = channelsToExport.split(",");
            String group;
            String channel;
            for (int i=0; i<tokens.length; i++) {
                String token = tokens[i];

                int colonIndex = token.indexOf(":");
                // One token without a colon makes the whole result null rather than a partial
                // list.
                if (colonIndex == -1)
                    return null;

                try {
                    group = token.substring(0, colonIndex);
                    // Only the first colon splits, so "a:b:c" gives group "a" and channel "b:c".
                    channel = token.substring(colonIndex + 1);
                } catch (IndexOutOfBoundsException exception) {
                    return null;
                }

                String[] groupChannel = new String[]{group, channel};
                channels.add(groupChannel);
            }
        }

        return channels;
    }

    public boolean isExportingAllChannels() {
        return channelsToExport.equals("all");
    }
}
