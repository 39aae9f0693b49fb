/*
 * Holds a fixed-length array of SourceDataBufferList, one slot per group, plus public fields for
 * an error code and the fastest sample rate. Static factories build single-slot results that carry
 * either a no-data-for-range marker buffer or a shutdown marker buffer.
 */
package dataSource;

public class GroupedSourceDataBufferLists {

	private SourceDataBufferList[] groupedList;

	public SourceDataBufferListErrorCode errorCode;
	public long fastestSampleRate_nS;

	public GroupedSourceDataBufferLists(int length) {
		setGroupedList(new SourceDataBufferList[length]);
	}

	public SourceDataBufferList[] getGroupedList() {
		return groupedList;
	}

	public void setGroupedList(SourceDataBufferList[] groupedList) {
		this.groupedList = groupedList;
	}

	public SourceDataBufferList get(int index) {
		return groupedList[index];
	}

	public void set(int index, SourceDataBufferList sdbl) {
		groupedList[index] = sdbl;
	}

	/**
	 * Sets every slot to null but keeps the array, so size() is unchanged.
	 */
	public void clear() {
		for (int i = 0; i < groupedList.length; i++) {
			set(i, null);
		}
	}

	public int size() {
		return groupedList.length;
	}

	public static GroupedSourceDataBufferLists createNoDataForRangeBuffer() {
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(1);

		retVal.set(0, SourceDataBufferList.newNoDataForRangeBuffer());

		return retVal;
	}

	public static GroupedSourceDataBufferLists createShutdownGroup() {
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(1);

		retVal.set(0, SourceDataBufferList.newShutdownBuffer());

		return retVal;

	}

}
