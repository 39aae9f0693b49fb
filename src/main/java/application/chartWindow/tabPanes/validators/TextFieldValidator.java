package application.chartWindow.tabPanes.validators;

/**
 * Checks text typed into a field.
 */
public interface TextFieldValidator {

    /**
     * Returns the accepted value (trimmed, in the form it is sent on), or null when the text is
     * not valid.
     */
    String validateUserInput(String userInput);
}
