package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import com.quarch.qc.utils.Utilities;

import dataSource.concertina.ChannelConcertinaBucketList;
import dataSource.concertina.ConcertinaBucket;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DataStreamView {
	
	private ArrayList<ChannelInfoRecord> requestedChannels;
	private ReadSolution solution;
	private StreamFileSet[] inList;
	private int solutionIdx = 0;
	private boolean endOfData = false;
	private DoubleProperty percentageComplete;
	private double percentageFinalTotal;
	private double percentageSum;
	
	public DataStreamView(ArrayList<ChannelInfoRecord> requestedChannels, 
			ReadSolution solution, StreamFileSet[] inList) {

		initialise(requestedChannels, solution, inList);
	}

	public void initialise(ArrayList<ChannelInfoRecord> requestedChannels, 
			ReadSolution solution, StreamFileSet[] inList) {
		
		this.requestedChannels = requestedChannels;
		this.solution = solution;
		this.inList = inList;
		solutionIdx = 0;
		setEndOfData(false);
		percentageComplete = new SimpleDoubleProperty(0.0);
		percentageFinalTotal = solution.totalToRead;
		percentageSum = 0.0;
	}
	
	public SourceDataBufferList getNextBlock(int blockSize) {
		
		SourceDataBufferList retVal = null;
		
		// The check uses the file's total record count, not the remaining count. An offset of 900
		// plus a block of 200 is 1100, beyond a 1000-record file, so the block is built from two
		// files.
		long requestedLength = solution.startRecordOffsets[solutionIdx] + blockSize;
		long availableData = solution.foundStart + solution.noRecordsRemaining[solutionIdx];
		long fileRecordCount = solution.fileRecordCount[solutionIdx];
		if (requestedLength > fileRecordCount) {
			/*
			 * The block to be read spans a boundary between two data files so must be
			 * created from the two sets of data.
			 */
			
			// read data from the first file in the data set
			retVal = inList[solutionIdx].readData(requestedChannels, solution.startRecordOffsets[solutionIdx], 
					0, blockSize);
			int elementsReadFromCurrent = retVal.getSourceDataBuffer(0).getValidDataElementLen();
			solution.startRecordOffsets[solutionIdx] += elementsReadFromCurrent;
			// The index moves on before the next file is read, so the following call carries on in
			// that file.
			solutionIdx++;
			if (solutionIdx < solution.startRecordOffsets.length) {
				//read the remaining data from the next data file in the data set
				int remaining = blockSize -  elementsReadFromCurrent;
				SourceDataBufferList nextBuffer = inList[solutionIdx].readData(requestedChannels, 
						solution.startRecordOffsets[solutionIdx], 0, remaining);
				int elementsReadFromNext = nextBuffer.getSourceDataBuffer(0).getValidDataElementLen();
				if (elementsReadFromNext < remaining) {
					setEndOfData(true);
				}
				
				// append the data from the next file to the original buffer
				solution.startRecordOffsets[solutionIdx] += remaining;
				int idx = retVal.getSourceDataBuffer(0).getValidDataElementLen();
				// Records from the next file are written after those from the first, so the first
				// buffers must have room for blockSize elements. Each copied element raises the
				// valid length by one.
				for (int i = 0; i < elementsReadFromNext; ++i) {
					for (int j = 0; j < requestedChannels.size(); j++) {
						retVal.bufferList.get(j).getData()[idx + i] = 
							nextBuffer.bufferList.get(j).getData()[i];
						retVal.bufferList.get(j).setValidDataElementLen(
							retVal.bufferList.get(j).getValidDataElementLen() + 1);
					}
				}				
			} else {
				setEndOfData(true);
			}
		} else {
			// all data in one file
			retVal = inList[solutionIdx].readData(requestedChannels, 
					solution.startRecordOffsets[solutionIdx], 0, blockSize);
			int elementsRead = retVal.getSourceDataBuffer(0).getValidDataElementLen();
			solution.startRecordOffsets[solutionIdx] += elementsRead;
			
			availableData = solution.foundStart + solution.noRecordsRemaining[solutionIdx];
			if (solution.datasetStartRecNo + solution.startRecordOffsets[solutionIdx] >= availableData) {
				solutionIdx++;
				if (solutionIdx >= solution.startRecordOffsets.length) {
					setEndOfData(true);
				}
			}
		}
		
		// update the progress percentage
		if (retVal != null) {
			updatePercentageComplete(retVal.getSourceDataBuffer(0).getValidDataElementLen());
		}
		
		// Reaching the solution's total ends the view even when files remain, and triggers the
		// length trim below.
		if (solution.processedTotal >= solution.totalToRead) {
			setEndOfData(true);
		}
		
		if (endOfData) {
			// make sure the number of valid data elements is correct
			correctValidElemLength(retVal);
		}
		
		return retVal;
	}

	/**
	 * A final read may result in a buffer that has an incorrect 
	 * number of valid data elements because it includes records that fall
	 * outside the range to be read.
	 * 
	 * This method modifies the number of valid data elements if required.
	 * @param retVal - buffer containing the data retrieved from the last read
	 */
	private void correctValidElemLength(SourceDataBufferList retVal) {
		/*
		 * Determine the number of data records in the last data source that fall
		 * outside the range of data already read 
		 */
		int solIdx = solutionIdx - 1;
		// The index has normally already moved past the last source read, so the one before it is
		// used. It stays at 0 if the index never moved.
		if (solIdx < 0) {
			solIdx = 0;
		}
		// This is how far the read pointer went past that source's available end. Start record 0,
		// offset 1050, found start 0 and 1000 remaining give 50, which is trimmed from every
		// buffer.
		long extra = solution.datasetStartRecNo + solution.startRecordOffsets[solIdx] -
				(solution.foundStart + solution.noRecordsRemaining[solIdx]);

		
		/*
		 * Set a new valid data element length so that it accounts for the extra
		 * data erroneously added to the buffer
		 */
		List<SourceDataBuffer_double> bufferList = retVal.bufferList;
		for (int i = 0; i < bufferList.size(); i++) {
			SourceDataBuffer_double sdb = bufferList.get(i);
			int validElemLength = sdb.getValidDataElementLen();
			validElemLength = (int) (validElemLength - extra);
			sdb.setValidDataElementLen(validElemLength);
		}
	}

	public SourceDataBufferList getBlockAt(long startRecNo, int blockSize) {
		SourceDataBufferList retVal = null;
		
		
		
		return retVal;
	}
	
	/**
	 * Advance the read pointer in the data set by the amount indicated 
	 * without reading any data.
	 * @param blockSize
	 */
	public void skipBy(int blockSize) {
		
		if (solution.startRecordOffsets[solutionIdx] + blockSize > solution.noRecordsRemaining[solutionIdx]) {
			// moving the read pointer would advance it into the next data set
			solutionIdx++;
			if (solutionIdx < solution.startRecordOffsets.length) {
				// adjust the read pointer into the next data set
				int remainingBlock = (int) (blockSize - (solution.noRecordsRemaining[solutionIdx - 1]
						- solution.startRecordOffsets[solutionIdx - 1]));
				solution.startRecordOffsets[solutionIdx] += remainingBlock;
			} else {
				setEndOfData(true);
			}
		} else {
			// read data from current data set
			solution.startRecordOffsets[solutionIdx] += blockSize;
			if (solution.startRecordOffsets[solutionIdx] >= solution.noRecordsRemaining[solutionIdx]) {
				solutionIdx++;
				if (solutionIdx >= solution.startRecordOffsets.length) {
					setEndOfData(true);
				}
			}
		}
	}

	/**
	 * Return the range cache index of the range that contains the supplied index value
	 * @param groupFirstBucketList - the list of ranges in which to look for the index
	 * @param index - the index value to search for
	 * @return
	 */
	public int getRangeCacheIndex(ChannelConcertinaBucketList groupFirstBucketList, long index) {
		int retVal;
		
		if (groupFirstBucketList == null) {
			return -1;
		}

		retVal = -1;
		ChannelConcertinaBucketList groupStartList = groupFirstBucketList;

		for (int i = 0; i < groupStartList.numberBuckets(); ++i) {
			ConcertinaBucket cb = groupStartList.getBucket(i);
			// Range ends are inclusive, and the first bucket containing the index wins. -1 means a
			// null list or no match.
			if (cb.rangeStart <= index && cb.rangeEnd >= index) {
				retVal = i;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Return the index value that the next read will start at 
	 */
	public long getNextRangeStart() {
		// Finished sources add their full remaining count and the current source adds its offset.
		// Found start 100, remaining 1000 then 500, index 1 and offset 20 give 1120.
		long retVal = solution.foundStart;
		
		int i = 0;
		while (i < solutionIdx) {
			retVal += solution.noRecordsRemaining[i++];
		}
		if (solutionIdx < solution.startRecordOffsets.length) {
			retVal += solution.startRecordOffsets[solutionIdx];
		}
		
		return retVal;
	}
	
	public boolean isEndOfData() {
		return endOfData;
	}
	
	private void setEndOfData(boolean endOfData) {
		this.endOfData = endOfData;
	}
	
	/**
	 * Return the total number of records to be read as part of this 
	 * data view
	 * @return
	 */
	public long totalNumRecordsToRead() {
		return solution.totalToRead;
	}
	
	public double getPercentageComplete() {
		return percentageComplete.get();
	}
	
	/**
	 * Update the percentage complete. Assumes that all data sets in the 
	 * solution will be read.
	 * @param recsProcessed - the number of data records to be added to the total
	 */
	private void updatePercentageComplete(int recsProcessed) {
		solution.logRecordsProcessed(recsProcessed);
		
		// Progress becomes 100 once every source is used. Otherwise it is records so far over the
		// total, clamped: 250 of 1000 gives 25.
		if (solutionIdx >= solution.startRecordOffsets.length) {
			percentageComplete.set(100.0);
		} else {
			percentageSum += recsProcessed;
			double value = (percentageSum / percentageFinalTotal) * 100.0;
			value = Utilities.clamp(value, 0.0, 100.0);
			percentageComplete.set(value);
		}
	}
}
