/*
 * Converts between text such as "1.5 mS" and java.time.Duration. fromText trims the text, drops
 * commas, matches VALUE_PATTERN and scales the number to nanoseconds by its unit, or by a default
 * unit when none is given. It returns null rather than throwing when the input is blank or does
 * not match, and also for zero or negative results unless those are allowed. toText picks a unit
 * from the magnitude of the duration and formats the value with the root locale.
 */
package utils;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationUtils {
  /**
   * Units are case-insensitive and optional. Exponent forms such as 1e3 and a leading plus sign do
   * not match.
   */
  public static final Pattern VALUE_PATTERN =
      Pattern.compile(
          "(?<value>-?\\d+(\\.\\d+)?)\\s*(?<unit>nS|uS|mS|S)?",
          Pattern.CASE_INSENSITIVE);

  private DurationUtils() {
    // Prevent instantiation
  }

  public static Duration fromText(String rawValue) {
    return fromText(rawValue, false, false);
  }

  public static Duration fromText(String rawValue, boolean allowZero,
      boolean allowNegative) {
    // Unitless text is read as milliseconds, so "250" gives 250 ms.
    return fromText(rawValue, allowZero, allowNegative, "ms");
  }

  public static Duration fromText(String rawValue,
      boolean allowZero,
      boolean allowNegative,
      String defaultUnit) {
    // Handle null/empty string

    if ((rawValue == null) || rawValue.isEmpty()) {
      return null;
    }

    // Remove spaces at start/end

    rawValue = rawValue.trim();

    // Then if blank, return null

    if (rawValue.isEmpty()) {
      return null;
    }

    // Remove commas

    rawValue = rawValue.replace(",", "");

    // Match pattern of string

    Matcher matcher = VALUE_PATTERN.matcher(rawValue);

    // If invalid string, return null

    if (!matcher.matches()) {
      return null;
    }

    String value = matcher.group("value").trim();

    double number = Double.parseDouble(value);

    String unit = matcher.group("unit");

    if (unit == null) {
      // With no default unit, a bare number counts as invalid.
      if (defaultUnit == null) {
        return null;
      }

      unit = defaultUnit;
    }

    unit = unit.trim().toLowerCase();

    long nanos = -1;

    // A default unit outside these four leaves nanos at -1, which is minus one nanosecond.
    switch (unit) {
      case "ns":
        nanos = Math.round(number);
        break;
      case "us":
        nanos = Math.round(number * 1_000);
        break;

      case "ms":
        nanos = Math.round(number * 1_000 * 1_000);
        break;
      case "s":
        // For example, "2.5 S" gives 2,500,000,000 ns. Math.round clamps results beyond the long
        // range to the long limits.
        nanos = Math.round(number * 1_000 * 1_000 * 1_000);
        break;
    }

    Duration duration = Duration.ofNanos(nanos);

    if (!allowZero && duration.isZero()) {
      return null;
    }

    if (!allowNegative && duration.isNegative()) {
      return null;
    }

    return duration;
  }

  public static String toText(Duration duration) {
    // If zero, then return "0mS"

    if (duration.isZero()) {
      return "0mS";
    }

    long nanos = duration.toNanos();
    long absNanos = Math.abs(nanos);

    Duration absDuration = Duration.ofNanos(absNanos);

    // Determine scale to use

    final double value;
    final String suffix;

    // Below 1000 ns the value prints as nS, below 1 ms as uS, below 1 s as mS, and otherwise as S.
    // The comparison uses the absolute duration, but the value keeps its sign, so -1500 ns prints
    // as -1.5uS.
    if (absDuration.compareTo(Duration.ofNanos(1_000)) < 0) {
      value = nanos;
      suffix = "nS";
    } else if (absDuration.compareTo(Duration.ofMillis(1)) < 0) {
      value = nanos / 1_000.0;
      suffix = "uS";
    } else if (absDuration.compareTo(Duration.ofSeconds(1)) < 0) {
      value = nanos / 1_000_000.0;
      suffix = "mS";
    } else {
      // Output uses the root locale's number format; fromText drops commas, so grouped
      // output such as 1,500S reads back.
      value = nanos / 1_000_000_000.0;
      suffix = "S";
    }

    // Format value and append units

    return DecimalFormat.getInstance(Locale.ROOT).format(value) + suffix;
  }
}
