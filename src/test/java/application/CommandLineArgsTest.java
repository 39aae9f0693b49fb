package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;

import utils.DebugUtil;

/**
 * The start's command-line options, as parsed by CommandLineArgs into the settings and switches.
 */
class CommandLineArgsTest {

	@Test
	void optionsReachTheSettings() {
		int port = AppProperties.getInstance().getPort();
		int qisRestPort = AppProperties.getInstance().getQisRestPort();
		try {
			parseOptions();
		} finally {
			AppProperties.getInstance().setPort(port);
			AppProperties.getInstance().setQisRestPort(qisRestPort);
			DebugUtil.setEnableDevTools(false);
			Globals.hideCCS = false;
		}
	}

	private static void parseOptions() {
		CommandLineArgs args = new CommandLineArgs(new String[] {"-port", "9950", "-qisrestport", "9790",
				"-devtools", "-ccs", "HIDE", "-loglevel", "DEBUG", "-connect", "USB::QTL1999-02-001"});

		assertTrue(args.parse());
		assertEquals(9950, AppProperties.getInstance().getPort());
		assertEquals(9790, AppProperties.getInstance().getQisRestPort());
		assertTrue(AppProperties.getInstance().isQisRestPortSpecified());
		assertTrue(DebugUtil.isShowDevTools());
		assertTrue(Globals.hideCCS);
		assertTrue(args.contains_loglevel());
		assertEquals(Level.DEBUG, args.getLogLevel());
		assertEquals("USB::QTL1999-02-001", args.getConnectDeviceString());
		assertEquals(0, qpsMainData.cmdLineArgsProcessedLatch.getCount());
	}

	@Test
	void invalidOptionsAreRejected(@TempDir Path dir) throws Exception {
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
}
