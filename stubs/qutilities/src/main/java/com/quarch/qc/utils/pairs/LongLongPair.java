// Stand-in for the maker's in-house library qutilities (class LongLongPair), written from its callers.
package com.quarch.qc.utils.pairs;

/**
 * A mutable pair of long values p and q.
 */
public class LongLongPair
{
	private long p;
	private long q;

	public LongLongPair(long p, long q)
	{
		this.p = p;
		this.q = q;
	}

	public long getP()
	{
		return p;
	}

	public void setP(long p)
	{
		this.p = p;
	}

	public long getQ()
	{
		return q;
	}

	public void setQ(long q)
	{
		this.q = q;
	}
}
