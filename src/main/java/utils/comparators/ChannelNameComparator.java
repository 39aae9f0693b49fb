/*
 * Orders channel names naturally: runs of digits compare by numeric value and other characters
 * compare case-insensitively, so "ch2" comes before "ch10". The ordering passed in is stored but
 * not consulted by compare.
 */
package utils.comparators;

import java.util.Comparator;

/**
 * Compares channel names in the given ordering.
 */
public class ChannelNameComparator implements Comparator<String> {

	private final ChannelNameOrdering ordering;

	public ChannelNameComparator(ChannelNameOrdering ordering) {
		this.ordering = ordering;
	}

	@Override
	public int compare(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = digitsEnd(a, i);
				int endB = digitsEnd(b, j);
				// BigInteger compares digit runs of any length without overflow; "ch02" and "ch2"
				// compare equal here and the scan moves on.
				int result = new java.math.BigInteger(a.substring(i, endA)).compareTo(new java.math.BigInteger(b.substring(j, endB)));
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else {
				int result = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		// The name with less left over comes first ("ch" before "ch1"); exact String order then
		// breaks ties such as "Ch1" against "ch1".
		int result = Integer.compare(a.length() - i, b.length() - j);
		return result != 0 ? result : a.compareTo(b);
	}

	private static int digitsEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}
}
