package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationTypes;

/**
 * The annotation an auto-annotation rule adds: its text (which may hold {COUNTER} and {VALUE}),
 * type, marker (null for none) and vertical position (0-1, 1 at the top). It is never satisfied
 * itself.
 */
public class TriggerAnnotation extends TriggerCondition
{
	protected String annotation = "";
	protected AnnotationTypes annotationType = AnnotationTypes.ANNOTATION;
	protected String marker;
	protected double verticalPosition = 1.0;

	public TriggerAnnotation()
	{
		triggerConditionType = Types.TriggerConditionType.ANNOTATION;
	}

	public String getAnnotation()
	{
		return annotation;
	}

	public void setAnnotation(String annotation)
	{
		this.annotation = annotation;
	}

	public AnnotationTypes getAnnotationType()
	{
		return annotationType;
	}

	public void setAnnotationType(AnnotationTypes annotationType)
	{
		this.annotationType = annotationType;
	}

	public String getMarker()
	{
		return marker;
	}

	public void setMarker(String marker)
	{
		this.marker = marker;
	}

	public double getVerticalPosition()
	{
		return verticalPosition;
	}

	public void setVerticalPosition(double verticalPosition)
	{
		this.verticalPosition = verticalPosition;
	}

	@Override
	public String conditionString()
	{
		return annotation;
	}

	@Override
	public boolean isConditionSatisfied(double value, double previousValue)
	{
		return false;
	}

	@Override
	public boolean isConditionSatisfied(double value, double previousValue, long time_nS)
	{
		return false;
	}
}
