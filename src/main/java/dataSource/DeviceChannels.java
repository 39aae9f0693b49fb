/*
 * Keeps a device's channel info records in an observable list and answers queries over them. These
 * include which channels are disabled, the fastest sample time and its group, and lookups by group
 * and name. The records live in an ArrayList, wrapped first as an observable list and then as a
 * synchronized view. Every List and ObservableList method delegates to that synchronized view, so
 * additions and removals made through this class notify registered listeners. Enabled state is
 * changed on the records themselves by applyDisabledChannelList, not by editing the list.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import sparseData.SparseDataInFile;

public class DeviceChannels implements ObservableList<ChannelInfoRecord> {

	/**
	 * Backing storage; changes made here directly, rather than through observableList, are not
	 * reported to listeners.
	 */
	private final List<ChannelInfoRecord> baseList;
	private final ObservableList<ChannelInfoRecord> baseObvList;
	private final ObservableList<ChannelInfoRecord> observableList; 

	public DeviceChannels() {

		baseList = new ArrayList<>();
		baseObvList = FXCollections.observableList(baseList);
		// Synchronized view over baseObvList and the one target of all delegated operations.
		observableList = FXCollections.synchronizedObservableList(baseObvList);
	}

	/**
	 * Collects the string ids of disabled records in list order; an empty result means every
	 * channel is enabled.
	 */
	public ArrayList<DeviceChannelStringId> getDisabledChannels() {

		ArrayList<DeviceChannelStringId> retVal = new ArrayList<>();

		for (ChannelInfoRecord cir : observableList) {

			if (!cir.isEnabled()) {

				retVal.add(cir.getStringId());
			}
		}

		return retVal;
	}

	/**
	 * Considers enabled channels outside the sparse data group whose sample time is positive, and
	 * returns the sorted group id of the shortest time. On equal times the later channel wins
	 * because the test is <=. For times 1000 (group 1), 500 (group 2) and 500 (group 3), the
	 * result is 3. Returns 0 when no channel qualifies.
	 */
	public int getFastestSampleTimeGroupIndex() {

		int retVal = 0;

		long fastestSampleTime = Long.MAX_VALUE;

		for (ChannelInfoRecord cir : observableList) {

			if(cir.isEnabled()) {

				if(cir.getSampleTime_nS() <= fastestSampleTime) {

					long sampleTime = cir.getSampleTime_nS();

					int sGroupId = cir.getSortedGroupId();

					// ignore the sparse data group and groups with no
					// positive sample time
					if (!SparseDataInFile.isSparseDataGroup(sGroupId) && sampleTime > 0) {

						fastestSampleTime = sampleTime;
						retVal = sGroupId;
					}
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Same selection as getFastestSampleTimeGroupIndex but returns the time itself. Long.MAX_VALUE
	 * means no enabled, non-sparse channel has a positive sample time.
	 */
	public long getFastestSampleTime_nS() {

		long fastestSampleTime_nS = Long.MAX_VALUE;

		for (ChannelInfoRecord cir : observableList) {

			if(cir.isEnabled()) {

				if(cir.getSampleTime_nS() <= fastestSampleTime_nS) {

					long sampleTime_nS = cir.getSampleTime_nS();

					int sGroupId = cir.getSortedGroupId();

					// ignore the sparse data group and groups with no
					// positive sample time
					if (!SparseDataInFile.isSparseDataGroup(sGroupId) && (sampleTime_nS > 0)) {

						fastestSampleTime_nS = sampleTime_nS;
					}
				}
			}
		}

		return fastestSampleTime_nS;
	}


	/**
	 * A null list is ignored. Every record matching an id is disabled, so one id can disable
	 * several records. Records not listed keep their current state and are never re-enabled here.
	 */
	public void applyDisabledChannelList(ArrayList<DeviceChannelStringId> channelDisableList) {

		if (channelDisableList != null) {

			for (DeviceChannelStringId strId : channelDisableList) {

				for (ChannelInfoRecord cir : observableList) {

					if (cir.stringIdMatches(strId)) {

						cir.setEnabled(false);
					}
				}
			}
		}
	}



	@Override
	public boolean add(ChannelInfoRecord e) {
		return observableList.add(e);
	}

	@Override
	public void add(int index, ChannelInfoRecord element) {
		observableList.add(index, element);
	}

	@Override
	public boolean addAll(Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends ChannelInfoRecord> c) {
		// out of range indexes append to the end
		if (index < 0 || index > observableList.size()) {
			// An index of -1 or size()+1 appends instead of throwing IndexOutOfBoundsException.
			return observableList.addAll(c);
		}
		return observableList.addAll(index, c);
	}

	@Override
	public void clear() {
		observableList.clear();
	}

	@Override
	public boolean contains(Object o) {
		return observableList.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return observableList.containsAll(c);
	}

	@Override
	public ChannelInfoRecord get(int index) {
		return observableList.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return observableList.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return observableList.isEmpty();
	}

	@Override
	public Iterator<ChannelInfoRecord> iterator() {
		return observableList.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return observableList.lastIndexOf(o);
	}

	@Override
	public ListIterator<ChannelInfoRecord> listIterator() {
		return observableList.listIterator();
	}

	@Override
	public ListIterator<ChannelInfoRecord> listIterator(int index) {
		return observableList.listIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		return observableList.remove(o);
	}

	@Override
	public ChannelInfoRecord remove(int index) {
		return observableList.remove(index);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return observableList.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return observableList.retainAll(c);
	}

	@Override
	public ChannelInfoRecord set(int index, ChannelInfoRecord element) {
		return observableList.set(index, element);
	}

	@Override
	public int size() {
		return observableList.size();
	}

	@Override
	public List<ChannelInfoRecord> subList(int fromIndex, int toIndex) {
		return observableList.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return observableList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return observableList.toArray(a);
	}

	@Override
	public void addListener(InvalidationListener listener) {
		observableList.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		observableList.removeListener(listener);
	}

	@Override
	public boolean addAll(ChannelInfoRecord... elements) {
		return observableList.addAll(elements);
	}

	@Override
	public void addListener(ListChangeListener<? super ChannelInfoRecord> listener) {
		observableList.addListener(listener);
	}

	@Override
	public void remove(int from, int to) {
		observableList.remove(from, to);
	}

	@Override
	public boolean removeAll(ChannelInfoRecord... elements) {
		return observableList.removeAll(elements);
	}

	@Override
	public void removeListener(ListChangeListener<? super ChannelInfoRecord> listener) {
		observableList.removeListener(listener);
	}

	@Override
	public boolean retainAll(ChannelInfoRecord... elements) {
		return observableList.retainAll(elements);
	}

	@Override
	public boolean setAll(ChannelInfoRecord... elements) {
		return observableList.setAll(elements);
	}

	@Override
	public boolean setAll(Collection<? extends ChannelInfoRecord> col) {
		return observableList.setAll(col);
	}
	
	public void addInfoRecord(ChannelInfoRecord ci) {
		
		add(ci);
	}
	
	/**
	 * Reads the backing list directly, not the synchronized view. Names are lowercased and kept
	 * once each in first-seen order, so "Digital" and "digital" give one "digital".
	 */
	public ArrayList<String> getGroupNames() {
		ArrayList<String> groupNames = new ArrayList<>(); 
		
		for (ChannelInfoRecord cir : baseList) {
			if (!groupNames.contains(cir.getGroup().toLowerCase())) {
				groupNames.add(cir.getGroup().toLowerCase());
			}
		}
		
		return groupNames;
	}

	/**
	 * Group and name must both match, ignoring case. Returns the first match in list order, or
	 * null if there is none.
	 */
	public ChannelInfoRecord getByGroupAndName(String chGrp, String chName) {
		
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getGroup().equalsIgnoreCase(chGrp) &&
				cir.getName().equalsIgnoreCase(chName)) {
				return cir;
			}
		}
		
		return null;
	}
	
	/**
	 * Return a list containing all of the ChannelInfoRecords that match the supplied device group
	 * @param deviceGrp - the device group to match
	 * @return
	 */
	public List<ChannelInfoRecord> getByDeviceGroup(int deviceGrp) {
		
		List<ChannelInfoRecord> deviceGrpCIRs = new ArrayList<>();
		
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getDeviceGroupId() == deviceGrp) {
				deviceGrpCIRs.add(cir);
			}
		}
		return deviceGrpCIRs;
	}
	
	/**
	 * Count the number of different device groups identified in the list of
	 * ChannelInfoRecords held.
	 * @return
	 */
	public int numDeviceGroups() {
		// Counts distinct device group ids; an empty list gives 0.
		Set<Integer> deviceGroups = new HashSet<>();
		
		for (ChannelInfoRecord cir : observableList) {
			int cirDeviceGroup = cir.getDeviceGroupId();
			deviceGroups.add(cirDeviceGroup);
		}
		
		return deviceGroups.size();
	}
	
	/**
	 * True if any record's group matches, ignoring case, whether or not that record is enabled.
	 */
	public boolean isDeviceGroup(String group) {
		
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getGroup().equalsIgnoreCase(group)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean isChannelInfoRecord(String group, String channel) {

		for (ChannelInfoRecord cir : observableList) {
			if (cir.getGroup().equalsIgnoreCase(group) &&
				cir.getName().equalsIgnoreCase(channel)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the same synchronized view this class delegates to, so changes made through it
	 * notify the same listeners.
	 */
	public ObservableList<ChannelInfoRecord> getObservableList() {
		return observableList;
	}
}
