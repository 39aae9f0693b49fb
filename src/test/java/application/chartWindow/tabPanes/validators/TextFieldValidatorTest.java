/*
 * Checks that validateUserInput returns the accepted text, trimmed or converted, and null when the
 * input is refused.
 */
package application.chartWindow.tabPanes.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TextFieldValidatorTest {

    @Test
    void loopWindowMustBeANumberInRange() {
        TextFieldValidator validator = new DoubleValueTextFieldValidator(1e-6, 1e6);
        // Spaces are trimmed and the text is otherwise returned as typed, so 1e6 stays 1e6.
        // 1000001 is above the upper limit of 1e6, and 0 is below 1e-6.
        assertEquals("10", validator.validateUserInput(" 10 "));
        assertEquals("1e6", validator.validateUserInput("1e6"));
        assertNull(validator.validateUserInput("1000001"));
        assertNull(validator.validateUserInput("0"));
        assertNull(validator.validateUserInput("ten"));
        assertNull(validator.validateUserInput(""));
    }

    @Test
    void triggerLevelIsReadWithUnitPrefixes() {
        // Without a TriggerLevel range in the device definition any level of zero or more passes.
        TextFieldValidator validator = new PPMTriggerLevelTextFieldValidator(null);
        // Unit prefixes are applied and the unit dropped: 250mA gives 0.25 and 1.5k gives 1500.
        // Negative levels and words are refused.
        assertEquals("0.25", validator.validateUserInput("250mA"));
        assertEquals("3.3", validator.validateUserInput("3.3 V"));
        assertEquals("1500", validator.validateUserInput("1.5k"));
        assertNull(validator.validateUserInput("-1"));
        assertNull(validator.validateUserInput("high"));
    }
}
