/*
 * Writes every device channel to CSV as one time column followed by one column per channel,
 * placing channels of the same device group side by side. createHeaderString builds the header
 * text and fills channelColumnIndices, the map from each channel record to its column. getLineData
 * uses that map to drop each sampled value into the right slot, so the header must be built before
 * any line is written. Fields such as saveDataStruct, csvOptions and timeDivisorUnitPair are
 * inherited from DataCSVExporter.
 */
package application;

import Channels.ChannelInfoRecord;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataCSVAllExporter extends DataCSVExporter implements Runnable, CSVIOif {
	
	public DataCSVAllExporter(StreamSourceView dataView, SaveDataStruct saveDataStruct, CSVOptions csvOptions) {
		super(dataView, saveDataStruct, csvOptions);
		initialise();
	}

	@Override
	protected void initialise() {
		super.initialise();
	}

	// Builds the header with the channels ordered by their device group.
	@Override
	protected void createHeaderString() {
		channelColumnIndices=new HashMap<>();
		int channelColumnIndex=0;
		// A LinkedHashMap keeps groups in order of first appearance, so channels A (group 1), B
		// (group 2), C (group 1) become columns A, C, B with indices 0, 1, 2.
		Map<Integer, ArrayList<ChannelInfoRecord>> groupSortedCIRs =new LinkedHashMap<>();
		for (int i=0; i<saveDataStruct.deviceChannelsRef.size(); i++) {
			ChannelInfoRecord cir=saveDataStruct.deviceChannelsRef.get(i);
			int deviceGroupId = cir.getDeviceGroupId();
			ArrayList<ChannelInfoRecord> groupList = groupSortedCIRs.get(deviceGroupId);
			if (groupList==null) {
				ArrayList<ChannelInfoRecord> newList= new ArrayList<ChannelInfoRecord>();
				newList.add(cir);
				groupSortedCIRs.put(deviceGroupId, newList);
			}
			else {
				groupList.add(cir);
			}
		}
		
		StringBuilder sb= new StringBuilder();
		String timeUnit=timeDivisorUnitPair.getQ().toString();
		sb.append("Time ");
		sb.append(timeUnit);
		
		Iterator<Map.Entry<Integer, ArrayList<ChannelInfoRecord>>> it = groupSortedCIRs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, ArrayList<ChannelInfoRecord>> entry = it.next();
			ArrayList<ChannelInfoRecord> groupCIRs = entry.getValue();
			for (ChannelInfoRecord cir : groupCIRs) {
				sb.append(csvOptions.getDelimiter());
				String name=cir.name;
				String group=cir.getGroup();
				String units=cir.getUnits();
				sb.append(cir.name);
				// Each label is the channel name, then its group unless the channel is Status,
				// then its units unless they are NA.
				if (!name.equals("Status"))
					sb.append(" "+group);
				if (!"NA".equals(units))
					sb.append(" "+units);
				channelColumnIndices.put(cir, channelColumnIndex++);
			}
		}
		
		// The two annotation columns are added only when sortedAnnotations is set.
		if(sortedAnnotations!=null) {
			sb.append(csvOptions.getDelimiter());
			sb.append("Annotation Type");
			sb.append(csvOptions.getDelimiter());
			sb.append("Annotation Text");
		}
		headerString=sb.toString();
	}


	@Override
	protected void getLineData(GroupedSourceDataBufferLists groupedSourceDataBufferLists, int[] groupedDataIndex, boolean[] groupedDataUsed, int dataFields, StringBuilder sb, long thisRecordNo, long timeStamp_nS, String delimiter, int valuePrecision, boolean showHostTime) {
		
		// One slot per header column; slots left null become empty fields, so each line has as
		// many channel fields as the header.
		int numberCIRColumns=channelColumnIndices.size();
		String[]cirChannels=new String[numberCIRColumns];
		
		String timeStamp_Str;
		if (showHostTime) {
			timeStamp_Str=getHostTime(timeStamp_nS);
		}
		else {
			// Without host time, the stamp is scaled by the unit divisor; for example, 1500000 nS
			// divided by 1000 gives 1500.
			int timeDivisor=timeDivisorUnitPair.getP();
			long timeStamp=timeStamp_nS/timeDivisor;
			timeStamp_Str=String.valueOf(timeStamp);
		}
		sb.append(timeStamp_Str);
		
		int groupIdx=0;
		int channelCount=0;
		List<SourceDataBuffer_double> bufferList=groupedSourceDataBufferLists.get(0).bufferList;
		
		// Walks dataFields channels across the groups in turn. channelCount indexes the current
		// group's buffers and rolls over to the next group once it passes the end. Once bufferList
		// becomes null, every remaining field is only counted, so the later columns stay empty.
		for (int i = 0; i < dataFields; i++) {
			if (bufferList==null) {
				channelCount++;
				continue;
			}
			if (channelCount >= bufferList.size()) {
				channelCount = 0;
				groupIdx += 1;
				if (groupIdx < groupedSourceDataBufferLists.size())
					bufferList = groupedSourceDataBufferLists.get(groupIdx).bufferList;
				else {
					bufferList=null;
				}
			}
			if (bufferList==null) {
				channelCount++;
				continue;
			}
			if (channelCount < bufferList.size()) {
				// We are still in this group, so write a value.
				if (groupedDataIndex[groupIdx] <= bufferList.get(channelCount).getData().length) {
					String cmValue;
					// For the time stamp, check if we require a data value.						
					if (timeStamp_nS % bufferList.get(channelCount).getTimePerCount_nS() == 0) {
						// Records in the shared flags array that this group supplied a sample at
						// this time stamp.
						groupedDataUsed[groupIdx] = true;
						
						if (bufferList.get(channelCount).getData().length<=groupedDataIndex[groupIdx]) {
							cmValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
						}
						else {
							cmValue = CSVIOif.toCSVStringStatic(bufferList.get(channelCount).getData()[groupedDataIndex[groupIdx]], valuePrecision);
						}
					} 
					else {
						cmValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
					}
					
					ChannelInfoRecord cir=bufferList.get(channelCount).getChanelDefinition();
					// Placing values by header column rather than buffer order keeps them under
					// their group-sorted headings. The buffer's channel record must be one that
					// createHeaderString mapped, since a missing entry cannot be unboxed to an
					// int.
					int cirColumnIndex=channelColumnIndices.get(cir);
					cirChannels[cirColumnIndex]=cmValue;
				}
				else {
					bufferList=null;
					if (groupIdx==0)
						break;
				}
			} 
			channelCount++;
		}
		
		// Channel fields follow the time stamp, separated by the delimiter, with no delimiter
		// after the last one.
		sb.append(delimiter);
		for (int i=0; i<cirChannels.length; i++) {
			String cirChannel=cirChannels[i];
			if (cirChannel!=null)
				sb.append(cirChannel);
			if (i!=cirChannels.length-1)
				sb.append(delimiter);
		}
	}
}
