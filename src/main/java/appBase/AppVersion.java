package appBase;

import java.util.regex.Pattern;

/**
 * The name and version of the application, and the version of QIS it is made to work with.
 */
public final class AppVersion {

	private static final String APP_NAME = "QPS";
	private static final String APP_VERSION = "1.45";
	private static final String APP_BUILD = "1";
	private static final String EXPECTED_QIS_VERSION = "1.45";

	/**
	 * A QIS version as QIS reports it: numbers separated by dots, with an optional leading "v",
	 * for example "v1.45" or "1.45.2".
	 */
	public static final Pattern QIS_VERSION_NUMBER_PATTERN = Pattern.compile("v?\\d+(\\.\\d+)+");

	private AppVersion() {
	}

	public static String getAppName() {
		return APP_NAME;
	}

	public static String getAppVersion() {
		return APP_VERSION;
	}

	/**
	 * @return the version with its build, for example "1.45 build 1"
	 */
	public static String getQualifiedAppVersion() {
		return APP_VERSION + " build " + APP_BUILD;
	}

	public static String getExpectedQisVersion() {
		return EXPECTED_QIS_VERSION;
	}

	/**
	 * @param separator put in place of each space of the name
	 * @return the application name as used in file and directory names
	 */
	public static String getAppNameAsFileName(String separator) {
		return APP_NAME.trim().replace(" ", separator);
	}
}
