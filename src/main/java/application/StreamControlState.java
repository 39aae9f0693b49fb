package application;

/**
 * The states of a stream as driven by the stream controls, with how the record button shows each.
 */
public enum StreamControlState {
	STOPPED("Stopped", "Record", "Start recording", false, false),
	STARTING("Starting", "Stop", "Stop recording", true, false),
	RECORDING("Recording", "Stop", "Stop recording", true, false),
	STOPPING("Stopping", "Stopping", "The recording is stopping", false, true);

	private final String description;
	private final String caption;
	private final String tooltipText;
	private final boolean toggleButtonSelected;
	private final boolean disableControls;

	StreamControlState(String description, String caption, String tooltipText, boolean toggleButtonSelected,
			boolean disableControls) {
		this.description = description;
		this.caption = caption;
		this.tooltipText = tooltipText;
		this.toggleButtonSelected = toggleButtonSelected;
		this.disableControls = disableControls;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the text of the record button: what pressing it does
	 */
	public String getCaption() {
		return caption;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	/**
	 * @return whether the record button shows pressed (a stream is starting or running)
	 */
	public boolean isToggleButtonSelected() {
		return toggleButtonSelected;
	}

	/**
	 * @return whether the record button is disabled (while the stream stops)
	 */
	public boolean isDisableControls() {
		return disableControls;
	}
}
