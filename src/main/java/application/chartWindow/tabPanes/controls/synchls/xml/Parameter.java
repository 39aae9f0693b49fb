package application.chartWindow.tabPanes.controls.synchls.xml;

/**
 * One argument of a channel function, as described in ChannelFunctions.xml: its name, type
 * (channel, channels, magnitude, timewindow, decimal, int, filter, action or string), a help
 * description, and the multiplier sub-type (scalar or channel) it belongs to, null for all.
 */
public class Parameter
{
	private final String name;
	private final String type;
	private final String description;
	private final String subType;

	public Parameter(String name, String type, String description, String subType)
	{
		this.name = name;
		this.type = type;
		this.description = description;
		this.subType = subType;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public String getSubType()
	{
		return subType;
	}
}
