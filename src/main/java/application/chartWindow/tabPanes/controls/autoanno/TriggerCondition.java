package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;

/**
 * Base of the parts of an auto-annotation rule: a value condition, a time condition, or the
 * annotation to add (TriggerAnnotation). The count type and count of the governing condition
 * decide when the rule is complete.
 */
public abstract class TriggerCondition
{
	protected Types.TriggerConditionType triggerConditionType = Types.TriggerConditionType.NONE;
	protected Types.ConditionType conditionType = Types.ConditionType.NOT_SPECIFIED;
	protected Types.CountType countType = Types.CountType.ONCE;
	protected int count = 1;

	public abstract String conditionString();

	public abstract boolean isConditionSatisfied(double value, double previousValue);

	public abstract boolean isConditionSatisfied(double value, double previousValue, long time_nS);

	/**
	 * Builds the annotation added when the condition fires, with {COUNTER} and {VALUE} in the text
	 * replaced by the counter and the data value.
	 */
	public Annotation generateAnnotation(double value, double prevDataValue, int counter, long recNumber,
			String annotationString, AnnotationTypes annotationType, String marker, double verticalPosition)
	{
		String annotationText = annotationString.replace("{COUNTER}", String.valueOf(counter)).replace("{VALUE}", String.valueOf(value));
		Annotation annotation = new Annotation(annotationType, recNumber, -1L, annotationText);
		if (marker != null)
			annotation.setUserType(marker);
		annotation.setyPosition(verticalPosition);
		return annotation;
	}

	public Types.ConditionType getConditionType()
	{
		return conditionType;
	}

	public void setConditionType(Types.ConditionType conditionType)
	{
		this.conditionType = conditionType;
	}

	public Types.CountType getCountType()
	{
		return countType;
	}

	public void setCountType(Types.CountType countType)
	{
		this.countType = countType;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
