package application.chartWindow.tabPanes.controls;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.virtualDevice.VirtualDevice;

/**
 * Reads one group's software resampling period from the reply to "stream mode resample?". The
 * reply holds a line per group ("group 1: 100uS") or, for a single-group device, just the value.
 * A bare number is a count of base samples and is turned into a time with the group's base rate.
 */
public class StreamModeResampleParser {

    private static final Pattern GROUP_LINE = Pattern.compile("(?i)\\s*group\\s*(\\d+)\\s*[:=]?\\s*(.*)");

    private final int baseRateHz;

    public StreamModeResampleParser(VirtualDevice virtualDevice, int group, int baseRateHz) {
        this.baseRateHz = baseRateHz;
    }

    /**
     * Returns "off", a time such as "100uS", or "" when the reply says nothing about the group.
     */
    public String parse(List<String> responses, int group) {
        if (responses == null)
            return "";
        String ungrouped = null;
        int ungroupedLines = 0;
        for (String line : responses) {
            String text = line == null ? "" : line.trim();
            if (text.isEmpty() || text.equals(">"))
                continue;
            Matcher matcher = GROUP_LINE.matcher(text);
            if (matcher.matches()) {
                if (Integer.parseInt(matcher.group(1)) == group)
                    return value(matcher.group(2));
            } else {
                ungrouped = text;
                ungroupedLines++;
            }
        }
        // A single value without a group applies to every group.
        return ungroupedLines == 1 ? value(ungrouped) : "";
    }

    private String value(String text) {
        String value = text.trim();
        if (value.isEmpty() || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("disabled"))
            return "off";
        // "100 uS" -> "100uS", so the value and unit stay one token.
        value = value.replaceAll("(\\d)\\s+([a-zA-Z])", "$1$2");
        if (value.matches("\\d+") && baseRateHz > 0) {
            long samples = Long.parseLong(value);
            return samples == 0 ? "off" : RecordingStreamSampling.formatTime((double) samples / baseRateHz);
        }
        return value;
    }
}
