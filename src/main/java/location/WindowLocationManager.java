package location;

import chart.FXChart2d;
import chart.PanDirection;
import chart.ZoomDirection;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Keeps the time window (and vertical bounds) a chart shows inside the extent of the data, in one
 * of the TimeLocationModes, and tells listeners when the window, the maximum extent or the mode
 * changes. Pan and zoom work on fractions of the current window.
 */
public class WindowLocationManager {
    private FXChart2d window;
    private TimeLocationMode locationMode;
    private Duration minimumExtent = Duration.ZERO;
    private Duration maximumExtent = Duration.ZERO;
    private Duration minimumWindowDuration = Duration.ofNanos(1);
    /** FIXED_LOCATION: start and length of the window. */
    private Duration fixedStart = Duration.ZERO;
    private Duration fixedDuration = Duration.ofMillis(200);
    /** ROLLING_LATEST: length of the window and its distance from the latest data. */
    private Duration rollingDuration = Duration.ofMillis(200);
    private Duration rollingOffset = Duration.ZERO;
    private VerticalBounds verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;

    private WindowLocation lastNotifiedLocation = null;
    private final List<Consumer<WindowLocation>> windowLocationListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Duration>> maximumExtentListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<TimeLocationMode>> locationModeListeners = new CopyOnWriteArrayList<>();

    public WindowLocationManager(FXChart2d window) {
        this(window, TimeLocationMode.FIXED_LOCATION);
    }

    public WindowLocationManager(FXChart2d window, TimeLocationMode locationMode) {
        this.window = window;
        this.locationMode = locationMode;
    }

    public void setWindow(FXChart2d window) {
        this.window = window;
    }

    public synchronized WindowLocation getCurrentWindowLocation() {
        Duration start;
        Duration end;
        switch (locationMode) {
            case MAXIMIZED -> {
                start = minimumExtent;
                end = maximumExtent;
            }
            case ROLLING_LATEST -> {
                end = maximumExtent.minus(rollingOffset);
                start = end.minus(rollingDuration);
            }
            default -> {
                start = fixedStart;
                end = fixedStart.plus(fixedDuration);
            }
        }
        return new WindowLocation(start, end, verticalBounds);
    }

    public TimeLocationMode getLocationMode() {
        return locationMode;
    }

    public void setMaximized() {
        synchronized (this) {
            verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;
        }
        setMode(TimeLocationMode.MAXIMIZED);
    }

    /** Rolls with the latest data, keeping the current window length. */
    public void setRollingMode() {
        setRollingMode(getCurrentWindowLocation().getDuration(), Duration.ZERO);
    }

    public void setRollingMode(Duration length, Duration offset) {
        synchronized (this) {
            rollingDuration = atLeastMinimum(length);
            rollingOffset = offset;
        }
        setMode(TimeLocationMode.ROLLING_LATEST);
    }

    /** Freezes the window where it is now. */
    public void setFixedLocation() {
        WindowLocation location = getCurrentWindowLocation();
        setFixedLocation(location.getStartTime(), location.getEndTime(), location.getVerticalBounds());
    }

    public void setFixedLocation(Duration start, Duration end, VerticalBounds bounds) {
        synchronized (this) {
            fixedStart = start;
            fixedDuration = atLeastMinimum(end.minus(start));
            verticalBounds = bounds;
        }
        setMode(TimeLocationMode.FIXED_LOCATION);
    }

    public void setWindowVerticalBounds(VerticalBounds bounds) {
        synchronized (this) {
            verticalBounds = bounds;
        }
        notifyLocation();
    }

    public void setMaximumTimeExtent(Duration extent) {
        boolean changed;
        synchronized (this) {
            changed = !extent.equals(maximumExtent);
            maximumExtent = extent;
        }
        if (changed) {
            maximumExtentListeners.forEach(listener -> listener.accept(extent));
            notifyLocation();
        }
    }

    public Duration getMaximumTimeExtent() {
        return maximumExtent;
    }

    public Duration getMaximumExtent() {
        return maximumExtent;
    }

    public void setMinimumExtent(Duration extent) {
        synchronized (this) {
            minimumExtent = extent;
        }
        notifyLocation();
    }

    public Duration getMinimumExtent() {
        return minimumExtent;
    }

    public synchronized void setMinimumWindowDuration(Duration duration) {
        minimumWindowDuration = duration;
    }

    public Duration getWindowStartTime() {
        return getCurrentWindowLocation().getStartTime();
    }

    /** Moves a fixed window to start at the given time, keeping its length. */
    public void setWindowStartTime(Duration start) {
        synchronized (this) {
            fixedStart = start;
        }
        if (locationMode == TimeLocationMode.FIXED_LOCATION) {
            notifyLocation();
        }
    }

    /** Sets the window length in the current mode (the end of the window stays). */
    public void setWindowDuration(Duration duration) {
        synchronized (this) {
            Duration length = atLeastMinimum(duration);
            if (locationMode == TimeLocationMode.ROLLING_LATEST) {
                rollingDuration = length;
            } else {
                fixedStart = fixedStart.plus(fixedDuration).minus(length);
                fixedDuration = length;
            }
        }
        notifyLocation();
    }

