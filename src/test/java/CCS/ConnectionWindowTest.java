package CCS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import IO.QISIOServer;
import application.QISTerminal;
import application.qpsMainData;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import testsupport.Fx;
import testsupport.QisStandIn;

/**
 * The connection window against the instrument-server stand-in: its layout, the device list with
 * Refresh and Add IP Address, a row's properties and the advanced view, and the server's terminal.
 */
class ConnectionWindowTest {

	private static QisStandIn qis;
	private static QISIOServer qisIO;

	@BeforeAll
	static void connect() throws Exception {
		qis = QisStandIn.start();
		qisIO = qis.connect();
		assertTrue(qisIO.isConnected());
		qpsMainData.qisIO = qisIO;
	}

	@AfterAll
	static void disconnect() {
		qisIO.close();
		qis.close();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** The buttons of this window act on mouse clicks, not on actions. */
	private static void click(Node node) {
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null));
	}

	/** The window showing the stand-in's five devices (two power modules, two breakers, virtual device). */
	private static CCSWindow listingWindow() throws Exception {
		CCSWindow window = Fx.call(() -> new CCSWindow(null, qisIO, new CCSData()));
		Fx.run(() -> window.getStage().show());
		waitFor(() -> Fx.call(() -> window.getController().getTvEntryListObv().size()) == 5);
		return window;
	}

	private static CommonConnectionTVEntry module(CCSWindow window) {
		return window.getController().getRowFromSerialNumber("QTL1999-02-001");
	}

	@Test
	void layoutLoadsThroughItsController() throws Exception {
		TableView<?> table = Fx.call(() -> {
			FXMLLoader loader = new FXMLLoader(CCSWindow.class.getResource("CCS_css.fxml"));
			// The controller's initialize() uses every bound control, so a missing fx:id fails here.
			Parent root = loader.load();
			return (TableView<?>) root.lookup("#tvDeviceView");
		});
		assertEquals(4, table.getColumns().size());
	}

	@Test
	void devicesAreListedRescannedAndReachedByAddress() throws Exception {
		CCSWindow window = listingWindow();
		Parent root = window.getStage().getScene().getRoot();
		Fx.run(() -> click(root.lookup("#btnRefresh")));
		assertEquals("Scanning for Devices...", Fx.call(() -> ((Text) root.lookup("#textStatusBar")).getText()));

		// Add IP Address: the address typed in its pop-over is scanned and the module gains its LAN connection.
		Fx.run(() -> click(root.lookup("#btnIPAddress")));
		Parent popOver = Fx.call(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
				.findFirst().orElseThrow().getScene().getRoot());
		Fx.run(() -> {
			((ComboBox<?>) popOver.lookup(".combo-box")).getEditor().setText("127.0.0.1");
			click(popOver.lookupAll(".button").stream().filter(b -> "Add".equals(((Button) b).getText())).findFirst().orElseThrow());
		});
		// Each poll that changes the server's list rebuilds the rows, so the row is looked up afresh.
		waitFor(() -> Fx.call(() -> module(window).getConOptsList().contains(ConnectionOptions.TCP)));
		assertEquals("USB::QTL1999-02-001", module(window).getDeviceSpecifier(null));
		Fx.run(() -> window.getStage().close());
	}

	@Test
	void rowPropertiesAndAdvancedViewShowTheVersions() throws Exception {
		CCSWindow window = listingWindow();
		CCSController controller = window.getController();
		Fx.run(() -> new DevicePropertiesDialog(controller, module(window)).show());
		Stage dialog = Fx.call(() -> (Stage) Window.getWindows().stream()
				.filter(w -> w instanceof Stage s && "QTL1999-02-001 Details".equals(s.getTitle())).findFirst().orElseThrow());
		assertTrue(Fx.call(() -> dialog.getScene().getRoot().lookupAll(".label").stream()
				.anyMatch(l -> "4.012".equals(((Labeled) l).getText()))));

		TableView<?> table = Fx.call(() -> {
			Parent root = window.getStage().getScene().getRoot();
			for (MenuItem item : ((MenuBar) root.lookup("#menuBar")).getMenus().stream().flatMap(m -> m.getItems().stream()).toList()) {
				if (item instanceof CheckMenuItem advanced && "toolsAdvancedViewMenuItem".equals(advanced.getId())) {
					advanced.setSelected(true);
					advanced.fire();
				}
			}
			return (TableView<?>) root.lookup("#tvDeviceView");
		});
		int row = Fx.call(() -> table.getItems().indexOf(module(window)));
		// IP, part, NetBIOS, firmware, FPGA follow the four simple columns.
		assertEquals(9, table.getColumns().size());
		assertEquals("QTL1999-02", Fx.call(() -> table.getColumns().get(5).getCellData(row)));
		assertEquals("4.012", Fx.call(() -> table.getColumns().get(7).getCellData(row)));
		Fx.run(() -> {
			dialog.close();
			window.getStage().close();
		});
	}

	@Test
	void terminalMenuShowsAndHidesTheServerTerminal() throws Exception {
		QISTerminal terminal = Fx.call(() -> new QISTerminal(new MenuItem("QIS Terminal")));
		try {
			terminal.show();
			assertTrue(qisIO.isQISTerminalShowing());
			terminal.hide();
			assertFalse(qisIO.isQISTerminalShowing());
		} finally {
			terminal.shutdown();
		}
	}
}
