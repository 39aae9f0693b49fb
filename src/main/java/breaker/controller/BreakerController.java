package breaker.controller;

import java.util.function.Consumer;

import breaker.model.BreakerState;
import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;
import breaker.model.support.BreakerSupport;

/**
 * Drives a breaker module: signal sources and delays, hot-swap (plug/pull and auto cycle),
 * glitching, lane width, triggering, power injection sync and measurements, and the annotations
 * its actions leave on the chart.
 */
public interface BreakerController {

	BreakerSupport getBreakerSupport();

	/** The module's settings as last read or written. */
	BreakerState getState();

	/** The listener runs after every change of the state, on the thread that made it. */
	void addStateListener(Runnable listener);

	/** Reads all settings from the module. */
	void refresh();

	void setSignalSource(String signal, int source);

	void setSourceDelay(int source, int delayMs);

	void plug();

	void pull();

	void startAutoCycle(int plugMs, int pullMs);

	void stopAutoCycle();

	void setGlitchLength(int lengthMs);

	void setSignalGlitch(String signal, boolean enabled);

	void glitchOnce();

	void startGlitchCycle(int periodMs);

	void stopGlitchCycle();

	void setLaneWidth(String laneWidth);

	void setTriggerMode(String triggerMode);

	void setPowerInjectionSync(boolean enabled);

	/** The reading of one measurement, e.g. "12.01 V"; null when it failed. */
	String measure(String type);

	void resetDeviceDefaultState();

	void resetDeviceFactoryState();

	/** From now on the event is marked with this configuration. */
	void enableAnnotationEvent(BreakerAnnotationEvent event, BreakerAnnotationConfig config);

	void disableAnnotationEvent(BreakerAnnotationEvent event);

	/** The stored configuration of the event, null when none was stored. */
	BreakerAnnotationConfig getAnnotationConfig(BreakerAnnotationEvent event);

	/** Receives the configuration of each enabled event as it happens. */
	void setAnnotationConsumer(Consumer<BreakerAnnotationConfig> annotationConsumer);
}
