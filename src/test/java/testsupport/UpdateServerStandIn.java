package testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs the update-server stand-in (../stubs/updateserver/target/update-server.jar, relative to
 * the test working directory app/) as a separate process on a free 127.0.0.1 port, serving a folder.
 */
public final class UpdateServerStandIn implements AutoCloseable
{
	private final Process process;
	private final String address;

	private UpdateServerStandIn(Process process, String address)
	{
		this.process = process;
		this.address = address;
	}

	/** Starts the stand-in on the folder and returns once it serves (it prints its address when it does). */
	public static UpdateServerStandIn start(Path folder) throws IOException
	{
		File jar = new File(".." + File.separator + "stubs" + File.separator + "updateserver" + File.separator + "target"
				+ File.separator + "update-server.jar");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-jar", jar.getAbsolutePath(), folder.toString(), "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
		Matcher matcher = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)/").matcher(line == null ? "" : line);
		if (!matcher.find())
		{
			process.destroyForcibly();
			throw new IOException("update-server stand-in did not start: " + jar.getAbsolutePath());
		}
		return new UpdateServerStandIn(process, matcher.group(1));
	}

	/** "http://127.0.0.1:&lt;port&gt;" */
	public String getAddress()
	{
		return address;
	}

	/** Stops the process (and waits up to 5 s for it to end). */
	@Override
	public void close()
	{
		process.destroy();
		try
		{
			process.waitFor(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
