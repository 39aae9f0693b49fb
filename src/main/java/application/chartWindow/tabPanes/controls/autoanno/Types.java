/*
 * Groups the enums shared by the auto-annotation classes. Each constant of the other three enums
 * carries a display string returned by getType, and CountType's predicates test that string rather
 * than comparing the constant itself.
 */
package application.chartWindow.tabPanes.controls.autoanno;

/**
 * Common types across the Auto Annotation classes:
 */
public class Types
{
	public enum TriggerConditionType
	{
		VALUE("Value"),
		TIME("Time"),
		ANNOTATION("Annotation"),
		NONE("None");

		private String type;

		private TriggerConditionType(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}
	}

	/**
	 * ConditionType specifies the possible relationships between trigger and condition values.
	 * 
	 */
	public enum ConditionType
	{		
		GREATER_THAN_EQUAL_TO(">="),
		LESS_THAN_EQUAL_TO("<="),
		EQUAL_TO("=="),
		ON_RISING("On Rising"),
		ON_FALLING("On Falling"),
		NOT_SPECIFIED("Not Specified");

		private String type;

		private ConditionType(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}
	}

	public enum TitledPaneType
	{
		/**
		 * Unlike the other enums here, these constants carry no display text, so there is no
		 * getType.
		 */
		GROUP_CHANNEL, DIGITAL_VALUE, NON_DIGITAL_VALUE, TIME, ANNOTATION
	};

	public enum CountType
	{
		ONCE("Once"),
		COUNT("Count"),
		NO_LIMIT("No Limit");

		private String type;

		private CountType(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}

		public boolean isOnce()
		{
			return type.equals("Once");
		}

		public boolean isCount()
		{
			return type.equals("Count");
		}

		public boolean isNoLimit()
		{
			return type.equals("No Limit");
		}
	}
};
