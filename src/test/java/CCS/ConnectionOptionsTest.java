package CCS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/**
 * The connection a device row uses when it is reachable in several ways: the highest priority
 * one, kept as a connection code, and the next one when it goes away.
 */
class ConnectionOptionsTest {

	@Test
	void rowUsesTheHighestPriorityConnectionLeft() throws Exception {
		CommonConnectionTVEntry row = Fx.call(() -> new CommonConnectionTVEntry(null,
				"TCP::QTL1999-02-001 IP:127.0.0.1 Port:9760 NBName:QTL1999-02-001 Stream:Yes Name:Power Analysis Module Locked:No"));
		assertEquals("TCP", row.getConnection());

		row.addConOption("USB");
		assertEquals("USB", row.getConnection());
		assertEquals("USB::QTL1999-02-001", row.getDeviceSpecifier(null));

		assertFalse(row.removeConOption("USB"));
		assertEquals("TCP::QTL1999-02-001", row.getDeviceSpecifier(null));
	}

	@Test
	void codesAreMatchedWithoutCase() {
		assertEquals(ConnectionOptions.TCP, ConnectionOptions.getByCode("tcp"));
		assertEquals(ConnectionOptions.VIRT, ConnectionOptions.getByCode("VIRT"));
		assertNull(ConnectionOptions.getByCode("LAN"));
	}
}
