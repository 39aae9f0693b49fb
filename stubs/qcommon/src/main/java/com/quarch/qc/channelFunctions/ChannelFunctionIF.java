// Stand-in for the maker's in-house library qcommon (interface ChannelFunctionIF), written from its callers.
package com.quarch.qc.channelFunctions;

import java.util.regex.Pattern;

/**
 * Definitions shared by synthetic channel functions.
 */
public interface ChannelFunctionIF
{
	/** A channel given as a function argument: "chan(Group,Name)". */
	Pattern CHANNEL_PARAMETER_PATTERN = Pattern.compile("^\\s*chan\\(\\s*[^,()]+?\\s*,\\s*[^,()]+?\\s*\\)\\s*$");
}
