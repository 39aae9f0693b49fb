package properties;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The phases the application has passed through, and whether it is showing a live device or a
 * recording.
 */
public final class AppState {

	private static final Logger LOGGER = LoggerFactory.getLogger(AppState.class);

	private static final AppState instance = new AppState();

	public enum AppPhase {
		STARTING_QPS,
		LAUNCHING,
		STARTING_QIS,
		CONNECTED_TO_QIS,
		TRACE_LOADING_STARTING,
		STATS_CACHE_LOADING_COMPLETE,
		TIMELINE_CACHE_LOADING_COMPLETE,
		TRACE_LOADING_COMPLETE,
		STAGE_CLOSING,
		SHUTTING_DOWN
	}

	private enum ViewType {NONE, DEVICE, ARCHIVE}

	private final Set<AppPhase> completedPhases = EnumSet.noneOf(AppPhase.class);
	private final Map<AppPhase, Integer> loggingCounters = new EnumMap<>(AppPhase.class);
	private ViewType viewType = ViewType.NONE;

	private AppState() {
	}

	public static AppState getInstance() {
		return instance;
	}

	public synchronized void setToComplete(AppPhase phase) {
		completedPhases.add(phase);
		LOGGER.debug("Application phase complete: {}", phase);
	}

	public synchronized boolean isPhaseComplete(AppPhase phase) {
		return completedPhases.contains(phase);
	}

	/**
	 * A new source starts its loading phases afresh.
	 */
	private void resetTraceLoading() {
		completedPhases.removeAll(EnumSet.range(AppPhase.TRACE_LOADING_STARTING, AppPhase.TRACE_LOADING_COMPLETE));
		loggingCounters.clear();
	}

	public synchronized void setToDeviceView() {
		viewType = ViewType.DEVICE;
		resetTraceLoading();
	}

	public synchronized void setToArchiveView() {
		viewType = ViewType.ARCHIVE;
		resetTraceLoading();
	}

	public synchronized boolean isArchiveView() {
		return viewType == ViewType.ARCHIVE;
	}

	/**
	 * @return how many times the phase has been logged since the view was opened
	 */
	public synchronized int getLoggingCounter(AppPhase phase) {
		return loggingCounters.getOrDefault(phase, 0);
	}

	public synchronized void incrementLoggingCounter(AppPhase phase) {
		loggingCounters.merge(phase, 1, Integer::sum);
	}
}
