package breaker.controller;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import breaker.model.support.Measurement;

/**
 * Reads the measurements of a breaker module every period and hands each set of readings (type
 * to reading, e.g. "selfvoltage" to "12.01 V") to its listeners, on its own thread.
 */
public class LiveMeasurementWorker {

	private final BreakerController breakerController;
	private final List<Consumer<Map<String, String>>> listeners = new CopyOnWriteArrayList<>();
	private volatile long periodMs;
	private ScheduledExecutorService executor;

	public LiveMeasurementWorker(BreakerController breakerController, long periodMs) {
		this.breakerController = breakerController;
		this.periodMs = Math.max(10, periodMs);
	}

	public void addListener(Consumer<Map<String, String>> listener) {
		listeners.add(listener);
	}

	public long getPeriodMs() {
		return periodMs;
	}

	/**
	 * Takes effect from the next start.
	 */
	public void setPeriodMs(long periodMs) {
		this.periodMs = Math.max(10, periodMs);
	}

	public synchronized boolean isRunning() {
		return executor != null;
	}

	public synchronized void start() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Breaker Measurements");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(() -> {
			try {
				readOnce();
			} catch (RuntimeException e) {
				// One failed poll must not end the schedule; the next poll runs as usual.
			}
		}, 0, periodMs, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			// A poll under way finishes: interrupting it mid-command would break the QIS socket all share.
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * Reads every measurement once and tells the listeners.
	 */
	public Map<String, String> readOnce() {
		Map<String, String> readings = new LinkedHashMap<>();
		for (Measurement measurement : breakerController.getBreakerSupport().getMeasurementsAsList()) {
			String reading = breakerController.measure(measurement.getType());
			readings.put(measurement.getType(), reading == null ? "" : reading);
		}
		listeners.forEach(listener -> listener.accept(readings));
		return readings;
	}
}
