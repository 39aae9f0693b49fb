package deviceUI;

/**
 * What a chart view shows: a recording (Archive) or a live device not yet streaming (LiveIdle).
 */
public enum ChartMode {
	Archive,
	LiveIdle
}
