/*
 * Builds comma-separated statistics text for ranges of recorded stream data. Each channel gets a
 * minimum, maximum and mean, plus RMS when the app setting is on, under a row of column names and
 * a row of units, and every row ends in CRLF. All reads go through one StatsDataView whose read
 * error code belongs to the last groupedSourceDataBufferLists call, so callers check it straight
 * after reading. getStatsGrid writes either one whole-range row or one row per annotation span,
 * and getCustomStatsRange writes one range or a failure message. Both format their rows through
 * getStatsForGivenTime.
 */
package externalInterface.cmdparser;

import Channels.ChannelInfoRecord;

import statsGrid.StatsDataView;

import annotations.Annotation;
import annotations.Annotations;

import com.quarch.qc.utils.ScalableUnits;

import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.List;

import properties.AppProperties;

public class QPSCommandHandlerStats {
	private final StreamSource streamSource;
	private final StatsDataView statsDataView;
	/**
	 * Cell separator; every trim after a row-building loop removes exactly its length.
	 */
	private final String delim = ",";
	/**
	 * Ends every header, unit and data row.
	 */
	private final String lineTerminator = "\r\n";

	public QPSCommandHandlerStats(StreamSource streamSource) {
		super();
		this.streamSource = streamSource;
		// One view serves every request, and each read overwrites its error code.
		this.statsDataView = new StatsDataView(streamSource);
	}



	/**
	 * Start and end are record numbers. Annotations are sorted because each annotation's span ends
	 * where the next one starts.
	 */
	public String getStatsGrid(Annotations annotations, long startRecNo, long endRecNo) {
		String retVal;
		List<Annotation> myAnnotations = annotations.getSortedAnnotationList(false);
		int numAnnotations = myAnnotations.size();


		// With no annotations, the output is the header rows plus a single row of the whole
		// range's statistics (only the times when the range cannot be read).
		if (numAnnotations == 0) {//if there's no annotations
			retVal = getStatsGrid_no_annotations(startRecNo, endRecNo);
		
		}else {
			retVal = getStatsGrid_annotations(startRecNo, endRecNo, myAnnotations);
		}
		return retVal;

	}

	private String getStatsGrid_no_annotations(long datasetStartRecNo, long datasetEndRecNo) {
		StringBuilder sb = new StringBuilder();
		// The statistics of the whole range, in one row with no annotation text.
		GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(datasetStartRecNo, datasetEndRecNo);
		// On a good read the stats come back as header, units and data rows. The prefixes add a
		// leading Text column, labelled NA in the units row and left empty in the data row.
		if (statsDataView.getReadRequestErrorCode() == SourceDataBufferListErrorCode.Ok) {
			ArrayList<String> rangeStats = getStatsForGivenTime(groupedSourceDataBufferLists, datasetStartRecNo, datasetEndRecNo, true);
			rangeStats.set(0, "Text" + "," + rangeStats.get(0));
			rangeStats.set(1, "NA" + "," + rangeStats.get(1));
			rangeStats.set(2, "" + "," + rangeStats.get(2));
			for (String s : rangeStats) sb.append(s);
			return sb.toString();
		}
		//does headers for stats
		DeviceChannels deviceChannels = this.streamSource.getDeviceChannels();
		ArrayList<String> currentAnnotationStats = new ArrayList<String>();
		ArrayList<String> headerRows = this.headerRows();
		currentAnnotationStats.addAll(headerRows);
		currentAnnotationStats.set(0, "Text" + "," + currentAnnotationStats.get(0));
		currentAnnotationStats.set(1, "NA" + "," + currentAnnotationStats.get(1));

		for (String s : currentAnnotationStats) sb.append(s);


		ChannelInfoRecord cir = deviceChannels.getFirst();//arbitrarily choose first channel
		// Integer division gives whole microseconds per sample. For example, 2000 nS gives 2, so
		// records 10 to 50 become 20 and 100 uS; a sample time under 1000 nS gives 0.
		long dt_uS = cir.getSampleTime_nS() / 1000; //nS to uS
		long startTime = dt_uS * datasetStartRecNo;
		long endTime = dt_uS * datasetEndRecNo;
		String startTimeStr = String.valueOf(startTime);
		String endTimeStr = String.valueOf(endTime);
		//create a blank row for stats
		StringBuilder statEndRow = new StringBuilder();
		statEndRow.append("");
		statEndRow.append(",");
		statEndRow.append(startTimeStr);
		statEndRow.append(",");
		statEndRow.append(endTimeStr);
		statEndRow.append(",");

		// This is the unprefixed header, because the Text prefix was set only in the copied list.
		// One empty cell is added per token, with commas only between them.
		String headerRow = headerRows.getFirst();
		String tokens[] = headerRow.split(","); //tokenize it
		for (int i = 0; i < tokens.length; i++) {//this goes through all tokens
			statEndRow.append("");
			if (i != tokens.length - 1) {//this doesn't include last token
				statEndRow.append(",");
			}
		}
		statEndRow.append("\r\n");
		sb.append(statEndRow);
		return sb.toString();
	}



