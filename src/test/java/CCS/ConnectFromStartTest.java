package CCS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import application.ChartWindowController;
import application.StreamControlState;
import application.Globals;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.TriggeringTabPane;
import application.qpsMain;
import application.userMessages.UserMessageDialog;
import csvUtils.CsvRecordings;
import archive.Archive;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * From the program's start, with the instrument-server stand-in it starts: the connection window
 * lists the power analysis module, Connect opens its chart window, the Device and Properties menus
 * act on it, a device fault is shown and reset, and closing it tells the server, and a second stream
 * in its window draws only its own annotations; a programmable power module's Output tab and power
 * switch act on it; a breaker measure module opens its chart, and a breaker module the standalone
 * breaker window, whose panels and Device menu act on it; a recording chosen in the connection window
 * over a device stays open. The program itself launches the FX toolkit here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectFromStartTest {

	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/** The program starts qis/qis.jar on the given port itself; stop() has it shut down again. */
	@BeforeAll
	static void start() throws Exception {
		String[] args = {"-port", String.valueOf(freePort()), "-qisport", String.valueOf(freePort())};
		Thread program = new Thread(() -> qpsMain.main(args), "program");
		program.setDaemon(true);
		program.start();
	}

	@AfterAll
	static void stop() throws Exception {
		fx(() -> {
			Globals.qpsMainController.shutdownQIS();
			return null;
		});
	}

	private static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertTrue(condition.call());
	}

	private static MenuItem menuItem(String id) {
		MenuBar menuBar = (MenuBar) Globals.primaryStage.getScene().getRoot().lookup(".menu-bar");
		return menuBar.getMenus().stream().flatMap(ConnectFromStartTest::items).filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
	}

	/** The menu's items, with those of its submenus. */
	private static Stream<MenuItem> items(Menu menu) {
		return menu.getItems().stream().flatMap(i -> i instanceof Menu m ? Stream.concat(Stream.of(i), items(m)) : Stream.of(i));
	}

	/**
	 * Connects from the connection window, which File > New Connection opens again once a device
	 * is open.
	 */
	private static void connect(String serial) throws Exception {
		waitFor(() -> Globals.ccsStage != null);
		if (!fx(() -> Globals.ccsStage.isShowing())) {
			// Not waited for: the connection window blocks in showAndWait until it closes.
			Platform.runLater(() -> menuItem("mnuNew").fire());
			waitFor(() -> fx(() -> Globals.ccsStage.isShowing()));
		}
		Parent window = Globals.ccsStage.getScene().getRoot();
		@SuppressWarnings("unchecked")
		TableView<CommonConnectionTVEntry> table = (TableView<CommonConnectionTVEntry>) window.lookup("#tvDeviceView");
		waitFor(() -> fx(() -> table.getItems().stream().anyMatch(row -> row.getSerialNo().equals(serial))));
		fx(() -> {
			table.getSelectionModel().select(table.getItems().stream().filter(row -> row.getSerialNo().equals(serial)).findFirst().orElseThrow());
			((Button) window.lookup("#btnConnect")).fire();
			return null;
		});
	}

	/** Connects a device that opens a chart window, and returns the window once its title names the device. */
	private static ChartWindowController openChart(String serial) throws Exception {
		connect(serial);
		waitFor(() -> fx(() -> String.valueOf(Globals.primaryStage.getTitle()).contains(serial)));
		return (ChartWindowController) Globals.chartWindowClass;
	}

	@Test
	@Order(1)
	void connectOpensTheChartWindowWhoseMenusActOnTheDevice() throws Exception {
		ChartWindowController chart = openChart("QTL1999-02-001");
		assertEquals("USB::QTL1999-02-001", chart.getVirtualDevice().getDeviceName());
		assertTrue(chart.isLiveConnection().get());

		// Properties > Stream Properties describes the device's groups.
		fx(() -> {
			menuItem("mnuStreamProperties").fire();
			return null;
		});
		Stage dialog = fx(() -> (Stage) Window.getWindows().stream()
				.filter(w -> w instanceof Stage s && "Stream Properties".equals(s.getTitle())).findFirst().orElseThrow());
		assertTrue(fx(() -> ((DialogPane) dialog.getScene().getRoot()).getContent().lookupAll(".label").stream()
				.anyMatch(l -> ((javafx.scene.control.Label) l).getText().startsWith("250000 Hz"))));
		fx(() -> {
			dialog.close();
			return null;
		});

		// Device > Reset to Default State reaches the device and the device is closed on leaving it.
		fx(() -> {
			menuItem("mnuDeviceDefaultState").fire();
			return null;
		});
		assertTrue(fx(() -> UserMessageDialog.getInstance().getAllContent().stream().noneMatch(m -> m.contains("Resetting the device"))));

		// A pattern driving the 12V rail over its limit trips a fault that the state poll shows;
		// once the pattern stops, Device > Reset Faults clears it.
		VirtualDevice device = chart.getVirtualDevice();
		device.sendCommand("pattern:12V:add 0 14");
		device.sendCommand("pattern:run");
		waitFor(() -> fx(() -> UserMessageDialog.getInstance().getAllContent().stream().anyMatch(m -> m.contains("12V rail out of range"))));
		device.sendCommand("pattern:stop");
		fx(() -> {
			menuItem("mnuDeviceResetFaults").fire();
			return null;
		});
		assertEquals("OK", device.getDeviceStatePoller().poll().getTestState());
		assertTrue(fx(() -> Globals.qpsMainController.closeConnection()));
	}

	/**
	 * Record - stop - annotate - record again in the same chart window: the second stream runs, the
	 * first recording's marker is gone from the charts and the second recording's annotation is drawn.
	 */
	@Test
	@Order(2)
	void aSecondStreamDrawsItsOwnAnnotationsOnly() throws Exception {
		ChartWindowController chart = openChart("QTL1999-02-001");
		waitFor(() -> fx(() -> chart.getMainChart2dCanvas() != null));
		for (String text : List.of("first", "second")) {
			record(true);
			Thread.sleep(500);
			record(false);
			// the stopped recording's window is placed on its last records
			waitFor(() -> !chart.getMainChartWindowLocationManager().getCurrentWindowLocation().getStartTime().isNegative());
			annotate(text);
			// the timeline shows the whole recording, so its markers are those of all its annotations
			waitFor(() -> fx(() -> markers(chart).equals(List.of(text))));
		}
		assertTrue(fx(() -> Globals.qpsMainController.closeConnection()));
	}

	/** Presses the record button, as its action does, and waits for the stream to run or stop. */
	private static void record(boolean start) throws Exception {
		fx(() -> {
			Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(true, start);
			return null;
		});
		StreamControlState state = start ? StreamControlState.RECORDING : StreamControlState.STOPPED;
		waitFor(() -> Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() == state);
	}

	/** Display > Chart > Annotate > Add Annotation, with the text typed and OK pressed. */
	private static void annotate(String text) throws Exception {
		// Not waited for: the dialog blocks in showAndWait until it closes.
		Platform.runLater(() -> menuItem("mnuChartAddAnnotation").fire());
		waitFor(() -> fx(() -> addAnnotationDialog() != null));
		fx(() -> {
			DialogPane dialog = addAnnotationDialog();
			((TextArea) dialog.lookup(".text-area")).setText(text);
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
			return null;
		});
	}

	private static DialogPane addAnnotationDialog() {
		return Window.getWindows().stream().filter(w -> w instanceof Stage s && w.isShowing() && "Add Annotation".equals(s.getTitle()))
				.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
	}

	private static List<String> markers(ChartWindowController chart) {
		return chart.getTimelineCanvas().getEcnAnnotations().stream().map(m -> m.getAnnotation().getTextAsString()).toList();
	}

	@Test
	@Order(3)
	@SuppressWarnings("unchecked")
	void programmablePowerModuleHasTheOutputTabAndThePowerSwitch() throws Exception {
		ChartWindowController chart = openChart("QTL1900-01-001");
		VirtualDevice device = chart.getVirtualDevice();
		waitFor(() -> fx(() -> chart.getTabManager().outputTabPane() != null));

		// The Output tab shows the device's output; choosing the other sets it, and the Triggering tab follows.
		assertEquals("OK", device.sendCommand("conf:out:mode 3v3").responseString);
		fx(() -> {
			OutputTabPane output = chart.getTabManager().outputTabPane();
			TriggeringTabPane triggering = chart.getTabManager().triggeringTabPane();
			output.onSetToDefaultState();
			assertEquals("3v3", output.getOutputMode());
			assertEquals("3v3 Level", triggering.getTriggeringTable().getTableViewControl().getTableView().getColumns().get(1).getText());
			((ChoiceBox<String>) output.getContentNode().lookup(".choice-box")).setValue("5v");
			assertEquals("5v", output.getOutputMode());
			TableView<?> table = triggering.getTriggeringTable().getTableViewControl().getTableView();
			assertTrue(table.isVisible());
			assertEquals("5v Level", table.getColumns().get(1).getText());
			return null;
		});
		assertEquals("5v", device.sendCommand("conf:out:mode?").responseString);

		// The toolbar power switch shows the device's power and switches it.
		ToggleButton power = fx(() -> (ToggleButton) chart.voltageControlContainer.getChildren().getFirst());
		assertTrue(fx(() -> power.isSelected() && power.getText().equals("Power On")));
		fx(() -> {
			power.fire();
			return null;
		});
		assertEquals("OFF", device.sendCommand("run:power?").responseString);
		assertTrue(fx(() -> !power.isSelected() && power.getText().equals("Power Off")));
		assertTrue(fx(() -> Globals.qpsMainController.closeConnection()));
	}

	@Test
	@Order(4)
	void breakersOpenTheBreakerMeasureChartOrTheStandaloneBreakerWindow() throws Exception {
		assertTrue(openChart("QTL2200-01-001").getVirtualDevice() instanceof BreakerMeasureDevice);

		connect("QTL2100-01-001");
		waitFor(() -> fx(() -> breakerWindow() != null));
		Parent breaker = fx(() -> breakerWindow().getScene().getRoot());

		// The hot-swap panel pulls the module; Device > Reset to Factory State, confirmed, plugs it in again.
		fx(() -> {
			button(breaker, "Pull").fire();
			return null;
		});
		waitFor(() -> fx(() -> hasLabel(breaker, "Pulled")));
		Platform.runLater(() -> ((MenuBar) breaker.lookup("#mainMenuBar")).getMenus().stream().flatMap(m -> m.getItems().stream())
				.filter(i -> "mnuResetDeviceFactory".equals(i.getId())).findFirst().orElseThrow().fire());
		waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)));
		fx(() -> {
			DialogPane confirm = (DialogPane) Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
					.findFirst().orElseThrow().getScene().getRoot();
			((Button) confirm.lookupButton(ButtonType.YES)).fire();
			return null;
		});
		waitFor(() -> fx(() -> hasLabel(breaker, "Plugged")));
	}

	@Test
	@Order(5)
	void recordingChosenInTheConnectionWindowOverADeviceStaysOpen(@TempDir File dir) throws Exception {
		File rec = CsvRecordings.recording(dir, "imported", CsvRecordings.SINGLE_RATE_CSV);
		openChart("QTL1999-02-001");
		Platform.runLater(() -> menuItem("mnuNew").fire());
		waitFor(() -> fx(() -> Globals.ccsStage.isShowing()));
		// As Import CSV as New Recording with Open On Completion ends (and Open Recording): the
		// window is closed and the recording opened.
		fx(() -> {
			Globals.ccsStage.close();
			Archive.openRecording(rec.getAbsolutePath(), null);
			return null;
		});
		// The window is dropped once its choice has been acted on.
		waitFor(() -> fx(() -> Globals.qpsMainController.getCCS() == null));
		assertTrue(fx(() -> Globals.primaryStage.getTitle().endsWith(rec.getAbsolutePath())));
	}

	private static Stage breakerWindow() {
		return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && w.isShowing()
				&& String.valueOf(s.getTitle()).endsWith(": QTL2100-01-001") && s.getScene().getRoot().lookup("#mainContentScroll") != null)
				.findFirst().orElse(null);
	}

	private static Button button(Parent root, String text) {
		return (Button) root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
	}

	private static boolean hasLabel(Parent root, String text) {
		return root.lookupAll(".label").stream().anyMatch(l -> text.equals(((javafx.scene.control.Label) l).getText()));
	}
}
