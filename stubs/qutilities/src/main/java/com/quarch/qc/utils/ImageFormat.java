// Stand-in for the maker's in-house library qutilities (enum ImageFormat), written from its callers.
package com.quarch.qc.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Image file formats that snapshots can be written in (file extensions).
 */
public enum ImageFormat
{
	PNG("png"),
	JPG("jpg");

	private final String extension;

	ImageFormat(String extension)
	{
		this.extension = extension;
	}

	public static List<String> getAllAsStringList()
	{
		return Arrays.stream(values()).map(format -> format.extension).toList();
	}
}
