package application.chartWindow.tabPanes.controls.synchls.validators;

import java.util.regex.Pattern;

/**
 * A name used in channel function commands and .scf files: letters, digits, spaces and _ - . + %,
 * at most 50 characters. Characters that separate command arguments (, ( ) ; " = &lt; &gt;) are
 * refused. Blank is refused only when a name is required.
 */
public class NameUserInputValidator implements UserInputValidator
{
	public static final int MAX_LENGTH = 50;
	private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_\\-.+% ]+");

	private final boolean required;
	private String reason = "";

	public NameUserInputValidator(boolean required)
	{
		this.required = required;
	}

	@Override
	public boolean isValid(String input)
	{
		String name = input == null ? "" : input.trim();
		if (name.isEmpty())
		{
			reason = required ? "A name is required" : "";
			return !required;
		}
		if (name.length() > MAX_LENGTH)
		{
			reason = "The name is longer than " + MAX_LENGTH + " characters";
			return false;
		}
		if (!NAME_PATTERN.matcher(name).matches())
		{
			reason = "Use only letters, digits, spaces and _ - . + %";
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
