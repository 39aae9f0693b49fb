// Stand-in for the maker's in-house library qutilities (class ArrayUtilities), written from its callers.
package com.quarch.qc.utils.arrays;

/**
 * Copies between sample arrays of different value types, turning the source type's "no value"
 * marker into the destination type's marker.
 */
public class ArrayUtilities
{
	public static void copyArray(byte[] src, double[] dst, int start, int length, byte srcNoValue, double dstNoValue)
	{
		for (int i = start; i < start + length; i++)
			dst[i] = src[i] == srcNoValue ? dstNoValue : src[i];
	}

	public static void copyArray(short[] src, double[] dst, int start, int length, short srcNoValue, double dstNoValue)
	{
		for (int i = start; i < start + length; i++)
			dst[i] = src[i] == srcNoValue ? dstNoValue : src[i];
	}

	public static void copyArray(int[] src, double[] dst, int start, int length, int srcNoValue, double dstNoValue)
	{
		for (int i = start; i < start + length; i++)
			dst[i] = src[i] == srcNoValue ? dstNoValue : src[i];
	}

	public static void copyArray(long[] src, double[] dst, int start, int length, long srcNoValue, double dstNoValue)
	{
		for (int i = start; i < start + length; i++)
			dst[i] = src[i] == srcNoValue ? dstNoValue : src[i];
	}

	public static void copyArray(float[] src, double[] dst, int start, int length, float srcNoValue, double dstNoValue)
	{
		for (int i = start; i < start + length; i++)
			dst[i] = (src[i] == srcNoValue || Float.isNaN(srcNoValue) && Float.isNaN(src[i])) ? dstNoValue : src[i];
	}

	/** src values (rounded) as bytes; srcNoValue becomes dstNoValue. Note the order: destination marker first. */
	public static byte[] toByteArray(double[] src, byte dstNoValue, double srcNoValue)
	{
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = isNoValue(src[i], srcNoValue) ? dstNoValue : (byte) Math.round(src[i]);
		return dst;
	}

	public static short[] toShortArray(double[] src, short dstNoValue, double srcNoValue)
	{
		short[] dst = new short[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = isNoValue(src[i], srcNoValue) ? dstNoValue : (short) Math.round(src[i]);
		return dst;
	}

	public static int[] toIntArray(double[] src, int dstNoValue, double srcNoValue)
	{
		int[] dst = new int[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = isNoValue(src[i], srcNoValue) ? dstNoValue : (int) Math.round(src[i]);
		return dst;
	}

	public static long[] toLongArray(double[] src, long dstNoValue, double srcNoValue)
	{
		long[] dst = new long[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = isNoValue(src[i], srcNoValue) ? dstNoValue : Math.round(src[i]);
		return dst;
	}

	public static float[] toFloatArray(double[] src, float dstNoValue, double srcNoValue)
	{
		float[] dst = new float[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = isNoValue(src[i], srcNoValue) ? dstNoValue : (float) src[i];
		return dst;
	}

	private static boolean isNoValue(double value, double noValue)
	{
		return value == noValue || (Double.isNaN(noValue) && Double.isNaN(value));
	}
}