	/**
	 * Writes one stats row per annotation that has a span, with the header and unit rows only
	 * before the first such row.
	 */
	private String getStatsGrid_annotations(long datasetStartRecNo, long datasetEndRecNo, List<Annotation> myAnnotations) {
		StringBuilder sb = new StringBuilder();
		boolean includeHeaders = true;
		String multiAnnotationSameTimeTitle = "";
		long reqStartRecNumber;
		long reqEndRecordNumber;
		GroupedSourceDataBufferLists groupedSourceDataBufferLists;

		int numAnnotations=myAnnotations.size();
		for (int i = 0; i < numAnnotations; i++) {
			ArrayList<String> currentAnnotationStats = new ArrayList<String>();
			reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
			reqEndRecordNumber = myAnnotations.get(i).getEndRecordNumber();
			long recLength;
			// A span runs from this annotation's start to one record before the next start. For
			// example, starts 100 and 150 give records 100 to 149 and recLength 49. The last
			// annotation runs to the dataset end.
			if (i < numAnnotations - 1) {
				reqEndRecordNumber = myAnnotations.get(i + 1).getStartRecordNumber() - 1;
				recLength = reqEndRecordNumber - reqStartRecNumber;
			} else {
				reqEndRecordNumber = datasetEndRecNo;
				recLength = reqEndRecordNumber - reqStartRecNumber;
			}
			// A negative span means the next annotation starts at or before this one's
			// start. Its text is held back and prefixed onto the next annotation that has a span,
			// so annotations sharing a start time end up in one row. Held text is dropped if no
			// later annotation has a span.
			if (recLength < 0) {
				String annotationText = myAnnotations.get(i).getText().toString();
				// Drops the first and last characters of the text's string form and turns commas
				// into spaces, so the text stays in one CSV cell.
				annotationText = annotationText.substring(1, annotationText.length() - 1);
				annotationText = annotationText.replace(",", " ");
				multiAnnotationSameTimeTitle += annotationText + "    ";
			} else {
				groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(reqStartRecNumber, reqEndRecordNumber);
				currentAnnotationStats.addAll(this.getStatsForGivenTime(groupedSourceDataBufferLists, reqStartRecNumber, reqEndRecordNumber, includeHeaders));
				String annotationText = myAnnotations.get(i).getText().toString();
				annotationText = annotationText.substring(1, annotationText.length() - 1);
				annotationText = annotationText.replace(",", " ");
				annotationText = multiAnnotationSameTimeTitle + annotationText;
				multiAnnotationSameTimeTitle = "";
				// Only the first row with a span is built with headers, so its data row is at
				// index 2. Later calls return only the data row, at index 0, and get just the
				// annotation text prefixed.
				if (includeHeaders) {
					currentAnnotationStats.set(0, "Text" + "," + currentAnnotationStats.get(0));
					currentAnnotationStats.set(1, "NA" + "," + currentAnnotationStats.get(1));
					currentAnnotationStats.set(2, annotationText + "," + currentAnnotationStats.get(2));
				} else currentAnnotationStats.set(0, annotationText + "," + currentAnnotationStats.get(0));
				includeHeaders = false;
				for (String s : currentAnnotationStats) sb.append(s);
			}
		}
		return sb.toString();
	}



