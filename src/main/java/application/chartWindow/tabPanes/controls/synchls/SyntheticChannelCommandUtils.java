package application.chartWindow.tabPanes.controls.synchls;

import java.util.List;
import java.util.Map;

/**
 * Builds the instrument server commands for synthetic channels, and maps the short group names
 * the server may report to the display groups the application shows.
 */
public class SyntheticChannelCommandUtils
{
	private static final Map<String, String> ABBREVIATED_GROUPS = Map.of(
			"v", "Voltage",
			"volt", "Voltage",
			"i", "Current",
			"a", "Current",
			"amp", "Current",
			"p", "Power",
			"w", "Power",
			"watt", "Power",
			"f", "Freq",
			"hz", "Freq");

	private SyntheticChannelCommandUtils()
	{
	}

	/**
	 * The command that creates a synthetic channel, e.g.
	 * stream synthetic create "Vx2" "Voltage" multiplier(chan(Voltage,12V),Unit,2)
	 */
	public static String generateCreateCommandString(String name, String group, String functionName, List<String> functionArguments)
	{
		return "stream synthetic create \"" + name + "\" \"" + group + "\" " + functionName + "(" + String.join(",", functionArguments) + ")";
	}

	/**
	 * A known abbreviation (any case), e.g. "V" or "W", becomes its display group; any other
	 * group is returned unchanged.
	 */
	public static String convertAbbreviatedGroupToDisplayGroup(String group)
	{
		if (group == null)
			return null;
		return ABBREVIATED_GROUPS.getOrDefault(group.trim().toLowerCase(), group);
	}
}
