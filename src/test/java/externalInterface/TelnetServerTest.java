package externalInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IO.QISIOServer;

import annotations.Annotations;

import appBase.AppVersion;

import application.Globals;
import application.qpsMainData;

import csvUtils.CsvRecordings;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisStandIn;

/**
 * The automation commands, sent over a socket to the running telnet server.
 */
class TelnetServerTest
{
	private static QisStandIn qis;
	private static Socket socket;
	/**
	 * The configured port, saved so stopServer can restore it after the test run changes
	 * TelnetServer.PORT.
	 */
	private static final int TELNET_PORT = TelnetServer.PORT;

	@TempDir
	static File dir;

	@BeforeAll
	static void startServer() throws Exception
	{
		qis = QisStandIn.start();
		QISIOServer qisIO = qis.connect();

		// Binding port 0 gets a free port from the system; the probe is closed before the server
		// binds to that number.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			TelnetServer.PORT = probe.getLocalPort();
		}
		Thread server = new Thread(new TelnetServer(qisIO));
		server.setDaemon(true);
		server.start();
		qpsMainData.cmdLineArgsProcessedLatch.countDown();
		// The server reports ready through its latch; the test waits at most 20 seconds for it.
		assertTrue(qpsMainData.controlServerProcessedLatch.await(20, TimeUnit.SECONDS));