    /**
     * Changes the window length. A rolling window keeps rolling; otherwise the window becomes fixed,
     * centred where it was when keepCentre is set (else keeping its start), and moved back inside
     * the extents when keepInsideExtents is set.
     */
    public void changeWindowDuration(Duration duration, boolean keepCentre, boolean keepInsideExtents) {
        if (locationMode == TimeLocationMode.ROLLING_LATEST) {
            synchronized (this) {
                rollingDuration = atLeastMinimum(duration);
            }
            notifyLocation();
            return;
        }
        WindowLocation location = getCurrentWindowLocation();
        Duration length = atLeastMinimum(duration);
        Duration start = keepCentre
                ? location.getStartTime().plus(location.getDuration().dividedBy(2)).minus(length.dividedBy(2))
                : location.getStartTime();
        if (keepInsideExtents) {
            start = clampStart(start, length);
        }
        setFixedLocation(start, start.plus(length), location.getVerticalBounds());
    }

    /**
     * Pans by a fraction of the window: LEFT/RIGHT in time (the window becomes fixed and stays in
     * the extents), UP/DOWN in the vertical bounds.
     */
    public void panByFraction(double fraction, PanDirection direction) {
        WindowLocation location = getCurrentWindowLocation();
        switch (direction) {
            case LEFT, RIGHT -> {
                long shift = Math.round(location.getDuration().toNanos() * fraction);
                if (direction == PanDirection.LEFT) {
                    shift = -shift;
                }
                Duration start = clampStart(location.getStartTime().plusNanos(shift), location.getDuration());
                setFixedLocation(start, start.plus(location.getDuration()), location.getVerticalBounds());
            }
            case UP, DOWN -> {
                VerticalBounds bounds = location.getVerticalBounds();
                double shift = (bounds.getUpper() - bounds.getLower()) * fraction;
                if (direction == PanDirection.DOWN) {
                    shift = -shift;
                }
                setWindowVerticalBounds(VerticalBounds.fraction(bounds.getLower() + shift, bounds.getUpper() + shift));
            }
        }
    }

    /** Centres a fixed window of the current length on the given time. */
    public void panToTime(Duration time) {
        WindowLocation location = getCurrentWindowLocation();
        Duration start = clampStart(time.minus(location.getDuration().dividedBy(2)), location.getDuration());
        setFixedLocation(start, start.plus(location.getDuration()), location.getVerticalBounds());
    }

    /** Zooms the time window about its centre: IN shortens it by the fraction, OUT lengthens it. */
    public void zoomByWindowFractionTime(double fraction, ZoomDirection direction) {
        Duration length = getCurrentWindowLocation().getDuration();
        double factor = direction == ZoomDirection.IN ? 1d - fraction : 1d + fraction;
        changeWindowDuration(Duration.ofNanos(Math.round(length.toNanos() * factor)), true, true);
    }

    /** Zooms the vertical bounds about their centre. */
    public void zoomByWindowFractionY(double fraction, ZoomDirection direction) {
        VerticalBounds bounds = getCurrentWindowLocation().getVerticalBounds();
        double span = bounds.getUpper() - bounds.getLower();
        double change = span * fraction / 2d;
        if (direction == ZoomDirection.IN) {
            change = -change;
        }
        setWindowVerticalBounds(VerticalBounds.fraction(bounds.getLower() - change, bounds.getUpper() + change));
    }

    /** Back to an empty fixed window with maximised vertical bounds. */
    public void reset() {
        synchronized (this) {
            minimumExtent = Duration.ZERO;
            maximumExtent = Duration.ZERO;
            fixedStart = Duration.ZERO;
            verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;
        }
        setMode(TimeLocationMode.FIXED_LOCATION);
    }

    /** The record number at a time, at the sample period of the chart this manager positions. */
    public long toRecordNumber(Duration time) {
        long period = window == null ? 0 : window.getSamplePeriod_nS();
        return period <= 0 ? 0 : time.toNanos() / period;
    }

    public void addWindowLocationListener(Consumer<WindowLocation> listener) {
        windowLocationListeners.add(listener);
    }

    public void addMaximumExtentListener(Consumer<Duration> listener) {
        maximumExtentListeners.add(listener);
    }

    public void addLocationModeListener(Consumer<TimeLocationMode> listener) {
        locationModeListeners.add(listener);
    }

    private void setMode(TimeLocationMode mode) {
        boolean changed;
        synchronized (this) {
            changed = mode != locationMode;
            locationMode = mode;
        }
        if (changed) {
            locationModeListeners.forEach(listener -> listener.accept(mode));
        }
        notifyLocation();
    }

    private void notifyLocation() {
        WindowLocation location = getCurrentWindowLocation();
        synchronized (this) {
            if (Objects.equals(location, lastNotifiedLocation)) {
                return;
            }
            lastNotifiedLocation = location;
        }
        windowLocationListeners.forEach(listener -> listener.accept(location));
    }

    private synchronized Duration atLeastMinimum(Duration length) {
        return length.compareTo(minimumWindowDuration) < 0 ? minimumWindowDuration : length;
    }

    /** A start that keeps a window of this length inside the extents where it fits. */
    private synchronized Duration clampStart(Duration start, Duration length) {
        if (start.plus(length).compareTo(maximumExtent) > 0) {
            start = maximumExtent.minus(length);
        }
        if (start.compareTo(minimumExtent) < 0) {
            start = minimumExtent;
        }
        return start;
    }
}
