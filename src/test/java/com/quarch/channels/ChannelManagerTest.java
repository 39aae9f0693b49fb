/*
 * Checks how ChannelManager reads the DeviceChannels it is given: enabled counts and lookups,
 * group order, the ordered maps with and without hidden channels, and the listeners for
 * enabled-state and channel-list changes. Enabled and visible flags are changed on the
 * ChannelInfoRecord objects after the list is handed over, so the manager has to follow the
 * records themselves rather than a snapshot.
 */
package com.quarch.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import dataSource.DeviceChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChannelManagerTest
{
	private static ChannelInfoRecord channel(String group, String name)
	{
		// Every test channel uses units mV, the MAINSTREAM source and the same remaining
		// arguments; only the group and the name vary.
		return new ChannelInfoRecord(name, "mV", group, 0, ChannelSourceType.MAINSTREAM, true, 1000);
	}

	@Test
	void enabledStateAndGroupOrderFollowTheChannels()
	{
		DeviceChannels channels = new DeviceChannels();
		ChannelInfoRecord v12 = channel("Voltage", "12V");
		ChannelInfoRecord i12 = channel("Current", "12V");
		ChannelInfoRecord v33 = channel("Voltage", "3.3V");
		channels.addAll(List.of(v12, i12, v33));
		ChannelManager manager = new ChannelManager();
		manager.setDeviceChannels(channels);

		v33.setEnabled(false);
		i12.setVisible(false);

		// v12 and i12 count as enabled: hiding i12 leaves it enabled, and only v33 was disabled.
		assertEquals(2, manager.enabledChannelCount());
		assertTrue(manager.isChannelEnabled("voltage", "12v"));
		assertFalse(manager.isChannelEnabled("Voltage", "3.3V"));
		assertTrue(manager.isGroupEnabled("CURRENT"));
		// Groups keep the order in which their first channel was added. The full map still lists
		// the disabled v33, while the visible map drops Current because its only channel is
		// hidden.
		assertEquals(List.of("Voltage", "Current"), new ArrayList<>(manager.getOrderedGroupChannelMap().keySet()));
		assertEquals(List.of(v12, v33), manager.getOrderedGroupChannelMap().get("Voltage"));
		assertEquals(Map.of("Voltage", List.of(v12, v33)), manager.getOrderedVisibleGroupChannelMap());
	}

	@Test
	void listenersHearEnabledAndChannelListChanges()
	{
		DeviceChannels channels = new DeviceChannels();
		ChannelInfoRecord v12 = channel("Voltage", "12V");
		channels.add(v12);
		ChannelManager manager = new ChannelManager();
		manager.setDeviceChannels(channels);
		List<Map<String, List<ChannelInfoRecord>>> enabledMaps = new ArrayList<>();
		List<List<String>> knownLists = new ArrayList<>();
		manager.addChannelEnabledChangeListener(enabledMaps::add);
		manager.addKnownChannelChangeListener(knownLists::add);

		v12.setEnabled(false);
		// With the only channel disabled, the listener receives an empty map.
		assertEquals(Map.of(), enabledMaps.getLast());

		channels.add(channel("Current", "12V"));
		// Known channels are reported as group:name, in the order they were added.
		assertEquals(List.of("Voltage:12V", "Current:12V"), knownLists.getLast());

		// a channel list that is no longer managed is no longer watched
		manager.setDeviceChannels(new DeviceChannels());
		int heard = enabledMaps.size();
		v12.setEnabled(true);
		assertEquals(heard, enabledMaps.size());
		assertFalse(manager.hasDeviceChannels());
	}
}
