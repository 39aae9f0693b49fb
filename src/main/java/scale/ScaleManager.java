package scale;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Shared by the main chart and the timeline: the scale mode, the number of ticks per axis, and the
 * all-time value limits of each axis group (gathered by the timeline, used by the main chart in
 * FIT_TO_ALL_TIME_LIMITS).
 */
public class ScaleManager {
    private final int maxTicks;
    private volatile ScaleMode scaleMode = ScaleMode.FIT_TO_ALL_TIME_LIMITS;
    private final Map<String, double[]> allTimeLimits = new ConcurrentHashMap<>();
    private final List<Consumer<ScaleMode>> scaleModeChangeListeners = new CopyOnWriteArrayList<>();

    public ScaleManager(int maxTicks) {
        this.maxTicks = maxTicks;
    }

    public int getMaxTicks() {
        return maxTicks;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        if (this.scaleMode != scaleMode) {
            this.scaleMode = scaleMode;
            scaleModeChangeListeners.forEach(listener -> listener.accept(scaleMode));
        }
    }

    public void addScaleModeChangeListener(Consumer<ScaleMode> listener) {
        scaleModeChangeListeners.add(listener);
    }

    /** Forgets all gathered limits. */
    public void clearAll() {
        allTimeLimits.clear();
    }

    /** Sets the all-time limits of a group. */
    public void setAllTimeLimits(String group, double min, double max) {
        allTimeLimits.put(group, new double[]{min, max});
    }

    /** The all-time {min, max} of a group, or null when none are known. */
    public double[] getAllTimeLimits(String group) {
        return allTimeLimits.get(group);
    }
}
