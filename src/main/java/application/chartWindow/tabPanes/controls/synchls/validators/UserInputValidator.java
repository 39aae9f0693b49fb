package application.chartWindow.tabPanes.controls.synchls.validators;

/**
 * Checks text typed into a synthetic channel editor. getReason() tells why the last check failed.
 */
public interface UserInputValidator
{
	boolean isValid(String input);

	String getReason();
}
