package timeline;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes and reads durations as the text of time boxes, in one of the units nS, uS, mS, S (a
 * decimal number) or hms (H:MM:SS with decimal seconds), with a set number of decimals.
 */
public class DurationStringFormat {
    private static final Pattern DECIMAL = Pattern.compile("\\d+(\\.\\d+)?");
    private static final Pattern WHOLE = Pattern.compile("\\d+");
    private static final Pattern HMS = Pattern.compile("(\\d+):([0-5]?\\d):([0-5]?\\d(\\.\\d+)?)");

    private final int precision;

    public DurationStringFormat(int precision) {
        this.precision = Math.max(0, precision);
    }

    private static long nanosPerUnit(String unit) {
        return switch (unit) {
            case "uS" -> 1_000L;
            case "mS" -> 1_000_000L;
            case "S" -> 1_000_000_000L;
            default -> 1L;
        };
    }

    public String inputStringFromDuration(Duration duration, String unit) {
        long nanos = duration.toNanos();
        if ("hms".equals(unit)) {
            long totalSeconds = BigDecimal.valueOf(nanos, 9).setScale(precision, RoundingMode.HALF_UP).longValue();
            BigDecimal seconds = BigDecimal.valueOf(nanos, 9).setScale(precision, RoundingMode.HALF_UP)
                    .subtract(BigDecimal.valueOf(totalSeconds - totalSeconds % 60));
            String secondsText = seconds.toPlainString();
            if (seconds.compareTo(BigDecimal.TEN) < 0) {
                secondsText = "0" + secondsText;
            }
            return String.format("%d:%02d:%s", totalSeconds / 3600, (totalSeconds / 60) % 60, secondsText);
        }
        if ("nS".equals(unit)) {
            return Long.toString(nanos);
        }
        BigDecimal value = BigDecimal.valueOf(nanos).divide(BigDecimal.valueOf(nanosPerUnit(unit)), precision, RoundingMode.HALF_UP);
        return value.toPlainString();
    }

    /** The duration a box's text stands for in the unit, or null when it is not valid. */
    public Duration parseDurationFromInputString(String text, String unit) {
        if (text == null || unit == null || !validateUserInput(text.trim(), unit)) {
            return null;
        }
        text = text.trim();
        if ("hms".equals(unit)) {
            Matcher matcher = HMS.matcher(text);
            matcher.matches();
            BigDecimal seconds = new BigDecimal(matcher.group(3))
                    .add(BigDecimal.valueOf(Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(1)) * 3600));
            return Duration.ofNanos(seconds.movePointRight(9).setScale(0, RoundingMode.HALF_UP).longValueExact());
        }
        BigDecimal nanos = new BigDecimal(text).multiply(BigDecimal.valueOf(nanosPerUnit(unit)));
        return Duration.ofNanos(nanos.setScale(0, RoundingMode.HALF_UP).longValueExact());
    }

    /** Whether text is a valid time in the unit: whole nS, decimal uS/mS/S, or H:MM:SS(.s). */
    public static boolean validateUserInput(String text, String unit) {
        if (text == null || unit == null) {
            return false;
        }
        return switch (unit) {
            case "nS" -> WHOLE.matcher(text).matches();
            case "uS", "mS", "S" -> DECIMAL.matcher(text).matches();
            case "hms" -> HMS.matcher(text).matches();
            default -> false;
        };
    }
}
