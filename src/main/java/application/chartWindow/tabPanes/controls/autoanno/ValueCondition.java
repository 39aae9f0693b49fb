package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;

/**
 * A trigger condition that tests each data value against conditionValue, or for ON_RISING and
 * ON_FALLING, against the previous value.
 */
public class ValueCondition extends TriggerCondition
{
	// Implementation options for each type for ValueCondition:
	// Could be a Number (Value), Time (string stored in time_nS), or another annotation type (Trigger doesn't contain
	// any information).
	// For Value and Time the condition to be applied to the trigger's value WRT this need to be be specified:
	// >=, <=, ==
	// For boolean triggers, on rising or falling, can be specified (no need for an additional value).
	protected double conditionValue;// = number Value for Value and Time conditions

	// EXTRA STATE:
	// For >= and <= conditions, this boolean is used to wait until the condition is broken
	// before another trigger event is allowed to occur.
	protected boolean awaitingReset;

	public ValueCondition()
	{
		triggerConditionType = Types.TriggerConditionType.VALUE;
		awaitingReset = false;
	}

	public double getConditionValue()
	{
		return conditionValue;
	}

	public void setConditionValue(double conditionValue)
	{
		this.conditionValue = conditionValue;
	}

	// Create a string describing the condition:
	@Override
	public String conditionString()
	{
		return conditionType.getType() + " " + conditionValue;
	}

	/**
	 * Calculates whether the current value has trigger the auto-annotation:
	 * 
	 * @param value The current data value
	 * @param previousValue The previous data value
	 * @return true if the auto-annotation is triggered
	 */
	@Override
	public boolean isConditionSatisfied(double value, double previousValue)
	{
		// This fires once on crossing and then stays quiet until the value drops below the
		// threshold. With a threshold of 5, the values 4, 6, 7, 4, 5 fire at 6 and again at 5. A
		// repeat while awaitingReset falls through and returns false.
		if (conditionType == Types.ConditionType.GREATER_THAN_EQUAL_TO)
		{
			// When initially satisfies condition, trigger an annotation, and prevent further triggers until
			// specifically reset by reaching below the condition value:
			if (value >= conditionValue && !awaitingReset)
			{
				awaitingReset = true;
				return true;
			}
			else if (value < conditionValue)
			{
				awaitingReset = false;
				return false;
			}
		}
		else if (conditionType == Types.ConditionType.LESS_THAN_EQUAL_TO)
		{
			// When initially satisfies condition, trigger an annotation, and prevent further triggers until
			// specifically reset by reaching above the condition value:
			if (value <= conditionValue && !awaitingReset)
			{
				awaitingReset = true;
				return true;
			}
			else if (value > conditionValue)
			{
				awaitingReset = false;
				return false;
			}
		}
		else if (conditionType == Types.ConditionType.EQUAL_TO)
		{
			// This uses an absolute tolerance of 1e-6 with no reset state, so it fires on every
			// sample within the tolerance.
			if (Math.abs(value - conditionValue) < 0.000001)
				return true;
		}
		else if (conditionType == Types.ConditionType.ON_RISING)
		{
			// This fires only on exactly 0 followed by exactly 1. For example, 0 to 2 does not
			// fire.
			if (previousValue == 0.0 && value == 1.0)
				return true;
		}
		else if (conditionType == Types.ConditionType.ON_FALLING)
		{
			// Any non-zero value followed by exactly 0 fires. For example, 2 to 0 does.
			if (previousValue != 0.0 && value == 0.0)
				return true;
		}

		return false;
	}

	/**
	 * Placeholder method - not used for the VALUE trigger type:
	 * 
	 * @param time_nS The time to check
	 * @return false for this implementation
	 */
	@Override
	public boolean isConditionSatisfied(double value, double previousValue, long time_nS)
	{
		return false;
	}

	@Override
	public Annotation generateAnnotation(double value, double prevDataValue, int counter, long recNumber,
			String annotationString, AnnotationTypes annotationType, String marker, double verticalPosition)
	{
		String annotationText = annotationString;

		// If the specified Annotation text string contains {COUNTER}, replace with current counter value:
		String counterOption = "{COUNTER}";
		// annotationString must be non-null. replace substitutes every occurrence, not just the
		// first.
		if (annotationString.contains(counterOption))
			annotationText = annotationText.replace(counterOption, String.valueOf(counter));

		// If the specified Annotation text string contains {VALUE}, replace with current value:
		String valueOption = "{VALUE}";
		if (annotationString.contains(valueOption))
			annotationText = annotationText.replace(valueOption, String.valueOf(value));

		Annotation annotation = new Annotation(annotationType, recNumber, -1L, annotationText);
		if (marker != null)
			annotation.setUserType(marker);

		// Set the y position to that defined by the user:
		annotation.setyPosition(verticalPosition);

		return annotation;
	}
}
