package testsupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Test helper: starts the JavaFX toolkit once per test JVM and runs code on the FX thread.
 */
public final class Fx
{
	private static boolean started;

	private Fx()
	{
	}

	/** Starts the toolkit unless it already runs; it stays up when its last window closes. */
	public static synchronized void start()
	{
		if (started)
			return;
		try
		{
			Platform.startup(() -> { });
		}
		catch (IllegalStateException e)
		{
			// already started (by another helper or test)
		}
		Platform.setImplicitExit(false);
		started = true;
	}

	/** Runs the callable on the FX thread and returns its result, rethrowing what it throws (30 s limit). */
	public static <T> T call(Callable<T> callable) throws Exception
	{
		start();
		if (Platform.isFxApplicationThread())
			return callable.call();
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		try
		{
			return task.get(30, TimeUnit.SECONDS);
		}
		catch (ExecutionException e)
		{
			if (e.getCause() instanceof Exception cause)
				throw cause;
			if (e.getCause() instanceof Error error)
				throw error;
			throw e;
		}
	}

	/** Runs the action on the FX thread and waits for it. */
	public static void run(Runnable action) throws Exception
	{
		call(() -> {
			action.run();
			return null;
		});
	}
}
