package testsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TitledPane;

/**
 * Test helper: starts the JavaFX toolkit once per test JVM, runs code on the FX thread and finds nodes.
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

	/** The nodes of the type under node, in order, through titled panes' graphics and contents. */
	public static <T extends Node> List<T> find(Node node, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		find(node, type, found);
		return found;
	}

	private static <T extends Node> void find(Node node, Class<T> type, List<T> found)
	{
		if (type.isInstance(node))
			found.add(type.cast(node));
		if (node instanceof TitledPane titledPane && titledPane.getGraphic() != null)
			find(titledPane.getGraphic(), type, found);
		if (node instanceof TitledPane titledPane && titledPane.getContent() != null)
			find(titledPane.getContent(), type, found);
		else if (node instanceof Parent parent)
			parent.getChildrenUnmodifiable().forEach(child -> find(child, type, found));
	}
}