	/**
	 * Reads records startRecNo to startRecNo + len; for example, 1000 and 500 give 1000 to 1500.
	 * Each non-Ok read code becomes a two-line failure message, and an Ok read returns header,
	 * units and data rows.
	 */
	public String getCustomStatsRange(String cmdString, long startRecNo, long len) {
		String retVal;
			long endRecNo = startRecNo + len;
			
			GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(startRecNo, endRecNo);
			
			// This must come after the groupedSourceDataBufferLists call, which sets the code for
			// this read.
			SourceDataBufferListErrorCode readRequestErrorCode = this.statsDataView.getReadRequestErrorCode();			
			if (readRequestErrorCode == SourceDataBufferListErrorCode.NoDataForRange) {
				retVal = "Fail: Command did not process correctly" + lineTerminator + "Zero data received";
			}else if (readRequestErrorCode == SourceDataBufferListErrorCode.DummyData) {
				retVal = "Fail: Command did not process correctly" + lineTerminator + "Bad read";
				
			}else if (readRequestErrorCode != SourceDataBufferListErrorCode.Ok) {
				retVal = "Fail: Command did not process correctly" + lineTerminator + "Termination code received";
			}else {	
				ArrayList<String> returnedStats = this.getStatsForGivenTime(groupedSourceDataBufferLists, startRecNo, endRecNo, true);			
				StringBuilder sb = new StringBuilder();
				for (String s : returnedStats) sb.append(s);
				retVal = sb.toString();
			}


		return retVal;
	}
	
	

