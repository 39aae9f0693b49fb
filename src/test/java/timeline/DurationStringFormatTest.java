/*
 * Checks that DurationStringFormat writes a duration in each unit of the between-times dialog and
 * reads it back. It also checks that rounded seconds carry into minutes and that malformed text is
 * rejected.
 */
package timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationStringFormatTest {
    private final DurationStringFormat format = new DurationStringFormat(3);

    @Test
    void timesAreWrittenAndReadBackInEachUnitOfTheBetweenTimesDialog() {
        Duration time = Duration.ofNanos(3_723_456_789_012L); // 1 h 2 min 3.456789012 s
        assertEquals("3723456789012", format.inputStringFromDuration(time, "nS"));
        assertEquals("3723456789.012", format.inputStringFromDuration(time, "uS"));
        assertEquals("3723456.789", format.inputStringFromDuration(time, "mS"));
        // Second-based text rounds to three decimals, so 3723.456789012 s is written as 3723.457.
        assertEquals("3723.457", format.inputStringFromDuration(time, "S"));
        assertEquals("1:02:03.457", format.inputStringFromDuration(time, "hms"));

        assertEquals(time, format.parseDurationFromInputString("3723456789012", "nS"));
        // Reading keeps only the digits given, so the 12 ns that the mS text dropped are not
        // restored.
        assertEquals(Duration.ofNanos(3_723_456_789_000L), format.parseDurationFromInputString("3723456.789", "mS"));
        assertEquals(Duration.ofMillis(3_723_457), format.parseDurationFromInputString("1:02:03.457", "hms"));
        // Spaces around the number are ignored.
        assertEquals(Duration.ofMillis(1500), format.parseDurationFromInputString(" 1.5 ", "S"));
    }

    @Test
    void secondsRoundingUpToAMinuteCarryIntoTheMinutes() {
        String text = format.inputStringFromDuration(Duration.ofNanos(3_659_999_600_000L), "hms");
        // 3659.9996 s is 1 h 0 min 59.9996 s, and rounding gives 60.000 s. That is carried into
        // 1:01:00.000, so the text still validates.
        assertEquals("1:01:00.000", text);
        assertTrue(DurationStringFormat.validateUserInput(text, "hms"));
    }

    @Test
    void badTextIsRejected() {
        // Nanoseconds take whole numbers only, and negatives, 75 minutes and a unit suffix all
        // fail, while a single decimal digit in hms text is accepted.
        assertFalse(DurationStringFormat.validateUserInput("1.5", "nS"));
        assertFalse(DurationStringFormat.validateUserInput("-1", "uS"));
        assertFalse(DurationStringFormat.validateUserInput("1:75:00", "hms"));
        assertFalse(DurationStringFormat.validateUserInput("12 mS", "mS"));
        assertTrue(DurationStringFormat.validateUserInput("0:00:01.5", "hms"));
        // Unparsable text gives null rather than throwing.
        assertNull(format.parseDurationFromInputString("abc", "S"));
    }
}
