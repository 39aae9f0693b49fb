package application.chartWindow.tabPanes.controls.autoanno;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A trigger condition on the time of a sample from the start of the recording. ">=" and "=="
 * fire on the first sample at or after the condition time, "<=" on the first sample at or before
 * it. It fires once per stream; time going backwards (a new stream) re-arms it.
 */
public class TimeCondition extends TriggerCondition
{
	private static final Pattern TIME_PATTERN = Pattern.compile("\\s*([0-9]*\\.?[0-9]+)\\s*(nS|uS|mS|S)?\\s*", Pattern.CASE_INSENSITIVE);

	protected long time_nS;
	protected String timeString = "0S";
	protected boolean awaitingReset;
	protected long previousTime_nS = Long.MIN_VALUE;

	public TimeCondition()
	{
		triggerConditionType = Types.TriggerConditionType.TIME;
		conditionType = Types.ConditionType.GREATER_THAN_EQUAL_TO;
	}

	public String getTimeString()
	{
		return timeString;
	}

	/**
	 * Sets the time from text such as "10S", "250mS", "5uS" or "100nS" (no unit means seconds).
	 * Returns false, leaving the time unchanged, when the text is not such a time.
	 */
	public boolean setTime(String text)
	{
		Long parsed = parseTime_nS(text);
		if (parsed == null)
			return false;
		time_nS = parsed;
		timeString = text.trim();
		return true;
	}

	public static Long parseTime_nS(String text)
	{
		if (text == null)
			return null;
		Matcher matcher = TIME_PATTERN.matcher(text);
		if (!matcher.matches())
			return null;
		double value = Double.parseDouble(matcher.group(1));
		String unit = matcher.group(2) == null ? "S" : matcher.group(2).toUpperCase();
		double multiplier = switch (unit)
		{
			case "NS" -> 1.0;
			case "US" -> 1e3;
			case "MS" -> 1e6;
			default -> 1e9;
		};
		return Math.round(value * multiplier);
	}

	@Override
	public String conditionString()
	{
		return "Time " + conditionType.getType() + " " + timeString;
	}

	/**
	 * Not used for the TIME trigger type.
	 */
	@Override
	public boolean isConditionSatisfied(double value, double previousValue)
	{
		return false;
	}

	@Override
	public boolean isConditionSatisfied(double value, double previousValue, long time_nS)
	{
		if (time_nS < previousTime_nS)
			awaitingReset = false;
		previousTime_nS = time_nS;
		if (awaitingReset)
			return false;

		boolean satisfied = switch (conditionType)
		{
			case GREATER_THAN_EQUAL_TO, EQUAL_TO -> time_nS >= this.time_nS;
			case LESS_THAN_EQUAL_TO -> time_nS <= this.time_nS;
			default -> false;
		};
		if (satisfied)
			awaitingReset = true;
		return satisfied;
	}
}
