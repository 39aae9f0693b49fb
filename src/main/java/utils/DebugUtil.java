package utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debugging switches set from the command line, and the debug messages they allow.
 */
public final class DebugUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(DebugUtil.class);

	private static volatile boolean enableFeatureDebug = false;
	private static volatile boolean enableSimpleFileIO = false;
	private static volatile boolean enableDevDebug = false;
	private static volatile boolean enablePerformanceControls = false;
	private static volatile boolean enableDevTools = false;
	private static volatile File mockBreakerSupportFile = null;

	private DebugUtil() {
	}

	public static void setEnableFeatureDebug(boolean enable) {
		enableFeatureDebug = enable;
	}

	public static void setEnableSimpleFileIO(boolean enable) {
		enableSimpleFileIO = enable;
	}

	public static boolean isEnableSimpleFileIO() {
		return enableSimpleFileIO;
	}

	public static void setEnableDevDebug(boolean enable) {
		enableDevDebug = enable;
	}

	public static boolean isEnableDevDebug() {
		return enableDevDebug;
	}

	public static void setEnablePerformanceControls(boolean enable) {
		enablePerformanceControls = enable;
	}

	public static boolean isShowPerformanceControls() {
		return enablePerformanceControls;
	}

	public static void setEnableDevTools(boolean enable) {
		enableDevTools = enable;
	}

	public static boolean isShowDevTools() {
		return enableDevTools;
	}

	/**
	 * The breaker support description chosen from the Debug menu, used in place of the one a
	 * breaker reports.
	 */
	public static void setMockBreakerSupportFile(File file) {
		mockBreakerSupportFile = file;
	}

	public static File getMockBreakerSupportFile() {
		return mockBreakerSupportFile;
	}

	/**
	 * Logs the message when feature debugging is on (-featuredebug).
	 */
	public static void debugMsgln(String msg) {
		if (enableFeatureDebug) {
			LOGGER.info(msg);
		}
	}

	/**
	 * Logs the message when developer debugging is on (-devdebug).
	 */
	public static void devDebugMsgln(String msg) {
		if (enableDevDebug) {
			LOGGER.info(msg);
		}
	}
}
