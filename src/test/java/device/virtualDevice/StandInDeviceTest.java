package device.virtualDevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import IO.QISIOServer;
import command.CmdStruct;
import command.DeviceResponseObject;
import breaker.controller.HardwareBreakerController;
import breaker.model.LegacyBreakerSupport;
import breaker.model.support.BreakerSupport;
import deviceUI.ChartMode;
import deviceUIControllerInterface.DeviceInfoBase;
import deviceUIControllerInterface.DeviceUIController;
import testsupport.QisStandIn;

/**
 * The device layer against the instrument-server stand-in: a streaming module described by its
 * "config:supports?" reply, and a breaker found from its identity versions and driven by the
 * breaker controller.
 */
class StandInDeviceTest {

	private static QisStandIn qis;
	private static QISIOServer qisIO;

	@BeforeAll
	static void connect() throws Exception {
		qis = QisStandIn.start();
		qisIO = qis.connect();
		assertTrue(qisIO.isConnected());
	}

	@AfterAll
	static void disconnect() {
		qisIO.close();
		qis.close();
	}

	/**
	 * Sends one command over the shared connection and returns its reply as
	 * DeviceResponseObject.responseLines splits it.
	 */
	private static List<String> reply(String command) {
		CmdStruct cmd = new CmdStruct(command);
		qisIO.executeCommand(cmd);
		return DeviceResponseObject.responseLines(cmd.response);
	}

	@Test
	void streamingModuleDescribedByItsLiveConfiguration() {
		String dev = "USB::QTL1999-02-001";
		// Joined without separators, as qpsMainController builds the live configuration.
		String liveXML = String.join("", reply(dev + " config:supports?"));
		// This constructor takes the description text itself rather than a directory and file
		// name.
		VirtualDevice device = new VirtualDevice(dev, new DeviceUIController(qisIO), liveXML, ChartMode.LiveIdle);
		try {
			assertTrue(device.getIdentity().isPAM());
			assertEquals("PCIe Gen4 fixture", device.getFixture().getFixtureChannels().getFixtureName());
			assertEquals(DeviceStream.StreamAvailability.AVAILABLE, device.getDeviceStream().queryAvailability());
			assertEquals("OK", device.getDeviceStatePoller().poll().getTestState());
			assertEquals("QTL1999.xml", new DeviceInfoBase(dev, "PAM").getXMLFileName());
		} finally {
			device.shutdown();
		}
	}

	@Test
	void breakerFoundFromItsVersionsAndDrivenThroughTheServer() throws Exception {
		String dev = "USB::QTL2100-01-001";
		DeviceInfoBase info = new DeviceInfoBase(dev, "Breaker");
		info.parseIdentity(reply(dev + " *idn?"));
		// Each version is the second comma-separated field of its identity entry, parsed as a
		// double.
		double firmware = Double.parseDouble(info.getIDNValue("Processor").split(",")[1]);
		double fpga = Double.parseDouble(info.getIDNValue("FPGA 1").split(",")[1]);
		BreakerSupport support = LegacyBreakerSupport.getInstance().getBreakerSupport(dev, firmware, fpga);
		assertEquals("Breaker Module", support.getName());

		List<String> errors = new ArrayList<>();
		// Every controller command is prefixed with the device name and a space, run on the
		// server, and wrapped as a DeviceResponseObject.
		HardwareBreakerController controller = new HardwareBreakerController(command -> {
			CmdStruct cmd = new CmdStruct(dev + " " + command);
			qisIO.executeCommand(cmd);
			return new DeviceResponseObject(cmd);
		}, support, errors::add);
		controller.initialize();
		controller.pull();
		controller.setLaneWidth("x8");
		controller.setSignalSource("PERST", 4);
		controller.refresh();

		// After pull, the module reports itself as not plugged.
		assertFalse(controller.getState().plugged);
		assertEquals("x8", controller.getState().laneWidth);
		assertEquals(4, controller.getState().signalSources.get("PERST"));
		assertTrue(controller.measure("selfvoltage").endsWith(" V"));
		assertEquals(List.of(), errors);
	}
}
