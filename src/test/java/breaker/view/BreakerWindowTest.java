/*
 * Builds the standalone breaker window and single panels on the JavaFX thread through Fx, against
 * a controller whose sender logs each command. The sender answers queries with "x4" and everything
 * else with "OK". The panel tests change a control as a user would, then poll the controller's
 * state for up to five seconds before checking the logged commands, since the command reaches the
 * controller after the FX action returns. The log is locked on itself because the sending thread
 * writes it while the test thread reads it.
 */
package breaker.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import command.CmdStruct;
import command.DeviceResponseObject;
import breaker.controller.HardwareBreakerController;
import breaker.model.support.BreakerSupport;
import breaker.view.standalone.BreakerOnlyMain;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.lane.LanePanel;
import testsupport.Fx;

/**
 * The standalone breaker window builds from its layout with every panel, and a panel sends its
 * setting when the user changes it.
 */
class BreakerWindowTest {

	/**
	 * The command log shared by the sender and the test; every access synchronizes on the list.
	 */
	private final List<String> sent = new ArrayList<>();

	private HardwareBreakerController controller() throws Exception {
		BreakerSupport support = BreakerSupport.read(new File("DeviceConfig/breaker/breaker-module.xml"));
		return new HardwareBreakerController(command -> {
			synchronized (sent) {
				sent.add(command);
			}
			CmdStruct cmd = new CmdStruct(command);
			// Every set is answered "OK", so each accepted change updates the controller's state.
			cmd.response.add(command.endsWith("?") ? "x4" : "OK");
			cmd.response.add(">");
			return new DeviceResponseObject(cmd);
		}, support, error -> { });
	}

	@Test
	void standaloneWindowLoadsItsLayoutAndPanels() throws Exception {
		HardwareBreakerController controller = controller();
		// Built on the FX thread with no-op callbacks; the test only checks that the layout and
		// its panels load, then closes the window.
		BreakerOnlyMain window = Fx.call(() -> new BreakerOnlyMain(controller, () -> { }, () -> { }));
		assertNotNull(window);
		Fx.run(window::close);
	}

	@Test
	@SuppressWarnings("unchecked")
	void lanePanelSendsTheChosenWidth() throws Exception {
		HardwareBreakerController controller = controller();
		// The combo box is taken as child 1 of the lane panel's grid, so this test depends on that
		// child order.
		ComboBox<?> box = Fx.call(() -> (ComboBox<?>) ((GridPane) new LanePanel(controller).getPane()).getChildren().get(1));
		// A choice made in the list sets the value and fires the box's action.
		Fx.run(() -> {
			((ComboBox<String>) box).setValue("x16");
			box.fireEvent(new ActionEvent());
		});
		long deadline = System.currentTimeMillis() + 5000;
		// Polls every 50 ms until the state shows x16 or 5 seconds pass; the assert after the loop
		// then reports a timeout.
		while (!controller.getState().laneWidth.equals("x16") && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals("x16", controller.getState().laneWidth);
		synchronized (sent) {
			// Exactly one width command, so the pick was not sent twice.
			assertEquals(1, sent.stream().filter(command -> command.startsWith("lane:width ")).count());
		}
	}

	@Test
	void numberFieldRefusesTextAndItsSetSendsNothing() throws Exception {
		HardwareBreakerController controller = controller();
		GridPane pane = Fx.call(() -> (GridPane) new GlitchingPanel(controller).getPane());
		// The first Spinner in the grid is taken as the length field, and the button labelled Set
		// as its trigger.
		Spinner<?> length = Fx.call(() -> (Spinner<?>) pane.getChildren().stream().filter(Spinner.class::isInstance).findFirst().orElseThrow());
		Button set = Fx.call(() -> (Button) pane.getChildren().stream().filter(node -> node instanceof Button button && button.getText().equals("Set")).findFirst().orElseThrow());
		synchronized (sent) {
			// Cleared so only commands from the actions below are counted, not any sent while the
			// panel was built.
			sent.clear();
		}
		// typed, then the field loses its focus to the Set button
		Fx.run(() -> {
			length.getEditor().setText("abc");
			length.commitValue();
			set.fire();
		});
		// Text that is not a number turns the editor red; the Set fired in the same action sends
		// nothing, which the final check confirms.
		assertTrue(Fx.call(() -> length.getEditor().getStyle().contains("red")));
		Fx.run(() -> {
			length.getEditor().setText("25");
			length.commitValue();
			set.fire();
		});
		long deadline = System.currentTimeMillis() + 5000;
		// Waits up to 5 seconds for the 25 to reach the state.
		while (controller.getState().glitchLengthMs != 25 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		synchronized (sent) {
			// A single command carrying 25, with none for "abc", shows that the refused text never
			// produced a length command.
			assertEquals(List.of("glitch:length 25"), sent.stream().filter(command -> command.startsWith("glitch:length ")).toList());
		}
	}
}