	//returns the title rows for the statistics, minimum, maximum and mean. includes units
	private ArrayList<String> headerRows() {
		StringBuilder headers = new StringBuilder();
		StringBuilder unitHeaders = new StringBuilder();

		DeviceChannels deviceChannels = streamSource.getDeviceChannels();
		int numDeviceGroups = deviceChannels.numDeviceGroups();

		// Start and End lead the row once, as in the stats rows.
		headers.append("Start" + delim + "End" + delim);
		unitHeaders.append("uS" + delim + "uS" + delim);
		for (int i = 0; i < numDeviceGroups; i++) {
			List<ChannelInfoRecord> deviceGrpCIRs = deviceChannels.getByDeviceGroup(i);

			//loop all available channels
			int geviceGrpCIRsSize = deviceGrpCIRs.size();
			for (int j = 0; j < geviceGrpCIRsSize; j++) {
				// get tags for the stats set
				ChannelInfoRecord cir = deviceGrpCIRs.get(j);
				String name = cir.name;
				String group = cir.getGroup();
				ScalableUnits units = cir.getScalableUnits();
				String modifier = units.getInitialUnitsModifier();
				String unitBase = units.getUnitsBase();


				// With the RMS setting on, each channel gets four columns; otherwise it gets
				// three.
				if (AppProperties.getInstance().getShowStandardRMS()) {
					headers.append(group + " " + name + " Min" + delim + group + " " + name + " Max" + delim + group + " " + name + " Mean" + delim
							+ group + " " + name + " RMS" + delim);

					unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier
							+ unitBase + delim + modifier + unitBase + delim);
				} else {
					headers.append(group + " " + name + " Min" + delim + group + " " + name + " Max" + delim + group + " " + name + " Mean" + delim);
					unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier
							+ unitBase + delim);
				}
			}
		}
		// Start and End are always appended, so there is always a trailing delimiter to remove.
		headers.setLength(headers.length() - delim.length());
		unitHeaders.setLength(unitHeaders.length() - delim.length());

		headers.append(lineTerminator);
		unitHeaders.append(lineTerminator);
		ArrayList<String> headerRows = new ArrayList<>();

		headerRows.add(headers.toString());
		headerRows.add(unitHeaders.toString());

		return headerRows;
	}

	/**
	 * Builds the header, unit and data rows for one range at once, so the columns and the values
	 * follow the same channel order.
	 */
	private ArrayList<String> getStatsForGivenTime(GroupedSourceDataBufferLists dataBufferGroupList, long reqStartRecNumber, long reqEndRecordNumber,  boolean includeHeaders) {
		StringBuilder sb = new StringBuilder();	//main output string
		StringBuilder headers = new StringBuilder();	//stores the header row
		StringBuilder unitHeaders = new StringBuilder();
		int counter = 0;//used to determine if this is the first loop

		//Each dataBufferList represents different group (sample period)
		for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList()) {
			counter++;	//use this to check which run this is
			// Only the first group adds the Start and End cells. They are converted with its first
			// buffer's time per count; for example, records 200 to 300 at 2 uS give 400 and 600.
			if (counter == 1) {
				headers.append("Start" + delim + "End" + delim);
				unitHeaders.append("uS" + delim + "uS" + delim);
				
				//this is now in microseconds. not sample numbers.
				sb.append(reqStartRecNumber * dataBufferList.bufferList.get(0).getTimePerCountuS() + delim
						+ reqEndRecordNumber * dataBufferList.bufferList.get(0).getTimePerCountuS() + delim);
			}
			// loop through data items within the group
			for (int i = 0; i < dataBufferList.size(); i++) {
				SourceDataBuffer_double sdb = dataBufferList.bufferList.get(i);
				
				ChannelInfoRecord cir = sdb.getChanelDefinition();
				String name = cir.name;
				String group = cir.getGroup();
				ScalableUnits units = cir.getScalableUnits();
				String modifier = units.getInitialUnitsModifier();
				String unitBase = units.getUnitsBase();

				BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;
				// A channel is skipped only when both its name and its group are status, ignoring
				// case.
				if (!name.equalsIgnoreCase("status") || !group.equalsIgnoreCase("status")) {
					double spMin=statsProp.min;
					double spMeasuredDataMax = statsProp.getMeasuredDataMax();
					// An infinite min or max, and a min still equal to Double.MAX_VALUE, is
					// written as NaN rather than as a number.
					if (Double.isInfinite(spMin)) spMin = Double.NaN;
					if (Double.isInfinite(spMeasuredDataMax)) spMeasuredDataMax = Double.NaN;
					if (spMin == Double.MAX_VALUE) spMin = Double.NaN;
					if (AppProperties.getInstance().getShowStandardRMS()) {
						headers.append(group + " " + name + " Min" + delim + group + " " + name + " Max" + delim + group + " " + name
								+ " Mean" + delim + group + " " + name + " RMS" + delim);
						unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase
								+ delim + modifier + unitBase + delim);

					} else {
						headers.append(group + " " + name + " Min" + delim + group + " " + name + " Max" + delim + group + " " + name
								+ " Mean" + delim);
						unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase
								+ delim);

					}
					double spMean = (statsProp.getMean());
					double spRMS = (statsProp.getRMS());
					// The setting is read again here, so the values follow the same three- or
					// four-column choice as the headers just added.
					if (AppProperties.getInstance().getShowStandardRMS()) {
						sb.append(spMin + delim + spMeasuredDataMax + delim + spMean + delim + spRMS + delim);
					} else {
						sb.append(spMin + delim + spMeasuredDataMax + delim + spMean + delim);
					}
				}
			}
		}
		// Each trim removes the delimiter left after the last cell.
		sb.setLength(sb.length() - delim.length());
		headers.setLength(headers.length() - delim.length());
		unitHeaders.setLength(unitHeaders.length() - delim.length());
		ArrayList<String> retVal = new ArrayList<>();;

		// Header and unit rows come first when requested, so the data row is always last: at index
		// 2 with headers and at index 0 without.
		if (includeHeaders) {
			headers.append(lineTerminator);
			unitHeaders.append(lineTerminator);
			retVal.add(headers.toString());
			retVal.add(unitHeaders.toString());
			}
		sb.append(lineTerminator);
		retVal.add(sb.toString());
		return retVal;
	}
}
