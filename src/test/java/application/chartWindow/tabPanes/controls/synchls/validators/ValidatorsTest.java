/*
 * Checks the synthetic channel input validators: each isValid call judges one text, and getReason
 * then tells why the last text was refused.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

	@Test
	void namesRefuseArgumentSeparatorsAndBlankWhenRequired() {
		NameUserInputValidator required = new NameUserInputValidator(true);
		// Letters, digits, spaces, %, _, - and . pass; commas and brackets do not, and a name one
		// longer than MAX_LENGTH is refused.
		assertTrue(required.isValid("PF% 12V_a-1.5"));
		assertFalse(required.isValid("  "));
		assertEquals("A name is required", required.getReason());
		assertFalse(required.isValid("a,b"));
		assertFalse(required.isValid("chan(x)"));
		assertFalse(required.isValid("x".repeat(NameUserInputValidator.MAX_LENGTH + 1)));
		// A validator built with false accepts an empty name.
		assertTrue(new NameUserInputValidator(false).isValid(""));
	}

	@Test
	void timeWindowsNeedAPositiveNumberAndAKnownUnit() {
		TimeUserInputValidator validator = new TimeUserInputValidator();
		assertTrue(validator.isValid("20mS"));
		// A space before the unit is allowed, and a bare number passes.
		assertTrue(validator.isValid("1.5 s"));
		assertTrue(validator.isValid("100"));
		assertFalse(validator.isValid("0mS"));
		assertEquals("The time must be greater than zero", validator.getReason());
		assertFalse(validator.isValid("20 minutes"));
		assertFalse(validator.isValid(""));
	}

	@Test
	void valuesMustBeFiniteNumbers() {
		ValueUserInputValidator validator = new ValueUserInputValidator();
		assertTrue(validator.isValid("-2.5e3"));
		assertFalse(validator.isValid("NaN"));
		assertFalse(validator.isValid("Infinity"));
		// A comma decimal is not read as a number, and NaN and Infinity are refused although
		// Double.parseDouble accepts them.
		assertFalse(validator.isValid("2,5"));
		assertEquals("Enter a number", validator.getReason());
	}
}
