/*
 * Drives a HardwareBreakerController through a fake sender that records each command string and
 * answers it with a two-line reply. It then checks the commands sent, the state the controller
 * keeps, the annotations passed to its consumer and the errors it reports. The sent, errors and
 * failing fields belong to each test instance, so every test starts fresh and can make one chosen
 * command fail by setting failing first. The last test runs a LiveMeasurementWorker over the same
 * sender and checks that polling goes on after a listener throws.
 */
package breaker.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import command.CmdStruct;
import command.DeviceResponseObject;
import annotations.AnnotationTypes;
import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;
import breaker.model.support.BreakerSupport;

/**
 * The commands the breaker controller sends, the state it keeps, the annotations its actions
 * produce and the errors it reports.
 */
class HardwareBreakerControllerTest {

	/**
	 * Every command the controller hands to the sender, in send order, so a test can compare the
	 * exact sequence.
	 */
	private final List<String> sent = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	/**
	 * The single command the sender refuses; a test assigns it before the action whose failure it
	 * checks.
	 */
	private String failing = "";

	private HardwareBreakerController controller() throws Exception {
		BreakerSupport support = BreakerSupport.read(new File("DeviceConfig/breaker/breaker-module.xml"));
		return new HardwareBreakerController(command -> {
			sent.add(command);
			CmdStruct cmd = new CmdStruct(command);
			// A command equal to failing gets "FAIL: refused", a query ending in "?" gets "3", and
			// anything else gets "OK"; the ">" line closes every reply.
			cmd.response.add(command.equals(failing) ? "FAIL: refused" : command.endsWith("?") ? "3" : "OK");
			cmd.response.add(">");
			return new DeviceResponseObject(cmd);
		}, support, errors::add);
	}

	@Test
	void actionsSendTheirCommandsAndAnnotateEnabledEvents() throws Exception {
		HardwareBreakerController controller = controller();
		List<BreakerAnnotationConfig> annotations = new ArrayList<>();
		controller.setAnnotationConsumer(annotations::add);
		BreakerAnnotationConfig plugged = new BreakerAnnotationConfig();
		plugged.setAnnotationString("Plugged");
		plugged.setAnnotationType(AnnotationTypes.ANNOTATION);
		controller.enableAnnotationEvent(BreakerAnnotationEvent.ANNOTATE_ON_PLUG, plugged);

		controller.plug();
		controller.pull();
		controller.setSignalSource("PERST", 2);
		controller.setSourceDelay(2, 150);
		controller.startAutoCycle(1000, 500);
		controller.setLaneWidth("x8");
		controller.setSignalGlitch("SMBUS", true);

		// Each action maps to one command, e.g. setSourceDelay(2, 150) becomes "source:2:delay
		// 150" and setSignalGlitch("SMBUS", true) becomes "signal:SMBUS:glitch ON".
		assertEquals(List.of("run:power up", "run:power down", "signal:PERST:source 2", "source:2:delay 150",
				"cycle:auto start 1000 500", "lane:width x8", "signal:SMBUS:glitch ON"), sent);
		assertEquals(List.of(plugged), annotations);
		assertEquals(2, controller.getState().signalSources.get("PERST"));
		assertEquals(150, controller.getState().sourceDelays.get(2));
		assertTrue(controller.getState().autoCycleRunning);

		// Disabling stops the annotation but keeps its config: the second plug adds nothing, yet
		// the config is still returned.
		controller.disableAnnotationEvent(BreakerAnnotationEvent.ANNOTATE_ON_PLUG);
		controller.plug();
		assertEquals(1, annotations.size());
		assertEquals(plugged, controller.getAnnotationConfig(BreakerAnnotationEvent.ANNOTATE_ON_PLUG));
		assertTrue(errors.isEmpty());
	}

	@Test
	void refusedCommandIsReportedAndLeavesTheStateAlone() throws Exception {
		HardwareBreakerController controller = controller();
		failing = "lane:width x16";
		controller.setLaneWidth("x4");
		// "x16" is answered "FAIL: refused", so the state keeps "x4" from the earlier call and one
		// formatted message reaches errors.
		controller.setLaneWidth("x16");
		assertEquals("x4", controller.getState().laneWidth);
		assertEquals(List.of("Command \"lane:width x16\" failed: FAIL: refused"), errors);
	}

	@Test
	void refreshReadsEverySupportedSetting() throws Exception {
		HardwareBreakerController controller = controller();
		// Every query is answered "3", so each setting read back holds 3, e.g. the SMBUS source
		// and the glitch length.
		controller.refresh();
		assertTrue(sent.contains("signal:12V_POWER:source?"));
		assertTrue(sent.contains("source:6:delay?"));
		assertTrue(sent.contains("trigger:mode?"));
		assertEquals(3, controller.getState().signalSources.get("SMBUS"));
		assertEquals(3, controller.getState().glitchLengthMs);
	}

	@Test
	void factoryResetReadsThePowerInjectionSyncTheStandaloneWindowShows() throws Exception {
		HardwareBreakerController controller = controller();
		// not declared by this module's description, but the standalone window always shows the box
		controller.setPowerInjectionSync(true);
		// The reset queries "pis:enable?" even though only the window set the flag; the reply is
		// "3", and the test expects the flag false afterwards.
		controller.resetDeviceFactoryState();
		assertTrue(sent.contains("pis:enable?"));
		assertFalse(controller.getState().powerInjectionSync);
	}

	@Test
	void liveMeasurementsGoOnAfterAFailedPoll() throws Exception {
		LiveMeasurementWorker worker = new LiveMeasurementWorker(controller(), 10);
		CountDownLatch polls = new CountDownLatch(2);
		worker.addListener(readings -> {
			polls.countDown();
			// After the first poll the count drops to 1 and the listener throws; the latch reaches
			// 0 only if the worker polls again after that exception.
			if (polls.getCount() == 1) {
				throw new IllegalStateException("listener failed");
			}
		});
		worker.start();
		try {
			// Waits up to 5 seconds for both polls; stop sits in finally so the worker is stopped
			// even when the assert fails.
			assertTrue(polls.await(5, TimeUnit.SECONDS));
		} finally {
			worker.stop();
		}
	}
}
