// Stand-in for the maker's in-house library qutilities (class Range), written from its callers.
package com.quarch.qc.utils;

/**
 * An inclusive range of record numbers, start..end.
 */
public class Range
{
	private final long start;
	private final long end;

	public Range(long start, long end)
	{
		this.start = start;
		this.end = end;
	}

	public long getStart()
	{
		return start;
	}

	public long getEnd()
	{
		return end;
	}

	/** Records in the range, both ends included. */
	public long numberElements()
	{
		return end - start + 1;
	}
}
