// Stand-in for the maker's in-house library qutilities (class DoubleMinMax), written from its callers.
package com.quarch.qc.utils.pairs;

/**
 * A running minimum and maximum. A new empty one has min = +infinity and max = -infinity, so the
 * first updateMinMax sets both.
 */
public class DoubleMinMax
{
	private double min;
	private double max;

	public DoubleMinMax()
	{
		this(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
	}

	public DoubleMinMax(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	public double getMin()
	{
		return min;
	}

	public double getMax()
	{
		return max;
	}

	public void setMin(double min)
	{
		this.min = min;
	}

	public void setMinMax(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	/** Widens the range to include value (NaN is ignored; a NaN min or max is replaced). */
	public void updateMinMax(double value)
	{
		if (Double.isNaN(value))
			return;
		if (Double.isNaN(min) || value < min)
			min = value;
		if (Double.isNaN(max) || value > max)
			max = value;
	}
}
