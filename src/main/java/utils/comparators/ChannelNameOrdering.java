package utils.comparators;

/**
 * The orders in which channel names are sorted.
 */
public enum ChannelNameOrdering {
	/**
	 * The order a device lists its channels in: text alphabetically, numbers within the names by
	 * value (so "ch2" comes before "ch10").
	 */
	DEVICE_ORDERING
}
