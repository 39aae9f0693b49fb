/*
 * Checks how ExpressionHandler turns multi-line editor text into one statement string and back. It
 * also checks which error message validation leaves for good and bad expressions, evaluated with
 * the JANINO type.
 */
package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarch.qc.channelFunctions.ExpEvaluatorType;

import org.junit.jupiter.api.Test;

class ExpressionHandlerTest {

	/** What the expression editor's Validate button does with the text area. */
	private static ExpressionHandler validated(String text) {
		// The text is trimmed and its lines joined before parsing. Validate runs only if parsing
		// succeeded, so getErrorMsg holds the reason from whichever step stopped.
		ExpressionHandler handler = new ExpressionHandler(ExpressionHandler.removeNewLinesFromExpression(text.trim()), ExpEvaluatorType.JANINO);
		if (handler.parseExpression()) {
			handler.validate();
		}
		return handler;
	}

	@Test
	void expressionWithSubExpressionsValidatesAndKeepsItsStatements() {
		String edited = "a = ch0 * 2\n\n\nb = SQRT(ch1)\nexp = a + b";
		ExpressionHandler handler = validated(edited);
		assertEquals("OK", handler.getErrorMsg());
		// Non-empty lines are joined with semicolons and blank lines are dropped. Adding newlines
		// back puts each statement on its own line, each ending with a newline.
		assertEquals("a = ch0 * 2;b = SQRT(ch1);exp = a + b", ExpressionHandler.removeNewLinesFromExpression(edited));
		assertEquals("a = ch0 * 2\nb = SQRT(ch1)\nexp = a + b\n",
				ExpressionHandler.addNewLinesToExpression("a = ch0 * 2;b = SQRT(ch1);exp = a + b"));
	}

	@Test
	void invalidExpressionsAreRefusedWithTheReason() {
		assertEquals("The final expression does not contain exp=", validated("a=ch0\nb=a*2").getErrorMsg());
		assertEquals("A sub-expression left hand side variable name also uses exp=", validated("exp=ch0\nexp=ch1").getErrorMsg());
		assertEquals("A sub-expression left hand side variable name is duplicated", validated("a=1\na=2\nexp=a").getErrorMsg());
		// For an unclosed bracket only that the message is not OK is checked, not its wording.
		ExpressionHandler unbalanced = validated("exp = (ch0 * 2");
		assertFalse(unbalanced.getErrorMsg().equals("OK"));
		assertTrue(validated("exp = ch0 * 2").getErrorMsg().equals("OK"));
	}
}
