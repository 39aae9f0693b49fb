/*
 * Turns each controller call into a text command passed to the given executor and mirrors the
 * result in one shared BreakerState object. Every command passes through send, which logs a
 * refusal and tells the error listener; query and queryInteger return null on failure. A setter
 * changes the state only after the module accepts the command. It then runs the state listeners
 * and, for plug, pull and cycle actions, hands the matching annotation configuration to the
 * consumer if that event is enabled. initialize probes the module and then fills the state through
 * refresh.
 */
package breaker.controller;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import command.DeviceResponseObject;
import breaker.model.BreakerState;
import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;
import breaker.model.support.BreakerSupport;

/**
 * A breaker module reached through the instrument server. Each command goes through the function
 * given, which sends "&lt;device&gt; &lt;command&gt;"; a refused command is reported to the error
 * listener. Commands:
 * <ul>
 * <li>signal:NAME:source? / signal:NAME:source n; source:n:delay? / source:n:delay ms</li>
 * <li>run:power? (PLUGGED|PULLED) / run:power up|down; cycle:auto? / cycle:auto start plugMs pullMs / cycle:auto stop</li>
 * <li>glitch:length? / glitch:length ms; signal:NAME:glitch? / signal:NAME:glitch ON|OFF; glitch:once;
 * glitch:cycle? / glitch:cycle start periodMs / glitch:cycle stop</li>
 * <li>lane:width? / lane:width x4; trigger:mode? / trigger:mode MODE; pis:enable? / pis:enable ON|OFF</li>
 * <li>measure:TYPE?; conf:def state; conf:def factory</li>
 * </ul>
 */
public class HardwareBreakerController implements BreakerController {

	private final static Logger LOGGER = LoggerFactory.getLogger(HardwareBreakerController.class);

	private final Function<String, DeviceResponseObject> commandExecutor;
	private final BreakerSupport breakerSupport;
	private final ErrorListener errorListener;
	private final BreakerState state = new BreakerState();
	private final List<Runnable> stateListeners = new CopyOnWriteArrayList<>();
	/**
	 * Configurations stay here after an event is disabled; this map and enabledEvents are only
	 * touched while holding this map's lock.
	 */
	private final Map<BreakerAnnotationEvent, BreakerAnnotationConfig> annotationConfigs = new EnumMap<>(BreakerAnnotationEvent.class);
	private final Set<BreakerAnnotationEvent> enabledEvents = EnumSet.noneOf(BreakerAnnotationEvent.class);
	private Consumer<BreakerAnnotationConfig> annotationConsumer;

	public HardwareBreakerController(Function<String, DeviceResponseObject> commandExecutor, BreakerSupport breakerSupport,
			ErrorListener errorListener) {
		this.commandExecutor = commandExecutor;
		this.breakerSupport = breakerSupport;
		this.errorListener = errorListener;
	}

	/**
	 * Reads the module's settings. Throws when the module does not answer.
	 */
	public void initialize() throws Exception {
		// The probe calls the executor directly rather than through send, so an unanswered module
		// throws here without reaching the error listener.
		DeviceResponseObject response = commandExecutor.apply("run:power?");
		if (!response.isSUCCESS) {
			throw new IllegalStateException("Breaker module does not answer: " + response.responseString);
		}
		refresh();
	}

	private DeviceResponseObject send(String command) {
		DeviceResponseObject response = commandExecutor.apply(command);
		if (!response.isSUCCESS) {
			// For example, a refused glitch:once with reply "busy" gives Command "glitch:once"
			// failed: busy; an empty reply drops the colon part.
			String error = "Command \"" + command + "\" failed" + (response.responseString.isEmpty() ? "" : ": " + response.responseString);
			LOGGER.warn(error);
			errorListener.onError(error);
		}
		// The response is returned even on failure, so each caller decides from isSUCCESS whether
		// to update the state.
		return response;
	}

	/**
	 * The reply of a query, null when it failed.
	 */
	private String query(String command) {
		DeviceResponseObject response = send(command);
		return response.isSUCCESS ? response.responseString.trim() : null;
	}

	private Integer queryInteger(String command) {
		String reply = query(command);
		if (reply == null) {
			return null;
		}
		try {
			// Every character other than digits and minus signs is dropped first, so "250 ms"
			// reads as 250. A reply with no digits, such as "OFF", leaves an empty string that
			// fails to parse and is reported as unexpected.
			return Integer.parseInt(reply.replaceAll("[^0-9-]", ""));
		} catch (NumberFormatException e) {
			errorListener.onError("Unexpected reply to \"" + command + "\": " + reply);
			return null;
		}
	}

