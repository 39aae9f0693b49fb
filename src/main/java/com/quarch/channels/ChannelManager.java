package com.quarch.channels;

import Channels.ChannelInfoRecord;
import dataSource.DeviceChannels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

/**
 * Keeps track of the chart window's device channels: which are known, in what order (groups in
 * the order their first channel appears, channels in device order) and which are enabled or
 * visible, and tells listeners when any of that changes. Listeners run on the thread that made
 * the change.
 */
public class ChannelManager
{
	private DeviceChannels deviceChannels;

	/** Receive the "group:name" ids of all known channels. */
	private final List<Consumer<List<String>>> knownChannelChangeListeners = new CopyOnWriteArrayList<>();
	/** Receive the ordered map of visible channels per group. */
	private final List<Consumer<Map<String, List<ChannelInfoRecord>>>> orderChangeListeners = new CopyOnWriteArrayList<>();
	/** Receive the ordered map of enabled channels per group. */
	private final List<Consumer<Map<String, List<ChannelInfoRecord>>>> channelEnabledChangeListeners = new CopyOnWriteArrayList<>();

	private final ChangeListener<Boolean> enabledListener = (observable, oldValue, newValue) -> fireChannelEnabledChange();
	private final ChangeListener<Boolean> visibleListener = (observable, oldValue, newValue) -> fireOrderChange();
	private final ListChangeListener<ChannelInfoRecord> listListener = this::onChannelListChanged;

	public ChannelManager()
	{
	}

	/**
	 * Takes over a new channel list (null for none) and tells every listener.
	 */
	public void setDeviceChannels(DeviceChannels newDeviceChannels)
	{
		if (deviceChannels != null)
		{
			deviceChannels.removeListener(listListener);
			channels().forEach(this::unwatch);
		}
		deviceChannels = newDeviceChannels;
		if (deviceChannels != null)
		{
			deviceChannels.addListener(listListener);
			channels().forEach(this::watch);
		}
		fireKnownChannelChange();
		fireOrderChange();
		fireChannelEnabledChange();
	}

	public DeviceChannels getDeviceChannels()
	{
		return deviceChannels;
	}

	public boolean hasDeviceChannels()
	{
		return deviceChannels != null && !deviceChannels.isEmpty();
	}

	public boolean hasEnabledChannels()
	{
		return enabledChannelCount() > 0;
	}

	public int enabledChannelCount()
	{
		return (int) channels().stream().filter(ChannelInfoRecord::isEnabled).count();
	}

	/** Group and channel are matched ignoring case; false for an unknown channel. */
	public boolean isChannelEnabled(String group, String channel)
	{
		return channels().stream().anyMatch(cir -> cir.getGroup().equalsIgnoreCase(group) && cir.getName().equalsIgnoreCase(channel) && cir.isEnabled());
	}

	/** True if any channel of the group (any case) is enabled. */
	public boolean isGroupEnabled(String group)
	{
		return channels().stream().anyMatch(cir -> cir.getGroup().equalsIgnoreCase(group) && cir.isEnabled());
	}

	/** The group's channels (group matched ignoring case) in device order. */
	public List<ChannelInfoRecord> getGroupChannels(String group)
	{
		return channels().stream().filter(cir -> cir.getGroup().equalsIgnoreCase(group)).toList();
	}

	/** All channels per group; groups in the order their first channel appears, named as that channel spells them. */
	public Map<String, List<ChannelInfoRecord>> getOrderedGroupChannelMap()
	{
		return orderedMap(channels());
	}

	/** Like getOrderedGroupChannelMap, for the visible channels only (enabled or not). */
	public Map<String, List<ChannelInfoRecord>> getOrderedVisibleGroupChannelMap()
	{
		return orderedMap(channels().stream().filter(ChannelInfoRecord::isVisible).toList());
	}

	public void addKnownChannelChangeListener(Consumer<List<String>> listener)
	{
		knownChannelChangeListeners.add(listener);
	}

	public void addOrderChangeListener(Consumer<Map<String, List<ChannelInfoRecord>>> listener)
	{
		orderChangeListeners.add(listener);
	}

	public void addChannelEnabledChangeListener(Consumer<Map<String, List<ChannelInfoRecord>>> listener)
	{
		channelEnabledChangeListeners.add(listener);
	}

	private void onChannelListChanged(ListChangeListener.Change<? extends ChannelInfoRecord> change)
	{
		boolean known = false;
		boolean order = false;
		while (change.next())
		{
			if (change.wasPermutated())
			{
				order = true;
				continue;
			}
			change.getRemoved().forEach(this::unwatch);
			change.getAddedSubList().forEach(this::watch);
			known |= change.wasAdded() || change.wasRemoved();
			order = true;
		}
		if (known)
		{
			fireKnownChannelChange();
			fireChannelEnabledChange();
		}
		if (order)
			fireOrderChange();
	}

	private void watch(ChannelInfoRecord cir)
	{
		cir.getEnabledProperty().addListener(enabledListener);
		cir.getVisibleProperty().addListener(visibleListener);
	}

	private void unwatch(ChannelInfoRecord cir)
	{
		cir.getEnabledProperty().removeListener(enabledListener);
		cir.getVisibleProperty().removeListener(visibleListener);
	}

	private void fireKnownChannelChange()
	{
		List<String> known = channels().stream().map(cir -> cir.getGroup() + ":" + cir.getName()).toList();
		knownChannelChangeListeners.forEach(listener -> listener.accept(known));
	}

	private void fireOrderChange()
	{
		Map<String, List<ChannelInfoRecord>> visible = getOrderedVisibleGroupChannelMap();
		orderChangeListeners.forEach(listener -> listener.accept(visible));
	}

	private void fireChannelEnabledChange()
	{
		Map<String, List<ChannelInfoRecord>> enabled = orderedMap(channels().stream().filter(ChannelInfoRecord::isEnabled).toList());
		channelEnabledChangeListeners.forEach(listener -> listener.accept(enabled));
	}

	/** Groups are told apart ignoring case, as DeviceChannels does. */
	private static Map<String, List<ChannelInfoRecord>> orderedMap(List<ChannelInfoRecord> channels)
	{
		Map<String, String> groupNames = new LinkedHashMap<>();
		Map<String, List<ChannelInfoRecord>> map = new LinkedHashMap<>();
		for (ChannelInfoRecord cir : channels)
		{
			String name = groupNames.computeIfAbsent(cir.getGroup().toLowerCase(), key -> cir.getGroup());
			map.computeIfAbsent(name, key -> new ArrayList<>()).add(cir);
		}
		return map;
	}

	/** A snapshot of the channels, safe to iterate while another thread changes the list. */
	private List<ChannelInfoRecord> channels()
	{
		return deviceChannels == null ? List.of() : List.of(deviceChannels.toArray(new ChannelInfoRecord[0]));
	}
}
