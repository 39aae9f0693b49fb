package IO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import command.CmdStruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

import testsupport.Fx;

/**
 * A command to QIS returns, with no reply, when QIS closes the connection instead of answering
 * (rather than waiting for ever while holding the command lock), and a bulk data reply arriving in
 * parts is read whole.
 */
class TCPConnectionNIOTest {

	/** Bytes of the "stream data?" block, its 8-byte header included. */
	private static final int BLOCK_LENGTH = 4008;

	/**
	 * Greets each connection, answers "$list details" with the prompt, hangs up on "$version", and
	 * answers "stream data?" with a block whose second part follows 50 ms after the first.
	 */
	private static void serve(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write("Welcome to QIS\r\n".getBytes(StandardCharsets.US_ASCII));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null && !line.equals("$version")) {
					if (line.equals("stream data?")) {
						byte[] block = ByteBuffer.allocate(BLOCK_LENGTH).putInt(1).putInt(BLOCK_LENGTH).array();
						out.write(block, 0, 1008);
						out.flush();
						Thread.sleep(50);
						out.write(block, 1008, BLOCK_LENGTH - 1008);
					} else {
						out.write(">\r\n".getBytes(StandardCharsets.US_ASCII));
					}
				}
			} catch (IOException | InterruptedException e) {
				// closed by the test
			}
		}
	}

	/**
	 * Runs the body with a QISIOServer connected to the fake server. The server's poll thread calls
	 * into JavaFX, as in the program, where the toolkit runs first.
	 */
	private static void withConnectedServer(ThrowingConsumer<QISIOServer> body) throws Throwable {
		Fx.start();
		int defaultPort = QISServerConnectionBlock.tcpPort;
		try (ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread server = new Thread(() -> serve(serverSocket), "Fake QIS");
			server.setDaemon(true);
			server.start();
			QISServerConnectionBlock.tcpPort = serverSocket.getLocalPort();

			QISIOServer qisIO = new QISIOServer();
			try {
				qisIO.connect("tcp::127.0.0.1:" + serverSocket.getLocalPort());
				assertTrue(qisIO.getConnectedFuture().get(15, TimeUnit.SECONDS));
				body.accept(qisIO);
			} finally {
				qisIO.close();
			}
		} finally {
			QISServerConnectionBlock.tcpPort = defaultPort;
		}
	}

	@Test
	void commandReturnsWhenTheServerHangsUp() throws Throwable {
		withConnectedServer(qisIO -> {
			CmdStruct version = new CmdStruct("$version");
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> qisIO.executeCommand(version));
			assertTrue(version.response.stream().noneMatch(line -> line.startsWith(">")));
		});
	}

	@Test
	void bulkDataArrivingInTwoPartsIsReadWhole() throws Throwable {
		withConnectedServer(qisIO -> {
			CmdStruct data = new CmdStruct("stream data?");
			qisIO.getConnectionBlock().getConnection().executeBulkDataCommand(data);
			assertEquals(BLOCK_LENGTH, data.bBuffer.remaining());
		});
	}
}
