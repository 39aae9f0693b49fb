/*
 * Checks that typed text is a finite number and stores why the last check failed, so each call to
 * isValid overwrites the reason that getReason() returns.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

/**
 * A finite decimal number, e.g. "2.5", "-1" or "1e-3".
 */
public class ValueUserInputValidator implements UserInputValidator
{
	private String reason = "";

	@Override
	public boolean isValid(String input)
	{
		try
		{
			double value = Double.parseDouble(input == null ? "" : input.trim());
			// Double.parseDouble accepts "NaN" and "Infinity", and "1e999" overflows to infinity;
			// all three are refused here.
			if (Double.isNaN(value) || Double.isInfinite(value))
			{
				reason = "Enter a finite number";
				return false;
			}
		}
		catch (NumberFormatException e)
		{
			reason = "Enter a number";
			return false;
		}
		reason = "";
		return true;
	}

	@Override
	public String getReason()
	{
		return reason;
	}
}
