// Stand-in for the maker's in-house library qutilities (class Interval), written from its callers.
package com.quarch.qc.utils;

/**
 * A numeric interval a..b used to map points linearly onto another interval.
 */
public class Interval
{
	private final double a;
	private final double b;

	public Interval(double a, double b)
	{
		this.a = a;
		this.b = b;
	}

	/**
	 * x mapped from this interval onto target: a goes to target.a, b to target.b.
	 */
	public double mappedPoint(double x, Interval target)
	{
		if (b == a)
			return target.a;
		return target.a + (x - a) * (target.b - target.a) / (b - a);
	}
}
