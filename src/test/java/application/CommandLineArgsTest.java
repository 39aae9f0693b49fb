/*
 * Checks command-line parsing in three ways. A full set of valid options must land in the shared
 * AppProperties singleton, DebugUtil and Globals. Bad options must make parse() return false and
 * set a given errMsg. A bare serial given to -connect must still let the launched program open its
 * connection window from File > New Connection. The first test saves and restores the global
 * settings it changes, and the last one runs qpsMain.main on its own thread, polls with waitFor,
 * and shuts the server down on the FX thread.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.scene.control.MenuBar;

import properties.AppProperties;

import testsupport.Fx;

import utils.DebugUtil;

/**
 * The start's command-line options, as parsed by CommandLineArgs into the settings and switches, and
 * a bad -connect as the started program takes it.
 */
class CommandLineArgsTest {

	@Test
	void optionsReachTheSettings() {
		// Saved before parsing because parse() writes straight into the AppProperties singleton,
		// which later tests also read.
		int port = AppProperties.getInstance().getPort();
		int qisRestPort = AppProperties.getInstance().getQisRestPort();
		try {
			parseOptions();
		} finally {
			// Restoring in finally means a failed assertion still does not leave ports 9950/9790,
			// devtools and hidden CCS set for other tests.
			AppProperties.getInstance().setPort(port);
			AppProperties.getInstance().setQisRestPort(qisRestPort);
			DebugUtil.setEnableDevTools(false);
			Globals.hideCCS = false;
		}
	}

	/**
	 * Every checked effect comes from parse() itself, as a side effect on the singletons, apart
	 * from the log level and connect string it keeps.
	 */
	private static void parseOptions() {
		CommandLineArgs args = new CommandLineArgs(new String[] {"-port", "9950", "-qisrestport", "9790",
				"-devtools", "-ccs", "HIDE", "-loglevel", "DEBUG", "-connect", "USB::QTL1999-02-001"});

		assertTrue(args.parse());
		assertEquals(9950, AppProperties.getInstance().getPort());
		assertEquals(9790, AppProperties.getInstance().getQisRestPort());
		// -qisrestport also marks the port as explicitly given, not only stores its value.
		assertTrue(AppProperties.getInstance().isQisRestPortSpecified());
		assertTrue(DebugUtil.isShowDevTools());
		assertTrue(Globals.hideCCS);
		assertTrue(args.contains_loglevel());
		assertEquals(Level.DEBUG, args.getLogLevel());
		assertEquals("USB::QTL1999-02-001", args.getConnectDeviceString());
		// A count of zero shows that a successful parse() counts the shared latch down.
		assertEquals(0, qpsMainData.cmdLineArgsProcessedLatch.getCount());
	}

	@Test
	void invalidOptionsAreRejected(@TempDir Path dir) throws Exception {
		// The file exists, so the rejection comes from its .txt extension, as the asserted message
		// says.
		File notQps = Files.writeString(dir.resolve("recording.txt"), "x").toFile();

		CommandLineArgs open = new CommandLineArgs(new String[] {"-open", notQps.getAbsolutePath()});
		assertFalse(open.parse());
		assertEquals("-open: specified file extension is not .qps", open.getErrMsg());
		assertFalse(open.isValidOpen());

		CommandLineArgs devtools = new CommandLineArgs(new String[] {"-devtools", "on"});
		assertFalse(devtools.parse());
		assertEquals("-devtools: invalid option", devtools.getErrMsg());

		// -ccs and -open exclude each other; the parser reports it itself, so errMsg stays empty.
		File qps = Files.writeString(dir.resolve("rec.qps"), "x").toFile();
		CommandLineArgs both = new CommandLineArgs(new String[] {"-ccs", "MIN", "-open", qps.getAbsolutePath()});
		assertFalse(both.parse());
		assertEquals("", both.getErrMsg());
	}

	/**
	 * Polls every 200 ms for up to 30 s, then evaluates the condition once more so that a timeout
	 * fails the test instead of falling through.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertTrue(condition.call());
	}

	private static String freePort() throws Exception {
		// Binding port 0 on loopback lets the OS choose an unused port, and try-with-resources
		// closes the probe before the number is returned.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return String.valueOf(probe.getLocalPort());
		}
	}

	/** A bare serial is no connection string: File > New Connection then shows the connection window. */
	@Test
	void badConnectAtTheStartLeavesNewConnectionToTheConnectionWindow() throws Exception {
		// Fresh ports keep the launched program from binding the same ports as another test or a
		// running instance.
		String[] args = {"-port", freePort(), "-qisport", freePort(), "-connect", "QTL1999-02-001"};
		// The program launches the FX toolkit itself.
		Thread program = new Thread(() -> qpsMain.main(args), "program");
		// A daemon thread does not keep the JVM alive, since main may not return while the window
		// is open.
		program.setDaemon(true);
		program.start();
		try {
			// primaryStage is null-checked on the test thread, and isShowing is then read on the
			// FX thread through Fx.call.
			waitFor(() -> Globals.primaryStage != null && Fx.call(() -> Globals.primaryStage.isShowing()));
			// Finds the menu bar by style class and the item by id mnuNew, then fires it on the FX
			// thread as a click would; orElseThrow fails inside runLater if the item is absent.
			Platform.runLater(() -> ((MenuBar) Globals.primaryStage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
					.flatMap(m -> m.getItems().stream()).filter(i -> "mnuNew".equals(i.getId())).findFirst().orElseThrow().fire());
			waitFor(() -> Fx.call(() -> Globals.ccsStage.isShowing()));
		} finally {
			// Runs whether or not the waits passed, so the QIS server started by main is shut
			// down.
			Fx.call(() -> {
				Globals.qpsMainController.shutdownQIS();
				return null;
			});
		}
	}
}
