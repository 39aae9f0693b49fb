package application.chartWindow.tabPanes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a trigger level such as "1.5", "250m", "250mA" or "3.3V" into base units.
 */
final class TriggerLevelParser {

    private static final Pattern LEVEL = Pattern.compile("([-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?)\\s*([pnumkMG]?)([VAW]?)");

    private TriggerLevelParser() {
    }

    /**
     * Returns the level in base units, or null when the text is not a level.
     */
    static Double parse(String userInput) {
        if (userInput == null)
            return null;
        Matcher matcher = LEVEL.matcher(userInput.trim());
        if (!matcher.matches())
            return null;
        double value = Double.parseDouble(matcher.group(1));
        double multiplier = switch (matcher.group(2)) {
            case "p" -> 1e-12;
            case "n" -> 1e-9;
            case "u" -> 1e-6;
            case "m" -> 1e-3;
            case "k" -> 1e3;
            case "M" -> 1e6;
            case "G" -> 1e9;
            default -> 1;
        };
        double level = value * multiplier;
        return Double.isFinite(level) ? level : null;
    }

    /**
     * The level as sent to the device: plain decimal, no exponent, no trailing zeros.
     */
    static String format(double level) {
        return new java.math.BigDecimal(Double.toString(level)).stripTrailingZeros().toPlainString();
    }
}
