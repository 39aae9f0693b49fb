package utils.javafx;

import javafx.animation.AnimationTimer;

/**
 * An animation timer that calls {@link #handleUpdate(long)} at most once per time interval
 * rather than on every frame.
 */
public abstract class QAnimationTimer extends AnimationTimer {

	private volatile long interval_nS;
	private long lastUpdate_nS = 0;

	/**
	 * @param timeInterval_S the least time between updates, in seconds
	 */
	public QAnimationTimer(double timeInterval_S) {
		setTimeInterval(timeInterval_S);
	}

	public final void setTimeInterval(double timeInterval_S) {
		interval_nS = toNanos(timeInterval_S);
	}

	public boolean isSameTimeInterval(double timeInterval_S) {
		return interval_nS == toNanos(timeInterval_S);
	}

	private static long toNanos(double seconds) {
		return Math.round(seconds * 1_000_000_000d);
	}

	@Override
	public final void handle(long now) {
		if (now - lastUpdate_nS >= interval_nS) {
			lastUpdate_nS = now;
			handleUpdate(now);
		}
	}

	public abstract void handleUpdate(long nowNS);
}
