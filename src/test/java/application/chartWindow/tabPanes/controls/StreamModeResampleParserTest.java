/*
 * Checks that StreamModeResampleParser picks one group's resample period out of a device reply. It
 * is given the group index and a base sample rate. A reply holding a single ungrouped value is
 * used for whichever group is asked for.
 */
package application.chartWindow.tabPanes.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StreamModeResampleParserTest {

    @Test
    void readsEachGroupsResamplePeriod() {
        List<String> reply = List.of("group 0: 100 uS", "group 1: 25", "group 2: off", ">");
        // Spaces inside the period are dropped, so "100 uS" comes back as "100uS".
        assertEquals("100uS", new StreamModeResampleParser(null, 0, 250000).parse(reply, 0));
        // A bare number counts base samples: 25 at 250 kHz is 100 uS.
        assertEquals("100uS", new StreamModeResampleParser(null, 1, 250000).parse(reply, 1));
        assertEquals("off", new StreamModeResampleParser(null, 2, 250000).parse(reply, 2));
        // Group 3 has no line in the reply, so the parser yields an empty string.
        assertEquals("", new StreamModeResampleParser(null, 3, 250000).parse(reply, 3));
    }

    @Test
    void aSingleUngroupedValueAppliesToEveryGroup() {
        assertEquals("10mS", new StreamModeResampleParser(null, 1, 1000).parse(List.of("10mS", ">"), 1));
        assertEquals("off", new StreamModeResampleParser(null, 0, 1000).parse(List.of("off", ">"), 0));
    }
}
