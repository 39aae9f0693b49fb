package CCS;

/**
 * The ways a device can be reached through the instrument server. The code is the prefix of a
 * device string ("USB::QTL1999-02-001"), the text is what the connection column shows.
 */
public enum ConnectionOptions {
	USB("USB", "USB"),
	TCP("TCP", "LAN"),
	REST("REST", "REST"),
	VIRT("VIRT", "Virtual");

	private final String code;
	private final String text;

	ConnectionOptions(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	/**
	 * Case is ignored; null when the code is unknown.
	 */
	public static ConnectionOptions getByCode(String code) {
		if (code == null) {
			return null;
		}
		for (ConnectionOptions option : values()) {
			if (option.code.equalsIgnoreCase(code.trim())) {
				return option;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
