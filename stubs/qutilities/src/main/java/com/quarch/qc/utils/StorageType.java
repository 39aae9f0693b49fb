// Stand-in for the maker's in-house library qutilities (enum StorageType), written from its callers.
package com.quarch.qc.utils;

/**
 * How a channel's samples are stored on disk; getType() is the text kept in the recording index.
 */
public enum StorageType
{
	DENSE("dense"),
	SPARSE("sparse"),
	UNKNOWN("unknown");

	private final String type;

	StorageType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	/** The storage type written as getType() text (any case); UNKNOWN for other text. */
	public static StorageType fromType(String type)
	{
		for (StorageType storageType : values())
		{
			if (storageType.type.equalsIgnoreCase(type))
				return storageType;
		}
		return UNKNOWN;
	}
}
