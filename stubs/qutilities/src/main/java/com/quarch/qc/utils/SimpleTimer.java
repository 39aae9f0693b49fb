// Stand-in for the maker's in-house library qutilities (class SimpleTimer), written from its callers.
package com.quarch.qc.utils;

/**
 * Measures elapsed wall time between start() and stop() (or now, while running) in the chosen units.
 */
public class SimpleTimer
{
	private TimeUnit.TimeUnits timeUnits;
	private long startNanos;
	private long stopNanos;
	private boolean running;

	public SimpleTimer()
	{
		this(TimeUnit.TimeUnits.MILLISECONDS);
	}

	public SimpleTimer(TimeUnit.TimeUnits timeUnits)
	{
		this.timeUnits = timeUnits;
	}

	public void setTimeUnits(TimeUnit.TimeUnits timeUnits)
	{
		this.timeUnits = timeUnits;
	}

	public void start()
	{
		startNanos = System.nanoTime();
		running = true;
	}

	public void stop()
	{
		stopNanos = System.nanoTime();
		running = false;
	}

	public double elapsedTime()
	{
		long end = running ? System.nanoTime() : stopNanos;
		return (double) (end - startNanos) / timeUnits.nanos();
	}
}
