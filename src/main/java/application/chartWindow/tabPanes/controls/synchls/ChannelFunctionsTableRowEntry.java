package application.chartWindow.tabPanes.controls.synchls;

import java.util.ArrayList;
import java.util.List;

/**
 * One synthetic channel: its display name and group, the channel function and its arguments, and
 * the command that creates it on the instrument server. valid is false when an argument no longer
 * names something the server has (a FIR filter it does not list).
 */
public class ChannelFunctionsTableRowEntry
{
	private String channelName;
	private String groupName;
	private String functionName;
	private List<String> functionArguments = new ArrayList<>();
	private String commandExpression;
	private boolean valid = true;

	public String getChannelName() { return channelName; }
	public void setChannelName(String channelName) { this.channelName = channelName; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getFunctionName() { return functionName; }
	public void setFunctionName(String functionName) { this.functionName = functionName; }
	public List<String> getFunctionArguments() { return functionArguments; }
	public void setFunctionArguments(List<String> functionArguments) { this.functionArguments = new ArrayList<>(functionArguments); }
	public String getCommandExpression() { return commandExpression; }
	public void setCommandExpression(String commandExpression) { this.commandExpression = commandExpression; }
	public boolean isValid() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }

	/**
	 * The arguments as shown in the table, e.g. "chan(Voltage,12V), Unit, 2.5".
	 */
	public String getArgumentsText()
	{
		return String.join(", ", functionArguments);
	}
}