	private void changed() {
		// Listeners run one after another in the order added, before the method that changed the
		// state returns.
		stateListeners.forEach(Runnable::run);
	}

	private void fire(BreakerAnnotationEvent event) {
		BreakerAnnotationConfig config;
		synchronized (annotationConfigs) {
			// The config is looked up under the lock but handed to the consumer outside it, so a
			// slow consumer does not hold up enabling or disabling events.
			config = enabledEvents.contains(event) ? annotationConfigs.get(event) : null;
		}
		if (config != null && annotationConsumer != null) {
			annotationConsumer.accept(config);
		}
	}

	@Override
	public BreakerSupport getBreakerSupport() {
		return breakerSupport;
	}

	@Override
	public BreakerState getState() {
		return state;
	}

	@Override
	public void addStateListener(Runnable listener) {
		stateListeners.add(listener);
	}

	@Override
	public void refresh() {
		// Each query stands alone: a failed one is reported and leaves the earlier value in the
		// state, and the rest are still tried.
		for (String signal : breakerSupport.getSignals()) {
			Integer source = queryInteger("signal:" + signal + ":source?");
			if (source != null) {
				state.signalSources.put(signal, source);
			}
			if (breakerSupport.getFeatures().supportsGlitch()) {
				String glitch = query("signal:" + signal + ":glitch?");
				if (glitch != null) {
					state.signalGlitch.put(signal, glitch.equalsIgnoreCase("ON"));
				}
			}
		}
		// Sources are numbered from 1, so with three sources the delays of sources 1, 2 and 3 are
		// read.
		for (int source = 1; source <= breakerSupport.getSources(); source++) {
			Integer delay = queryInteger("source:" + source + ":delay?");
			if (delay != null) {
				state.sourceDelays.put(source, delay);
			}
		}
		String power = query("run:power?");
		if (power != null) {
			// Any reply other than PLUGGED, ignoring case, counts as pulled, for example "PULLED"
			// or an unknown word.
			state.plugged = power.equalsIgnoreCase("PLUGGED");
		}
		String autoCycle = query("cycle:auto?");
		if (autoCycle != null) {
			state.autoCycleRunning = autoCycle.equalsIgnoreCase("RUNNING");
		}
		if (breakerSupport.getFeatures().supportsGlitch()) {
			Integer length = queryInteger("glitch:length?");
			if (length != null) {
				state.glitchLengthMs = length;
			}
			String glitchCycle = query("glitch:cycle?");
			if (glitchCycle != null) {
				state.glitchCycleRunning = glitchCycle.equalsIgnoreCase("RUNNING");
			}
		}
		if (breakerSupport.getFeatures().supportsLaneWidth()) {
			String laneWidth = query("lane:width?");
			if (laneWidth != null) {
				state.laneWidth = laneWidth;
			}
		}
		if (breakerSupport.getFeatures().supportsTriggering()) {
			String triggerMode = query("trigger:mode?");
			if (triggerMode != null) {
				state.triggerMode = triggerMode;
			}
		}
		// read whether or not the description declares it: the standalone window always shows this box
		String pis = query("pis:enable?");
		if (pis != null) {
			state.powerInjectionSync = pis.equalsIgnoreCase("ON");
		}
		// Listeners are told once, after all queries, even when every query failed.
		changed();
	}

	@Override
	public void setSignalSource(String signal, int source) {
		// The state mirrors the module only after it accepted the command; a refused command
		// leaves the state and the listeners untouched.
		if (send("signal:" + signal + ":source " + source).isSUCCESS) {
			state.signalSources.put(signal, source);
			changed();
		}
	}

	@Override
	public void setSourceDelay(int source, int delayMs) {
		if (send("source:" + source + ":delay " + delayMs).isSUCCESS) {
			state.sourceDelays.put(source, delayMs);
			changed();
		}
	}

	@Override
	public void plug() {
		if (send("run:power up").isSUCCESS) {
			state.plugged = true;
			changed();
			// The annotation fires after the listeners have run, so they already see plugged set
			// when the annotation is handed out.
			fire(BreakerAnnotationEvent.ANNOTATE_ON_PLUG);
		}
	}

