package testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the instrument-server stand-in (qis/qis.jar, relative to the test working
 * directory app/) as a separate process on a free 127.0.0.1 port, and stops it again.
 */
public final class QisStandIn implements AutoCloseable
{
	private final Process process;
	private final int port;

	private QisStandIn(Process process, int port)
	{
		this.process = process;
		this.port = port;
	}

	/**
	 * Starts the stand-in and returns once it has greeted a first connection.
	 * @throws IOException if the jar is missing or the server doesn't answer within 15 s
	 */
	public static QisStandIn start() throws IOException
	{
		File jar = new File("qis" + File.separator + "qis.jar");
		if (!jar.isFile())
			throw new IOException("QIS stand-in not found: " + jar.getAbsolutePath());
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = probe.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-jar", jar.getAbsolutePath(), "-port=" + port)
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
		QisStandIn qis = new QisStandIn(process, port);
		long deadline = System.currentTimeMillis() + 15_000;
		while (System.currentTimeMillis() < deadline)
		{
			if (!process.isAlive())
				throw new IOException("QIS stand-in exited with code " + process.exitValue());
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
				socket.setSoTimeout(2000);
				InputStream in = socket.getInputStream();
				if (in.read() >= 0)
					return qis;
			}
			catch (IOException e)
			{
				// not listening yet
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		qis.close();
		throw new IOException("QIS stand-in did not answer on port " + port);
	}

	public int getPort()
	{
		return port;
	}

	/** The connection text the program uses for it, "tcp::127.0.0.1:&lt;port&gt;". */
	public String getConnectionString()
	{
		return "tcp::127.0.0.1:" + port;
	}

	/** Stops the process (and waits up to 5 s for it to end). */
	@Override
	public void close()
	{
		process.destroy();
		try
		{
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
