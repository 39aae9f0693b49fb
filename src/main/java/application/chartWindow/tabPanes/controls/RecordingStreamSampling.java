package application.chartWindow.tabPanes.controls;

import command.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ComboBox;

import device.virtualDevice.VirtualDevice;

/**
 * Sample-time choice of one channel group of a live device. The device averages 1, 2, 4 ... 32768
 * base samples; each choice shows the resulting sample time (e.g. "16uS") and selecting one sends
 * the matching averaging command.
 */
public class RecordingStreamSampling {

    private static final int MAX_AVERAGING = 32768;
    private static final Pattern GROUP_VALUE = Pattern.compile(":\\s*(\\d+[kK]?)");

    private final VirtualDevice virtualDevice;
    private final int groupIndex;
    private final boolean groupCommands;
    private final double basePeriodS;
    private final ComboBox<String> comboBox = new ComboBox<>();
    private boolean updatingFromDevice = false;

    /**
     * @param numberGroups groups of the device; with more than one, the per-group commands are used
     * @param baseRateHz   the group's sample rate without averaging
     */
    public RecordingStreamSampling(VirtualDevice virtualDevice, int groupIndex, int numberGroups, int baseRateHz) {
        this.virtualDevice = virtualDevice;
        this.groupIndex = groupIndex;
        this.groupCommands = numberGroups > 1;
        this.basePeriodS = 1.0 / baseRateHz;
        for (int samples = 1; samples <= MAX_AVERAGING; samples *= 2)
            comboBox.getItems().add(formatTime(samples * basePeriodS));
        comboBox.setPrefWidth(100);
        comboBox.getSelectionModel().select(0);
    }

    public ComboBox<String> getComboBox() {
        return comboBox;
    }

    /**
     * Sends the averaging of each choice the user makes.
     */
    public void addListener() {
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (updatingFromDevice || newValue == null)
                return;
            int samples = (int) Math.round(UnitTimes.toSeconds(newValue) / basePeriodS);
            String command = groupCommands ? "record:averaging:group " + groupIndex + " " + samples : "record:averaging " + samples;
            DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
            if (!response.isSUCCESS)
                pollDevice();
        });
    }

    /**
     * Shows the averaging the device currently uses.
     */
    public void pollDevice() {
        String command = groupCommands ? "record:averaging:group " + groupIndex + "?" : "record:averaging?";
        DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
        if (!response.isSUCCESS || response.responseString == null)
            return;
        String[] timeUnits = numberSamplesToTimeUnits(response.responseString);
        if (timeUnits == null)
            return;
        updatingFromDevice = true;
        try {
            comboBox.setValue(timeUnits[0] + timeUnits[1]);
        } finally {
            updatingFromDevice = false;
        }
    }

    /**
     * Turns an averaging count, as the device or an automation command states it ("16",
     * "record:averaging 16", "group 0: 32k", "No averaging"), into the sample time {value, unit}.
     * Returns null when no count can be read.
     */
    public String[] numberSamplesToTimeUnits(String numberSamples) {
        if (numberSamples == null)
            return null;
        String text = numberSamples.trim();
        long samples;
        if (text.toLowerCase().contains("no averaging")) {
            samples = 1;
        } else {
            Matcher matcher = GROUP_VALUE.matcher(text);
            String[] tokens = text.split("\\s+");
            String count = matcher.find() ? matcher.group(1) : tokens[tokens.length - 1];
            try {
                boolean kilo = count.endsWith("k") || count.endsWith("K");
                samples = Long.parseLong(kilo ? count.substring(0, count.length() - 1) : count) * (kilo ? 1024 : 1);
            } catch (NumberFormatException e) {
                return null;
            }
            // The device reports no averaging as 0.
            if (samples == 0)
                samples = 1;
            if (samples < 0)
                return null;
        }
        return splitTime(formatTime(samples * basePeriodS));
    }

    /**
     * A time in seconds as value and unit with no space, e.g. 1.6E-5 gives "16uS".
     */
    public static String formatTime(double seconds) {
        String[] units = {"S", "mS", "uS", "nS"};
        double value = seconds;
        int unit = 0;
        while (unit < units.length - 1 && Math.abs(value) < 1) {
            value *= 1000;
            unit++;
        }
        BigDecimal rounded = new BigDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return rounded.toPlainString() + units[unit];
    }

    static String[] splitTime(String time) {
        int split = 0;
        while (split < time.length() && (Character.isDigit(time.charAt(split)) || time.charAt(split) == '.' || time.charAt(split) == '-'))
            split++;
        return new String[]{time.substring(0, split), time.substring(split)};
    }

    /**
     * Reads times written by formatTime.
     */
    static final class UnitTimes {
        private UnitTimes() {
        }

        static double toSeconds(String time) {
            String[] parts = splitTime(time.trim().replace(" ", ""));
            double value = Double.parseDouble(parts[0]);
            return switch (parts[1]) {
                case "mS", "ms" -> value / 1e3;
                case "uS", "us" -> value / 1e6;
                case "nS", "ns" -> value / 1e9;
                default -> value;
            };
        }
    }
}
