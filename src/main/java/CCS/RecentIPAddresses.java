package CCS;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import properties.AppProperties;

/**
 * This class is a container for the recently used IP addresses 
 *
 */
public class RecentIPAddresses {
	@XmlElement(name="ipAddresses")
	private List<String> recentIPAddresses;
	/*
	 * Maximum number of addresses kept; not marshalled.
	 */
	@XmlTransient
	private int numRecentIPAddresses = 3;
	
	public RecentIPAddresses() {
		recentIPAddresses = new ArrayList<>();
	}
	
	/**
	 * The recent IP address list is stored in the "external" properties file
	 */
	private void saveToPropertiesFile() {
		AppProperties.getInstance().setRecentIPAddresses(this);
	}
	
	/**
	 * The recent IP address list is obtained from the "external" properties file
	 */
	public void loadFromPropertiesFile() {
		recentIPAddresses.clear();
		
		RecentIPAddresses archivedRecentIPAddresses = AppProperties.getInstance().getRecentIPAddresses();
		
		// This replaces the in-memory list rather than merging into it. The stored object must
		// hold a non-null list.
		recentIPAddresses.addAll(archivedRecentIPAddresses.recentIPAddresses);
    }
	
	/**
	 * @return the recently used IP addresses
	 */
	public List<String> getRecentIPAddresses() {
		// This returns the live list. Edits made through it are not written to the properties
		// file.
		return recentIPAddresses;
	}
	
	public int numberRecentIPAddresses() {
		return recentIPAddresses.size();
	}
	
	/**
	 * @return whether the recently used IP address list is empty
	 */
	public boolean isEmpty() {
		return recentIPAddresses.isEmpty();
	}
	
	/**
	 * Add a new IP to the recently used IP address list
	 * @param ipAddress - the new IP address string to be added
	 * @return whether the ip is accepted or not
	 */
	public boolean add(String ipAddress) {
		// A repeated address keeps its place and nothing is saved. The method always returns true.
		if (recentIPAddresses.contains(ipAddress)) return true;
		
		// Insert the new address at the start of the list
		recentIPAddresses.add(0, ipAddress);
		
		// Remove oldest address (last in the list) if full
		int numIPAddresses = recentIPAddresses.size();
		// With the limit of 3, adding d to [a, b, c] gives [d, a, b].
		if (numIPAddresses > numRecentIPAddresses) {
			recentIPAddresses.remove(numIPAddresses - 1);
		}
		
		saveToPropertiesFile();
		
		return true;
	}
	
	/**
	 * Remove all IP addresses from the recently used IP address list
	 */
	public void clearHistory() {
		recentIPAddresses.clear();
		saveToPropertiesFile();
	}
}
