package testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import IO.QISIOServer;
import IO.QISServerConnectionBlock;

/**
 * Test helper: runs the instrument-server stand-in (qis/qis.jar, relative to the test working
 * directory app/) as a separate process on a free 127.0.0.1 port, and stops it again.
 */
public final class QisStandIn implements AutoCloseable
{
	private final Process process;
	private final int port;
	/** The program's QIS port before connect() pointed it here; close() puts it back. */
	private Integer savedPort;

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

	/**
	 * Points the program's QIS port at the stand-in, as -qisport does, and connects a QISIOServer to it,
	 * waiting up to 10 s. The JavaFX toolkit is started first: the server's poll thread calls into it, as in
	 * the program, where the toolkit runs first.
	 */
	public QISIOServer connect() throws InterruptedException
	{
		Fx.start();
		savedPort = QISServerConnectionBlock.tcpPort;
		QISServerConnectionBlock.tcpPort = port;
		QISIOServer qisIO = new QISIOServer();
		qisIO.connect(getConnectionString());
		long deadline = System.currentTimeMillis() + 10_000;
		while (!qisIO.isConnected() && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		return qisIO;
	}

	/** Stops the process (and waits up to 5 s for it to end), and puts back the port that connect() changed. */
	@Override
	public void close()
	{
		if (savedPort != null)
			QISServerConnectionBlock.tcpPort = savedPort;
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
