/*
 * Holds a plain copy of one auto-annotation rule for a table row. Bean-style getters and setters
 * carry the fields, and describe builds the multi-line text that the table cells show as a hover
 * tooltip.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationTypes;

/**
 * One row of the auto-annotation table. The table's PropertyValueFactory reads group, channel and
 * condition; id ties the row to its AutoAnnotation.
 */
public class AutoAnnotationTableRowEntry
{
	/**
	 * Equals the id of the AutoAnnotation this row was built from, so the table can find the row
	 * again when that rule is edited.
	 */
	private int id;
	private String group;
	private String channel;
	private String condition;
	private Types.ConditionType conditionType;
	private String annotation;
	private AnnotationTypes annotationType;
	private Types.CountType countType;
	private int count;
	private String marker;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getGroup() { return group; }
	public void setGroup(String group) { this.group = group; }
	public String getChannel() { return channel; }
	public void setChannel(String channel) { this.channel = channel; }
	public String getCondition() { return condition; }
	public void setCondition(String condition) { this.condition = condition; }
	public Types.ConditionType getConditionType() { return conditionType; }
	public void setConditionType(Types.ConditionType conditionType) { this.conditionType = conditionType; }
	public String getAnnotation() { return annotation; }
	public void setAnnotation(String annotation) { this.annotation = annotation; }
	public AnnotationTypes getAnnotationType() { return annotationType; }
	public void setAnnotationType(AnnotationTypes annotationType) { this.annotationType = annotationType; }
	public Types.CountType getCountType() { return countType; }
	public void setCountType(Types.CountType countType) { this.countType = countType; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public String getMarker() { return marker; }
	public void setMarker(String marker) { this.marker = marker; }

	/**
	 * The full description of the rule, shown when the row is hovered.
	 */
	public String describe()
	{
		// With no count type the Repeat line is blank. A counting type adds the count, so type
		// text T with count 3 reads "T 3"; other types show only their text.
		String countText = countType == null ? "" : countType.isCount() ? countType.getType() + " " + count : countType.getType();
		// Only the COMMENT type is labelled Comment; any other or null type is labelled
		// Annotation. The Marker line is left out entirely when marker is null.
		return group + " : " + channel + "\n"
				+ "Condition: " + condition + "\n"
				+ "Repeat: " + countText + "\n"
				+ (annotationType == AnnotationTypes.COMMENT ? "Comment: " : "Annotation: ") + annotation
				+ (marker == null ? "" : "\nMarker: " + marker);
	}
}
