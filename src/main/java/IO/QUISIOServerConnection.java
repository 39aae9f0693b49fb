/*
 * Base for a QIS server connection that keeps the names of attached devices parsed from $list
 * details replies. deviceList is guarded by locking on itself: getAttachedDeviceList hands out
 * copies while responseToDeviceList replaces the contents. connect, forceClose and the command
 * methods are no-ops at this level.
 */
package IO;

import command.CmdStruct;

import java.util.ArrayList;
import java.util.List;

public abstract class QUISIOServerConnection {
	protected List<String> deviceList = new ArrayList<String>();
	public boolean receivedListUpdate = false;

	public List<String> getAttachedDeviceList() {
		List <String> retVal = null;
		// This should make it thread safe
		synchronized(deviceList) {
			retVal = new ArrayList<>(deviceList);
		}
		return retVal;
	}

	abstract public boolean socketIsOpen();

	List<String> prevResponse = new ArrayList<String>();
	/**
	 * Drops the last reply line, which changes the caller's list, then compares the rest line by
	 * line with prevResponse. For example, prev [1) A, 2) B] against [1) A, 2) B, 3) C] flags a
	 * change at the third line. On a change, each line holding ') ' adds the text after it, so 1)
	 * A adds A.
	 */
	protected boolean responseToDeviceList(List<String> response){
		boolean updateNeeded = false;
		int prevResponseIdx = 0;
		if (response.size() != 0) {
			response.removeLast();
		}
		if (prevResponse.size() != 0) {
			for (String s:response) {
					if (prevResponseIdx >= prevResponse.size()) {
						updateNeeded = true;
					} else {
						updateNeeded = !prevResponse.get(prevResponseIdx).equals(s);
						prevResponseIdx++;
					}
					if (updateNeeded) {
						break;
					}
			}
			updateNeeded = updateNeeded || prevResponseIdx != prevResponse.size();
		} else {
			updateNeeded = true;
		}
		if (updateNeeded) {
			prevResponse.clear();
			if (receivedListUpdate) {
				prevResponse.addAll(response);
			}
			synchronized(deviceList) {
				deviceList.clear();
				for (String s:response) {
					int nameStart;
					if ((nameStart = s.indexOf(") ")) != -1) {
						deviceList.add(s.substring(nameStart+2));
					}
				}
			}
		}
		return updateNeeded;
	}

	public void clearDeviceList() {
		synchronized(deviceList) {
			deviceList.clear();
		}
	}

	public void invalidateDeviceList() {
		clearDeviceList();
		prevResponse.clear();
	}

	public boolean isLocalQISPortAvailable() {
		return false;
	}

	public void connect() {}
	public void forceClose() {}

	public void executeCommand(CmdStruct cmd) {}
	public void executeBulkDataCommand(CmdStruct cmd) {}
}
