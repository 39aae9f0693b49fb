// Stand-in for the maker's in-house library qutilities (class DoubleDoublePair), written from its callers.
package com.quarch.qc.utils.pairs;

/**
 * A mutable pair of double values p and q.
 */
public class DoubleDoublePair
{
	private double p;
	private double q;

	public DoubleDoublePair(double p, double q)
	{
		this.p = p;
		this.q = q;
	}

	public double getP()
	{
		return p;
	}

	public void setP(double p)
	{
		this.p = p;
	}

	public double getQ()
	{
		return q;
	}

	public void setQ(double q)
	{
		this.q = q;
	}
}
