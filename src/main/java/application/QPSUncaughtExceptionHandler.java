package application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs every exception that reaches the top of a thread without being caught.
 */
public class QPSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(QPSUncaughtExceptionHandler.class);

	public static void registerHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new QPSUncaughtExceptionHandler());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		LOGGER.error("Uncaught exception in thread \"" + thread.getName() + "\"", throwable);
	}
}
