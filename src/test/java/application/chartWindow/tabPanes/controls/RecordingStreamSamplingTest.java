/*
 * Builds a RecordingStreamSampling for 250000 samples a second and checks the sample-time choices
 * it offers and how it turns automation averaging commands into a time and unit. At 250000 samples
 * a second one sample lasts 1 s / 250000 = 4 uS, which is the base of every expected value.
 */
package application.chartWindow.tabPanes.controls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordingStreamSamplingTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    void offersAveragedSampleTimesAndConvertsAutomationAveraging() {
        RecordingStreamSampling sampling = new RecordingStreamSampling(null, 0, 1, 250000);

        List<String> choices = sampling.getComboBox().getItems();
        // Doubling from 4 uS gives 16 choices, up to 4 × 2^15 = 131072 uS, shown as 131.072 mS.
        assertEquals(16, choices.size());
        assertEquals("4uS", choices.getFirst());
        assertEquals("8uS", choices.get(1));
        assertEquals("131.072mS", choices.getLast());

        // 16 samples × 4 uS = 64 uS.
        assertArrayEquals(new String[]{"64", "uS"}, sampling.numberSamplesToTimeUnits("record:averaging 16"));
        // The k suffix multiplies by 1024: 32 × 1024 = 32768 samples × 4 uS = 131072 uS = 131.072
        // mS, and the short form "rec:ave" is accepted.
        assertArrayEquals(new String[]{"131.072", "mS"}, sampling.numberSamplesToTimeUnits("rec:ave 32k"));
        // A group prefix is accepted too: 64 × 4 = 256 uS.
        assertArrayEquals(new String[]{"256", "uS"}, sampling.numberSamplesToTimeUnits("group 0: 64"));
        // No averaging counts as one sample, 4 uS.
        assertArrayEquals(new String[]{"4", "uS"}, sampling.numberSamplesToTimeUnits("No averaging"));
        // A count that is not a number gives null.
        assertNull(sampling.numberSamplesToTimeUnits("rec:ave fast"));
    }
}