	@Override
	public void pull() {
		if (send("run:power down").isSUCCESS) {
			state.plugged = false;
			changed();
			fire(BreakerAnnotationEvent.ANNOTATE_ON_PULL);
		}
	}

	@Override
	public void startAutoCycle(int plugMs, int pullMs) {
		if (send("cycle:auto start " + plugMs + " " + pullMs).isSUCCESS) {
			state.autoCycleRunning = true;
			changed();
			fire(BreakerAnnotationEvent.AUTO_CYCLE_START);
		}
	}

	@Override
	public void stopAutoCycle() {
		if (send("cycle:auto stop").isSUCCESS) {
			state.autoCycleRunning = false;
			changed();
			fire(BreakerAnnotationEvent.AUTO_CYCLE_STOP);
		}
	}

	@Override
	public void setGlitchLength(int lengthMs) {
		if (send("glitch:length " + lengthMs).isSUCCESS) {
			state.glitchLengthMs = lengthMs;
			changed();
		}
	}

	@Override
	public void setSignalGlitch(String signal, boolean enabled) {
		if (send("signal:" + signal + ":glitch " + (enabled ? "ON" : "OFF")).isSUCCESS) {
			state.signalGlitch.put(signal, enabled);
			changed();
		}
	}

	@Override
	public void glitchOnce() {
		// A single glitch changes no stored setting, so only the annotation is fired and the
		// listeners are not run.
		if (send("glitch:once").isSUCCESS) {
			fire(BreakerAnnotationEvent.GLITCH_ONCE);
		}
	}

	@Override
	public void startGlitchCycle(int periodMs) {
		if (send("glitch:cycle start " + periodMs).isSUCCESS) {
			state.glitchCycleRunning = true;
			changed();
			fire(BreakerAnnotationEvent.GLITCH_CYCLE_START);
		}
	}

	@Override
	public void stopGlitchCycle() {
		if (send("glitch:cycle stop").isSUCCESS) {
			state.glitchCycleRunning = false;
			changed();
			fire(BreakerAnnotationEvent.GLITCH_CYCLE_STOP);
		}
	}

	@Override
	public void setLaneWidth(String laneWidth) {
		if (send("lane:width " + laneWidth).isSUCCESS) {
			state.laneWidth = laneWidth;
			changed();
		}
	}

	@Override
	public void setTriggerMode(String triggerMode) {
		if (send("trigger:mode " + triggerMode).isSUCCESS) {
			state.triggerMode = triggerMode;
			changed();
		}
	}

	@Override
	public void setPowerInjectionSync(boolean enabled) {
		if (send("pis:enable " + (enabled ? "ON" : "OFF")).isSUCCESS) {
			state.powerInjectionSync = enabled;
			changed();
		}
	}

	@Override
	public String measure(String type) {
		// Builds measure:TYPE?, for example measure:selfvoltage?; a failure yields null through
		// query and is also reported to the error listener.
		return query("measure:" + type + "?");
	}

	@Override
	public void resetDeviceDefaultState() {
		if (send("conf:def state").isSUCCESS) {
			// A reset changes settings on the module, so the whole state is read again; refresh
			// then runs the listeners.
			refresh();
		}
	}

	@Override
	public void resetDeviceFactoryState() {
		if (send("conf:def factory").isSUCCESS) {
			refresh();
		}
	}

	@Override
	public void enableAnnotationEvent(BreakerAnnotationEvent event, BreakerAnnotationConfig config) {
		synchronized (annotationConfigs) {
			// Enabling replaces any configuration stored earlier for the event.
			annotationConfigs.put(event, config);
			enabledEvents.add(event);
		}
	}

	@Override
	public void disableAnnotationEvent(BreakerAnnotationEvent event) {
		synchronized (annotationConfigs) {
			// Only the enabled mark is removed; the stored configuration remains, and
			// getAnnotationConfig still returns it.
			enabledEvents.remove(event);
		}
	}

	@Override
	public BreakerAnnotationConfig getAnnotationConfig(BreakerAnnotationEvent event) {
		synchronized (annotationConfigs) {
			return annotationConfigs.get(event);
		}
	}

	@Override
	public void setAnnotationConsumer(Consumer<BreakerAnnotationConfig> annotationConsumer) {
		this.annotationConsumer = annotationConsumer;
	}
}