		socket = new Socket("127.0.0.1", TelnetServer.PORT);
		// A 30-second read timeout makes a missing prompt fail the test instead of blocking it.
		socket.setSoTimeout(30_000);
		// On connecting, the server sends a bare prompt with no text before it.
		assertEquals(">", readReply());
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		CsvRecordings.close();
		Globals.annotations = null;
		socket.close();
		TelnetServer.shutdownServer(true);
		qis.close();
		TelnetServer.PORT = TELNET_PORT;
	}

	/**
	 * Reads characters until a ">" that starts the reply or follows a newline, so "A>B\r\n>" stops
	 * only at the final one; at end of stream it returns what it has read.
	 */
	private static String readReply() throws Exception
	{
		InputStream in = socket.getInputStream();
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0)
		{
			sb.append((char) c);
			if (c == '>' && (sb.length() == 1 || sb.charAt(sb.length() - 2) == '\n'))
				break;
		}
		return sb.toString();
	}

	private static String send(String line) throws Exception
	{
		OutputStream out = socket.getOutputStream();
		// Each command is written as one UTF-8 line ending in CRLF.
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return readReply();
	}

	@Test
	void generalCommandsAnswer() throws Exception
	{
		assertEquals(AppVersion.getQualifiedAppVersion() + "\r\n>", send("$version"));
		assertEquals("[hello there]\r\n>", send("$echo hello there"));
		assertTrue(send("$help").startsWith("Available Commands:\r\n"));
		assertTrue(send("$bogus").startsWith("Fail: Bad command"));
		assertEquals("OK\r\n>", send("$take snapshot"));
		// An extra argument is rejected, so the server keeps running.
		assertEquals("Fail: Too many arguments specified\r\n>", send("$shutdown now"));
	}

	@Test
	void commandWordsMayBeSeparatedByMoreThanOneSpace() throws Exception
	{
		assertEquals("Connected\r\n>", send("$qis  status"));
	}

	@Test
	void otherLinesGoToTheInstrumentServer() throws Exception
	{
		assertEquals("Connected\r\n>", send("$qis status"));
		String list = send("$list");
		assertFalse(list.startsWith("Fail"), list);
		assertTrue(list.endsWith("\r\n>"));
		assertFalse(send("$scan").startsWith("Fail"));
		assertEquals("Hello\r\n>", send("USB::QTL1999-02-001 hello?"));
		assertEquals("Fail: Invalid device ID\r\n>", send("$connect USB::NOPE"));
		// With no device connected, the reply is only the prompt.
		assertEquals(">", send("$connected"));
	}

	@Test
	void streamCommandsWithoutADevice() throws Exception
	{
		assertEquals("Stopped\r\n>", send("$stream state"));
		assertEquals("Fail: Command did not process correctly\r\nStream not running\r\n>", send("$stop stream"));
		assertTrue(send("$start stream /tmp/rec").startsWith("Fail: No connected device"));
		assertEquals("Fail: Command did not process correctly\r\nNo attached data source\r\n>", send("$get stats"));
		// a path with "-" in it is not taken for an option
		assertTrue(send("$save csv \"" + dir + "/a-b.csv\" -lall").contains("Error Accessing Statistics"));
	}

	@Test
	void recordingCommandsWorkOnTheOpenRecording() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		CsvRecordings.openInChart(rec);

		assertEquals("A:current:mA\r\nB:voltage:mV\r\nOK\r\n>", send("$channels"));
		// Each row gives the record number, the time, and the value of every channel, separated by
		// spaces; "l3" asks for three records.
		assertEquals("0 1 10\r\n1 2 20\r\n2 3 30\r\n>", send("$read 0 l3"));
		assertEquals("OK\r\n>", send("$hide channel A:current"));
		assertEquals("OK\r\n>", send("$show channel A:current"));
		// A channel name must match in full; a shortened name is rejected.
		assertTrue(send("$hide channel A:curr").startsWith("Fail: Argument value is invalid"));

		String stats = send("$get custom stats range 0 l4");
		assertTrue(stats.startsWith("Start,End,"), stats);
		assertTrue(stats.contains("current A Min"), stats);

		Globals.annotations = new Annotations(rec.getAbsolutePath(), 1000);
		assertEquals("OK\r\n>", send("$annotate e0:00:00.000002 first note"));
		// a comment may have no text
		assertEquals("OK\r\n>", send("$comment e0:00:00.000003"));
		assertEquals(2, Globals.annotations.getSortedAnnotationList().size());
		// With one record per microsecond in this recording, the note at 2 uS falls on record 2.
		assertEquals(2, Globals.annotations.getSortedAnnotationList().getFirst().getStartRecordNumber());
		// the chart's data set spans the recording: its end is one past the last record (4)
		Globals.chartWindowClass.getDatasetEndRecNo().set(5);
		String grid = send("$get stats");
		assertTrue(grid.startsWith("Text,Start,End,"), grid);
		// the last section ends at the last record (4 uS)
		assertTrue(grid.contains("\r\nfirst note,2,4,"), grid);

		assertEquals("OK\r\n>", send("$create channel X custom mA no"));
		// a UNIX time (mS) maps to records through the index's timestamp, taken at its first record
		Properties index = new Properties();
		try (FileReader in = new FileReader(new File(rec, "data000.dat")))
		{
			index.load(in);
		}
		// The value 7 is logged at the index's timestamp, which falls on record 0, and 5 at record
		// 2; the read then shows 6 in row 1, midway between them.
		assertEquals("OK\r\n>", send("$log X custom " + index.getProperty("timeStamp_mS") + " 7"));
		assertEquals("OK\r\n>", send("$log X custom e0:00:00.000002 5"));
		assertEquals("0 1 10 7\r\n1 2 20 6\r\n2 3 30 5\r\n>", send("$read 0 l3"));
	}

	@Test
	void readGivesASlowerGroupsValueAtEachRowsTime() throws Exception
	{
		// Channel C has a value only on even rows, so it is the slower group.
		File rec = CsvRecordings.recording(dir, "multi", "Time uS,A current mA,C slow V\n"
				+ "0,1,100\n1,2,\n2,3,300\n3,4,\n4,5,500\n5,6,\n");
		CsvRecordings.openInChart(rec);
		// before any other command has read the new recording
		Globals.annotations = new Annotations(rec.getAbsolutePath(), 1000);
		assertEquals("OK\r\n>", send("$comment e0:00:00.000001 seen"));

		// Rows 1 and 3 have no sample of C, and show its last earlier value: 100, then 300.
		assertEquals("0 1 100\r\n1 2 100\r\n2 3 300\r\n3 4 300\r\n>", send("$read 0 l4"));
	}
}
