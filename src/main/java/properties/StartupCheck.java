package properties;

/**
 * An issue found while starting, shown to the user once the main window is up.
 */
public class StartupCheck {

	private final String type;
	private final String message;
	private final String timeStamp;

	public StartupCheck(String type, String message, String timeStamp) {
		this.type = type;
		this.message = message;
		this.timeStamp = timeStamp;
	}

	public String getMessage() {
		return message;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
}
