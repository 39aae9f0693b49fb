/*
 * Bundles a start and end Duration with the VerticalBounds shown, in final fields. The length is
 * derived on demand as end minus start, so it comes out negative if the end precedes the start.
 * Two locations are equal only when both times and the bounds all match.
 */
package location;

import java.time.Duration;
import java.util.Objects;

/**
 * A time window (start and end since the recording start) with the vertical bounds shown in it.
 */
public final class WindowLocation {
    private final Duration startTime;
    private final Duration endTime;
    private final VerticalBounds verticalBounds;

    public WindowLocation(Duration startTime, Duration endTime, VerticalBounds verticalBounds) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.verticalBounds = verticalBounds;
    }

    public Duration getStartTime() {
        return startTime;
    }

    public Duration getEndTime() {
        return endTime;
    }

    public Duration getDuration() {
        return endTime.minus(startTime);
    }

    public VerticalBounds getVerticalBounds() {
        return verticalBounds;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WindowLocation that)) {
            return false;
        }
        // The fields are dereferenced directly, so a location built with a null field throws
        // NullPointerException here.
        return startTime.equals(that.startTime) && endTime.equals(that.endTime) && verticalBounds.equals(that.verticalBounds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime, verticalBounds);
    }

    @Override
    public String toString() {
        return "WindowLocation[" + startTime + " - " + endTime + ", " + verticalBounds + "]";
    }
}
