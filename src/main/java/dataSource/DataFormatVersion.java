/*
 * Holds the data storage format version used for recordings, the highest version it accepts, and
 * the channel data types for analog and digital groups. The no-argument constructor calls
 * initialise. That picks version 2.2 when sparse digital storage is enabled in the application
 * properties, and 2.0 otherwise. A version read from a recording's QPS file can then be checked
 * with isValidDataStorageVersion. Channel data types come either from the stored version and a
 * group name, or statically from a range of values.
 */
package dataSource;

import Channels.ChannelDataType;

import application.QPSFile;

import com.quarch.qc.utils.pairs.DoubleMinMax;

import java.io.File;

import properties.AppProperties;

public class DataFormatVersion {
	
	/**
	 * Current version, compared exactly against 1.0 and 2.0 in dataTypeFromGroup.
	 */
	private double dataStorageVersion;
	private double maxAcceptableDataStorageVersion;
	private ChannelDataType analogDataType;
	private ChannelDataType digitalDataType;

	public DataFormatVersion() {
		initialise();
	}
	
	/**
	 * Both data types start as double whatever version is supplied, and the application properties
	 * are not consulted.
	 */
	public DataFormatVersion(double dsVersion, double maxAcceptableVersion) {
		dataStorageVersion = dsVersion;
		maxAcceptableDataStorageVersion = maxAcceptableVersion;
		analogDataType = ChannelDataType.makeDouble();
		digitalDataType = ChannelDataType.makeDouble();
	}

	public void initialise() {
		dataStorageVersion = 2.2;
		maxAcceptableDataStorageVersion = 2.2;
		analogDataType = ChannelDataType.makeDouble();
		digitalDataType = ChannelDataType.makeDouble();
		boolean isSparseDigitalStorage = AppProperties.getInstance().getIsSparseDigitalStorage();
		if (!isSparseDigitalStorage) {
			// force old file format
			dataStorageVersion = 2.0;
			maxAcceptableDataStorageVersion = 2.0;
		}
	}
	
	public double getDataStorageVersion() {
		return dataStorageVersion;
	}

	public void setDataStorageVersion(double dsVersion) {
		dataStorageVersion = dsVersion;
	}
	
	/**
	 * Returns false and keeps the previous version when the text is not a number, for example
	 * "v2".
	 */
	public boolean setDataStorageVersion(String dsVersion) {
		try {
			dataStorageVersion = Double.parseDouble(dsVersion);
		} catch (NumberFormatException exception) {
			return false;
		}
		
		return true;
	}
	
	public String getDataStorageVersionString() {
		return String.valueOf(dataStorageVersion);
	}

	public double getMaxAcceptableDataStorageVersion() {
		return maxAcceptableDataStorageVersion;
	}
	
	public String getMaxAcceptableDataStorageVersionString() {
		return String.valueOf(maxAcceptableDataStorageVersion);
	}
	
	public ChannelDataType getAnalogDataType() {
		return analogDataType;
	}
	
	public void setAnalogDataType(ChannelDataType dataType) {
		analogDataType = dataType;
	}
	
	public ChannelDataType getDigitalDataType() {
		return digitalDataType;
	}
	
	public void setDigitalDataType(ChannelDataType dataType) {
		digitalDataType = dataType;
	}
	
	/**
	 * A version equal to the maximum passes, so 2.2 against a maximum of 2.2 is valid while 2.3 is
	 * not.
	 */
	public boolean isValidDataStorageVersion() {
		return dataStorageVersion <= maxAcceptableDataStorageVersion;
	}
	
	/**
	 * Replaces only the version; the maximum and both data types keep their current values.
	 */
	public void setDataFormatVersionFromQPSFile(String recDir) {
		File qpsFile = QPSFile.qpsFile(recDir);
		String dsVersionLine = QPSFile.qpsFileDSVersionLine(qpsFile);
		dataStorageVersion = QPSFile.dsVersionNumber(dsVersionLine); 
	}
	
	/**
	 * Version 1.0 stores every group as double. Version 2.0 stores the "Digital" group, in any
	 * letter case, as byte and all others as double. Any other version, including the default 2.2,
	 * gives the unknown type.
	 */
	public ChannelDataType dataTypeFromGroup(String group) {
		ChannelDataType dataType;
		
		if (dataStorageVersion == 1.0) {
			dataType = ChannelDataType.makeDouble();
		} else if (dataStorageVersion == 2.0) {
			if (group.equalsIgnoreCase("Digital")) {
				dataType = ChannelDataType.makeByte();
			} else {
				dataType = ChannelDataType.makeDouble();
			}
		} else {
			dataType = ChannelDataType.makeUnknown();
		}
		
		return dataType;
	}

	/**
	 * Determine the appropriate data type given the supplied minimum and maximum values.
	 * Uses the range from minMaxValues to identify which of the ChannelDataTypes allows
	 * those values to be accurately represented.
	 * @param minMaxValues - minimum and maximum values to be supported by the chosen data type
	 * @return the chosen data type
	 */
	public static ChannelDataType dataTypeFromMinMaxValues(DoubleMinMax minMaxValues) {
		ChannelDataType dataType;
		double min = minMaxValues.getMin();
		double max = minMaxValues.getMax();

		// Use some sensible limits to allow calculations to be done for zero-length data sets
		if (min == Double.NEGATIVE_INFINITY) {
			min = 0.0;
		}
		if (max == Double.POSITIVE_INFINITY) {
			max = 1.0;
		}
		
		// Tries types from narrowest to widest and keeps the first whose range holds both ends.
		// For min -5 and max 200, byte fails because 200 > 127, so short is chosen. An empty set
		// mapped to 0..1 gives byte. A NaN bound fails every test and gives unknown.
		if ((Byte.MIN_VALUE <= min) && 
			(max <= Byte.MAX_VALUE)) {
			dataType = ChannelDataType.makeByte();
		} else if ((Short.MIN_VALUE <= min) && 
			(max <= Short.MAX_VALUE)) {
			dataType = ChannelDataType.makeShort();
		} else if ((Integer.MIN_VALUE <= min) && 
			(max <= Integer.MAX_VALUE)) {
			dataType = ChannelDataType.makeInt();
		} else if ((Long.MIN_VALUE <= min) && 
			(max <= Long.MAX_VALUE)) {
			dataType = ChannelDataType.makeLong();
		} else if ((-Float.MAX_VALUE <= min) && (max <= Float.MAX_VALUE)) {
			dataType = ChannelDataType.makeFloat();
		} else if ((-Double.MAX_VALUE <= min) && (max <= Double.MAX_VALUE)) {
			dataType = ChannelDataType.makeDouble();
		} else {
			dataType = ChannelDataType.makeUnknown();
		}
		
		return dataType;
	}

}
