package IO;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RenlaTra.CmdStruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/**
 * A command to QIS returns, with no reply, when QIS closes the connection instead of answering
 * (rather than waiting for ever while holding the command lock).
 */
class TCPConnectionNIOTest {

	/**
	 * Greets each connection, answers "$list details" with the prompt, and hangs up on "$version".
	 */
	private static void serve(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write("Welcome to QIS\r\n".getBytes(StandardCharsets.US_ASCII));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null && !line.equals("$version")) {
					out.write(">\r\n".getBytes(StandardCharsets.US_ASCII));
				}
			} catch (IOException e) {
				// closed by the test
			}
		}
	}

	@Test
	void commandReturnsWhenTheServerHangsUp() throws Exception {
		// the server's poll thread calls into JavaFX, as in the program, where the toolkit runs first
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

				CmdStruct version = new CmdStruct("$version");
				assertTimeoutPreemptively(Duration.ofSeconds(20), () -> qisIO.executeCommand(version));
				assertTrue(version.response.stream().noneMatch(line -> line.startsWith(">")));
			} finally {
				qisIO.close();
			}
		} finally {
			QISServerConnectionBlock.tcpPort = defaultPort;
		}
	}
}
