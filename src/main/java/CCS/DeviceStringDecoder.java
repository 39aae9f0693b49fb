package CCS;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used to split the UCC "device-string" into "fields" such as connection type,
 * serial number, IP address, etc.
 */
public class DeviceStringDecoder {
	private static final String VIRT_DEVICE_STR = "virt::";
	private static final String VIRTUAL_SOURCE_FIELDSTR = " virtualsource:";
	private static final String OWNER_FIELDSTR = " owner:";

	/*
	 * The device string to be decoded.
	 */
	private final String deviceString;
	/**
	 * Maps each search key to where it was found and the text that follows it. Keys are matched
	 * against a lower-cased string, so they must themselves be lower case.
	 */
	private final Map<String, KeyValueIndex> keysValues;
	
	/*
	 * The "deviceString" is broken into sub-fields. Here are searched for key/value pairs.
	 */
	protected String deviceSpecifier;

	protected String connection;
	protected String serial;
	protected String ip;
	protected String port;
	protected String stream;
	protected String nbName;
	protected String name;
	protected String locked;
	
	public DeviceStringDecoder(String deviceString) {
		this.deviceString = deviceString;
		keysValues = new HashMap<>();
		
		initialise();
	}
	
	private void initialise() {
		deviceSpecifier = null;

		connection = null;
		serial = null;
		ip = null;
		port = null;
		stream = null;
		nbName = null;
		name = null;
		locked = null;
		
		keysValues.clear();
		keysValues.put("usb::", new KeyValueIndex("usb::", null, -1));
		keysValues.put("tcp::", new KeyValueIndex("tcp::", null, -1));
		keysValues.put("rest::", new KeyValueIndex("rest::", null, -1));
		keysValues.put(VIRT_DEVICE_STR, new KeyValueIndex(VIRT_DEVICE_STR, null, -1));
		keysValues.put("ip:", new KeyValueIndex("ip:", null, -1));
		keysValues.put("port:", new KeyValueIndex("port:", null, -1));
		keysValues.put("stream:", new KeyValueIndex("stream:", null, -1));
		keysValues.put("locked:", new KeyValueIndex("locked:", null, -1));
		// The leading space stops " name:" from matching inside " nbname:". It also ties these
		// keys to the start of a space-separated field.
		keysValues.put(" nbname:", new KeyValueIndex(" nbname:", null, -1));
		keysValues.put(" name:", new KeyValueIndex(" name:", null, -1));
		keysValues.put(VIRTUAL_SOURCE_FIELDSTR, new KeyValueIndex(VIRTUAL_SOURCE_FIELDSTR, null, -1));
		keysValues.put(OWNER_FIELDSTR, new KeyValueIndex(OWNER_FIELDSTR, null, -1));
	}
	
	public boolean decode() {
		// Key positions come from this lower-cased copy, but values are cut from
		// deviceString itself, so values keep their original case.
		String deviceStringLower = deviceString.toLowerCase();
		
		/*
		 * Search within the deviceString for the index of each keys string.
		 */
		Iterator<Map.Entry<String, KeyValueIndex>> it = keysValues.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, KeyValueIndex> entry = it.next();
			String key = entry.getKey();
			KeyValueIndex val = entry.getValue();
					
			int keyIndex = deviceStringLower.indexOf(key);
			val.keyIndex = keyIndex;			
		}
		
		/*
		 * The entries within the keysValues map are then sorted in ascending 
		 * keyIndex order.
		 */
		LinkedHashMap<String, KeyValueIndex> sortedKeysValues = keysValues.entrySet()
		        .stream()
		        .sorted(Map.Entry.comparingByValue(new KeyValueIndex()))
		        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
		
		/*
		 * Get key set of the Sorted LinkedHashMap
		 */
		Set<String> sortedKeys = sortedKeysValues.keySet();
		// Sorting puts every absent key (index -1) before all found keys, and the LinkedHashMap
		// keeps that order. The merge function never runs because the keys are already unique. A
		// found key's successor in this list is therefore also found, so substring never receives
		// -1 as an end.
		List<String> sortedKeyList = new ArrayList<>(sortedKeys);
		
		/*
		 * Populate the "value"s associated with each key within the linked-hash-map.
		 * The value is the string that occurs between each key up to the start of the next key.
		 * Only one of "usb::",  "tcp::", "rest::", "virt::" normally has a non-null value - depending on which
		 * form of transport is used.
		 */
		int numKeys = sortedKeyList.size();
		
		for (int i = 0; i < numKeys; i++) {
			String key = sortedKeyList.get(i);
			KeyValueIndex keyValueIndex = keysValues.get(key);
			
			if (keyValueIndex.keyIndex != -1) {
				int keyLength = key.length();

				if (i == numKeys - 1) {
					// The last found key takes everything up to the end of the string.
					String value =  deviceString.substring(keyValueIndex.keyIndex + keyLength);
					keyValueIndex.value = value.trim();
				} else {
					String nextKey = sortedKeyList.get(i+1);
					KeyValueIndex nextKeyValueIndex = keysValues.get(nextKey);
					String value =  deviceString.substring(keyValueIndex.keyIndex + keyLength, nextKeyValueIndex.keyIndex);
					keyValueIndex.value = value.trim();
				}
			}
		}

