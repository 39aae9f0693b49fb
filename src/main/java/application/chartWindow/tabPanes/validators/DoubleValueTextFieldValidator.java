/*
 * Returns the trimmed text unchanged when it parses to a finite number inside the range, otherwise
 * null; for example " 2.50 " gives "2.50", not a reformatted number.
 */
package application.chartWindow.tabPanes.validators;

/**
 * Accepts a plain number between min and max inclusive.
 */
public class DoubleValueTextFieldValidator implements TextFieldValidator {

    private final double min;
    private final double max;

    public DoubleValueTextFieldValidator(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validateUserInput(String userInput) {
        if (userInput == null)
            return null;
        String text = userInput.trim();
        try {
            double value = Double.parseDouble(text);
            // isFinite refuses "NaN" and "Infinity", which Double.parseDouble accepts, even when
            // min or max is itself infinite.
            if (Double.isFinite(value) && value >= min && value <= max)
                return text;
        } catch (NumberFormatException e) {
            // not a number
        }
        return null;
    }
}
