/*
 * Checks that StreamHeader_V2 accepts a multi-rate header whose group 0 declares zero channels and
 * has an empty channels block.
 */
package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StreamHeader_V2Test
{
	@Test
	void multiRateHeaderWithEmptyFirstGroupIsRead()
	{
		// Group 0 has channelCount 0 and a channels block holding only its groupId; group 1 holds
		// the single byte channel PERST.
		StreamHeader_V2 header = new StreamHeader_V2(List.of(
				"<header>",
				"<legacyVersion>-1</legacyVersion>",
				"<mode>Multi Rate</mode>",
				"<devicePeriod>4uS</devicePeriod>",
				"<mainPeriod>256uS</mainPeriod>",
				"<groups>",
				"<group><groupId>0</groupId><channelCount>0</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>6</averagingRate></group>",
				"<group><groupId>1</groupId><channelCount>1</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>8</averagingRate></group>",
				"</groups>",
				"<channels><groupId>0</groupId></channels>",
				"<channels><groupId>1</groupId>",
				"<channel><name>PERST</name><group>Digital</group><units>Logic</units><shortUnits>Logic</shortUnits><maxTValue>1</maxTValue><dataPosition>1</dataPosition><usePrefixStr>false</usePrefixStr><deviceEnabled>true</deviceEnabled><channelDataSpecification><dataType>byte</dataType></channelDataSpecification></channel>",
				"</channels>",
				"</header>"));

		assertTrue(header.isValid);
		// With group 0 empty, the first entry of all details is group 1's PERST.
		assertEquals("PERST", header.getAllDetailsList().getFirst().getName());
	}
}
