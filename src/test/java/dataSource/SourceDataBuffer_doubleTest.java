/*
 * Checks that the byte, int and float views of a double buffer turn the double no-value marker
 * into each type's own marker and convert other values unchanged.
 */
package dataSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import Channels.ChannelDataType;

import org.junit.jupiter.api.Test;

class SourceDataBuffer_doubleTest
{
	@Test
	void typedViewsMapTheNoValueMarker()
	{
		// The buffer is sized for three doubles of 8 bytes each.
		SourceDataBuffer_double buffer = new SourceDataBuffer_double(0, 3 * 8, 3);
		buffer.setData(new double[] {5, ChannelDataType.doubleNoValueAvailable(), -3});

		assertArrayEquals(new byte[] {5, ChannelDataType.byteNoValueAvailable(), -3}, buffer.getDataByte());
		assertArrayEquals(new int[] {5, ChannelDataType.intNoValueAvailable(), -3}, buffer.getDataInt());
		assertArrayEquals(new float[] {5f, ChannelDataType.floatNoValueAvailable(), -3f}, buffer.getDataFloat());
	}
}
