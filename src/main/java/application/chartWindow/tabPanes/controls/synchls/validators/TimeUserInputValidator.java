package application.chartWindow.tabPanes.controls.synchls.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time window: a number greater than zero with an optional unit nS, uS, mS or S (any case), e.g.
 * "20mS". No unit means seconds.
 */
public class TimeUserInputValidator implements UserInputValidator
{
	private static final Pattern TIME_PATTERN = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*(nS|uS|mS|S)?", Pattern.CASE_INSENSITIVE);

	private String reason = "";

	@Override
	public boolean isValid(String input)
	{
		Matcher matcher = TIME_PATTERN.matcher(input == null ? "" : input.trim());
		if (!matcher.matches())
		{
			reason = "Enter a time such as 20mS (units nS, uS, mS, S)";
			return false;
		}
		if (Double.parseDouble(matcher.group(1)) <= 0)
		{
			reason = "The time must be greater than zero";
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
