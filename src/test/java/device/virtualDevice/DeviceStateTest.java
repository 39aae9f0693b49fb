/*
 * Drives a VirtualDevice through a TableDevice channel that records every command sent to it and
 * answers only the commands found in its reply table. Each test shuts the device down first and
 * then calls the stream, the state poller or the Device menu actions directly. Tests move the
 * device from one state to another by changing the table between calls. The last test also builds
 * enough of a chart window for resetToDefaultState to reach the sample-time boxes.
 */
package device.virtualDevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import command.CmdStruct;
import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.base.TabManager;
import application.sampleTime.SampleTimeController;
import deviceUI.ChartMode;
import deviceUI.Device;
import deviceUIControllerInterface.DeviceUIController;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import testsupport.Fx;

/**
 * A live device's commands, stream availability and state polling, against a device channel that
 * answers from a table.
 */
class DeviceStateTest {

	private static final String DEV = "USB::QTL1999-02-001";

	/** Answers "DEV command" from the table; unknown commands get no reply at all. */
	private static class TableDevice extends DeviceUIController {
		/**
		 * Keys are the command text after the device name and one space; sent keeps each full
		 * command in the order it was issued.
		 */
		final Map<String, List<String>> replies = new HashMap<>();
		final List<String> sent = new ArrayList<>();

		TableDevice() {
			super(null);
		}

		@Override
		public void executeCommand(CmdStruct cmd) {
			sent.add(cmd.command);
			// Strips the device name plus its separating space, so "USB::QTL1999-02-001 *tst?"
			// looks up "*tst?"; a command shorter than that prefix would throw here.
			List<String> reply = replies.get(cmd.command.substring(DEV.length() + 1));
			if (reply != null) {
				// Known replies get the ">" prompt appended after their lines; an unknown command
				// leaves the response empty, which the device layer sees as no answer.
				cmd.response.addAll(reply);
				cmd.response.add(">");
			}
		}
	}

	private static VirtualDevice device(TableDevice channel) {
		return new VirtualDevice(DEV, channel, "DeviceConfig", "QTL1999.xml", ChartMode.LiveIdle);
	}

	@Test
	void streamAvailabilityFollowsTheDeviceAndServerReplies() {
		TableDevice channel = new TableDevice();
		VirtualDevice device = device(channel);
		device.shutdown();
		DeviceStream stream = device.getDeviceStream();

		// With an empty table "*tst?" gets no reply at all, which is reported as the device not
		// responding.
		assertEquals(DeviceStream.StreamAvailability.DEVICE_NO_RESPONSE, stream.queryAvailability());

		channel.replies.put("*tst?", List.of("OK"));
		channel.replies.put("stream?", List.of("Stopped"));
		assertEquals(DeviceStream.StreamAvailability.AVAILABLE, stream.queryAvailability());

		channel.replies.put("stream?", List.of("Running"));
		assertEquals(DeviceStream.StreamAvailability.QIS_ALREADY_STREAMING, stream.queryAvailability());
		channel.replies.put("stream stop", List.of("OK"));
		// The takeover still returns false here, but the stop command must have gone out to the
		// device.
		assertFalse(stream.attemptTakeover());
		assertTrue(channel.sent.contains(DEV + " stream stop"));

		// A self-test answer that begins with "FAIL: Device invalid" is classed apart from a
		// missing reply.
		channel.replies.put("*tst?", List.of("FAIL: Device invalid or no longer valid"));
		assertEquals(DeviceStream.StreamAvailability.DEVICE_INVALID, stream.queryAvailability());
	}

	@Test
	void pollReportsTheSelfTestWithoutThePrompt() {
		TableDevice channel = new TableDevice();
		channel.replies.put("*tst?", List.of("FAIL", "Rail out of range=3.4"));
		channel.replies.put("run:int?", List.of("0"));
		VirtualDevice device = device(channel);
		device.shutdown();
		List<DeviceProperties> seen = new ArrayList<>();
		// The poller hands each result to its listeners, so seen collects the properties produced
		// by poll.
		device.getDeviceStatePoller().addDevicePropertiesListener(seen::add);

		device.getDeviceStatePoller().poll();

		DeviceProperties properties = seen.getFirst();
		assertEquals("FAIL", properties.getTestState());
		// Both reply lines are kept, and the ">" that TableDevice adds is not part of the
		// response.
		assertEquals(List.of("FAIL", "Rail out of range=3.4"), properties.getTestStateResponse());
		assertEquals("0", properties.getInterruptState());
		// A failing self-test still counts as a valid connection, because the device did reply.
		assertTrue(properties.getIsValidConnection());
	}

	@Test
	void deviceMenuResetsSendTheirCommands() {
		TableDevice channel = new TableDevice();
		channel.replies.put("conf:def state", List.of("OK"));
		channel.replies.put("conf:def factory", List.of("OK"));
		VirtualDevice virtualDevice = device(channel);
		virtualDevice.shutdown();
		Device device = new Device(virtualDevice);

		device.resetToDefaultState();
		device.resetToFactoryState();

		// sent holds exactly these two commands, in call order, so neither reset issues any query
		// of its own.
		assertEquals(List.of(DEV + " conf:def state", DEV + " conf:def factory"), channel.sent);
	}

	@Test
	void resetToDefaultStateShowsTheDevicesSampleTimesAgain() throws Exception {
		TableDevice channel = new TableDevice();
		channel.replies.put("conf:def state", List.of("OK"));
		// An averaging of 4 on both groups is what makes the boxes start at 16uS below.
		channel.replies.put("record:averaging:group 0?", List.of("4"));
		channel.replies.put("record:averaging:group 1?", List.of("4"));
		VirtualDevice virtualDevice = device(channel);
		virtualDevice.shutdown();
		// the chart window's tabs and its sample-time boxes, as the window builds them for the device
		SampleTimeController sampleTime = new SampleTimeController(virtualDevice, null);
		// resetToDefaultState finds the window through Globals.chartWindowClass, so the private
		// tab manager and sample-time controller are set by reflection on the FX thread; the
		// global is cleared in finally so later tests do not see it.
		Globals.chartWindowClass = Fx.call(() -> {
			ChartWindowController chartWindow = new ChartWindowController();
			Field tabs = ChartWindowController.class.getDeclaredField("tabManager");
			Field sampleTimes = ChartWindowController.class.getDeclaredField("sampleTimeController");
			tabs.setAccessible(true);
			sampleTimes.setAccessible(true);
			tabs.set(chartWindow, new TabManager(new HBox(), new TabPane(), new Pane(), new VBox(), new Pane(), new TabPane()));
			sampleTimes.set(chartWindow, sampleTime);
			sampleTime.initializeGuiControls(new HBox());
			sampleTime.initializeControlListeners();
			return chartWindow;
		});
		try {
			// One box per averaging group: both show 16uS while each group reports averaging 4.
			assertEquals(List.of("16uS", "16uS"), Fx.call(() -> sampleTime.getSampleTimeControl().comboBoxes().stream().map(ComboBox::getValue).toList()));
			// the default state has no averaging
			channel.replies.put("record:averaging:group 0?", List.of("0"));
			channel.replies.put("record:averaging:group 1?", List.of("0"));
			// The reset runs on the FX thread because it updates the combo boxes; after it both
			// groups read 0 and show 4uS.
			Fx.run(new Device(virtualDevice)::resetToDefaultState);
			assertEquals(List.of("4uS", "4uS"), Fx.call(() -> sampleTime.getSampleTimeControl().comboBoxes().stream().map(ComboBox::getValue).toList()));
		} finally {
			Globals.chartWindowClass = null;
		}
	}
}
