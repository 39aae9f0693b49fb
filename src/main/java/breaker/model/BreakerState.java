package breaker.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The settings of a breaker module as last read from or written to it. Written by the command
 * threads and read by the panels on the FX thread.
 */
public class BreakerState {

	/** Timing source of each signal; 0 = not switched. */
	public final Map<String, Integer> signalSources = new ConcurrentHashMap<>();
	/** Delay in ms of each timing source. */
	public final Map<Integer, Integer> sourceDelays = new ConcurrentSkipListMap<>();
	/** Whether each signal takes part in glitches. */
	public final Map<String, Boolean> signalGlitch = new ConcurrentHashMap<>();
	public volatile boolean plugged;
	public volatile boolean autoCycleRunning;
	public volatile int glitchLengthMs;
	public volatile boolean glitchCycleRunning;
	public volatile String laneWidth = "";
	public volatile String triggerMode = "";
	public volatile boolean powerInjectionSync;
}
