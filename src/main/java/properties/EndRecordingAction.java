package properties;

/**
 * What happens to a recording when its stream stops.
 */
public enum EndRecordingAction {
	DELETE,
	PRESERVE,
	PROMPT
}