		/*
		 * Now that the map is built up, return the values to the calling function. The
		 * interface key/value to use is found by simply finding which one is not null.
		 */
		if (keysValues.get("usb::") != null && keysValues.get("usb::").value != null) {
			connection = "USB";
			serial = keysValues.get("usb::").value;
		}

		if (keysValues.get("tcp::") != null && keysValues.get("tcp::").value != null)  {
			connection = "TCP";
			serial = keysValues.get("tcp::").value;
		}

		if (keysValues.get("rest::") != null && keysValues.get("rest::").value != null)  {
			connection = "REST";
			serial = keysValues.get("rest::").value;
		}

		if (keysValues.get(VIRT_DEVICE_STR) != null && keysValues.get(VIRT_DEVICE_STR).value != null)  {
			connection = "VIRT";
			serial = keysValues.get(VIRT_DEVICE_STR).value;
		}

		// With no transport key this becomes "null::null" and decode() returns false.
		deviceSpecifier = connection + "::" + serial;
		
		if (keysValues.get("ip:") != null &&  keysValues.get("ip:").value != null) {
			ip = keysValues.get("ip:").value;
		}

		if (keysValues.get("port:") != null && keysValues.get("port:").value != null) {
			port = keysValues.get("port:").value;
		} 

		if (keysValues.get("stream:") != null && keysValues.get("stream:").value != null) {
			stream = keysValues.get("stream:").value;
		}
		
		if (keysValues.get(" nbname:") != null && keysValues.get(" nbname:").value != null) {
			nbName = keysValues.get(" nbname:").value;
		}
		
		if (keysValues.get(" name:") != null && keysValues.get(" name:").value != null) {
			name = keysValues.get(" name:").value;
			if (name == null) {
				name = "";
			}
		}

		if (keysValues.get("locked:") != null && keysValues.get("locked:").value != null) {
			locked = keysValues.get("locked:").value;
		}
		
		if (keysValues.get(VIRTUAL_SOURCE_FIELDSTR) != null && keysValues.get(VIRTUAL_SOURCE_FIELDSTR).value != null) {
		}
		
		if (keysValues.get(OWNER_FIELDSTR) != null && keysValues.get(OWNER_FIELDSTR).value != null) {
		}
		
		return isValid();
	}
	
	/*
	 * The device string should contain exactly one of the following device specifiers:
	 * 		usb::xxxxxxxx
	 * 		tcp::xxxxxxxx
	 * 		rest::xxxxxxxx
	 * 		virt::xxxxxxxx
	 */
	private boolean isValid() {
		int numInterfaces = 0;
		
		/*
		 * Check that only one interface entry is non-null and so exists.
		 */
		if (keysValues.get("usb::") != null && keysValues.get("usb::").value != null) {
			numInterfaces++;
		}

		if (keysValues.get("tcp::") != null && keysValues.get("tcp::").value != null)  {
			numInterfaces++;
		}

		if (keysValues.get("rest::") != null && keysValues.get("rest::").value != null)  {
			numInterfaces++;
		}

		if (keysValues.get(VIRT_DEVICE_STR) != null && keysValues.get(VIRT_DEVICE_STR).value != null)  {
			numInterfaces++;
		}

		// Zero transports, or more than one, makes the string invalid.
		if (numInterfaces != 1) {
			return false;
		}
	
		Iterator<Map.Entry<String, KeyValueIndex>> it = keysValues.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, KeyValueIndex> entry = it.next();
			KeyValueIndex val = entry.getValue();
			if (val.value != null) {
				if (val.keyIndex == -1) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public boolean supportsStreaming() {
		// A missing stream field counts as no streaming.
		if ("yes".equalsIgnoreCase(stream)) {
			return true;
		}
		
		return false;
	}
	
	public boolean isLocked() {
		// Only "yes", in any case, counts as locked. A missing field or any other text means
		// unlocked.
		if (locked == null) {
			return false;
		}
		
		if (locked.equalsIgnoreCase("no")) {
			return false;
		}
		
		if (locked.equalsIgnoreCase("yes")) {
			return true;
		}
		
		return false;
	}

	/**
	 * The no-argument instance serves only as the comparator for the sort. Ordering is by keyIndex
	 * alone.
	 */
	private static class KeyValueIndex implements Comparator<KeyValueIndex> {
		private String key;
		private String value;
		private int keyIndex;
		
		public KeyValueIndex() {
			this.key = null;
			this.value = null;
			this.keyIndex = -1;
		}
		
		public KeyValueIndex(String key, String value, int keyIndex) {
			this.key = key;
			this.value = value;
			this.keyIndex = keyIndex;
		}

		@Override
		public int compare(KeyValueIndex object1, KeyValueIndex object2) {
			return Integer.compare(object1.keyIndex, object2.keyIndex);
		}
	}
}
