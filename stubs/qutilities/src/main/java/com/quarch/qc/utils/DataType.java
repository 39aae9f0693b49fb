// Stand-in for the maker's in-house library qutilities (enum DataType), written from its callers.
package com.quarch.qc.utils;

/**
 * The value type of stored samples and its size in bytes (-1 for unknown).
 */
public enum DataType
{
	BYTE(1),
	SHORT(2),
	INT(4),
	LONG(8),
	FLOAT(4),
	DOUBLE(8),
	UNKNOWN(-1);

	private final int sizeBytes;

	DataType(int sizeBytes)
	{
		this.sizeBytes = sizeBytes;
	}

	public int dataSizeBytes()
	{
		return sizeBytes;
	}
}
