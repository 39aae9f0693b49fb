// Stand-in for the maker's in-house library qutilities (class ObjectObjectPair), written from its callers.
package com.quarch.qc.utils.pairs;

/**
 * A pair of values p and q.
 */
public class ObjectObjectPair<P, Q>
{
	private final P p;
	private final Q q;

	public ObjectObjectPair(P p, Q q)
	{
		this.p = p;
		this.q = q;
	}

	public P getP()
	{
		return p;
	}

	public Q getQ()
	{
		return q;
	}
}
