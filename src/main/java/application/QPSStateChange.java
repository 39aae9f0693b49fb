package application;

/**
 * How the main window's source is changing: a first connection or recording, or a change from one
 * to another.
 */
public enum QPSStateChange {
	INITIAL,
	NEW_CONNECTION,
	NEW_ARCHIVE,
	CHANGING_CONNECTION,
	CHANGING_ARCHIVE,
	CHANGING_ARCHIVE_TO_CONNECTION,
	CHANGING_CONNECTION_TO_ARCHIVE;

	public boolean isInitial() {
		return this == INITIAL;
	}

	public boolean isNewConnection() {
		return this == NEW_CONNECTION;
	}

	public boolean isNewArchive() {
		return this == NEW_ARCHIVE;
	}

	public boolean isChangingConnection() {
		return this == CHANGING_CONNECTION;
	}

	public boolean isChangingArchive() {
		return this == CHANGING_ARCHIVE;
	}

	public boolean isChangingFromArchiveToConnection() {
		return this == CHANGING_ARCHIVE_TO_CONNECTION;
	}

	public boolean isChangingFromConnectionToArchive() {
		return this == CHANGING_CONNECTION_TO_ARCHIVE;
	}
}
