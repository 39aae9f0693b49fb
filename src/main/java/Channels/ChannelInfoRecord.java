package Channels;

import com.google.common.util.concurrent.AtomicDouble;
import com.quarch.qc.utils.ScalableUnits;

import dataSource.ChannelDataSpecification;
import dataSource.DataStorage;
import dataSource.DeviceChannelStringId;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The type Channel info record.
 */
@XmlRootElement(name = "channel")
public class ChannelInfoRecord {


	/**
	 * The constant NoValueAvailable.
	 */
	public static final Double NoValueAvailable = Double.NEGATIVE_INFINITY;

	/**
	 * The Name.
	 */
	public String name = "";

	/**
	 * Stays empty for JAXB-built records until postXMLInit copies the name into it.
	 */
	private String shortName = "";

	/**
	 * Group and name together identify a channel (see stringIdMatches, isSame, toString).
	 * isDigital reads this field directly, so it must not be null.
	 */
	private String group = "";  //which group the channel goes under in the data table
	/**
	 * The Data position.
	 */
	public int dataPosition = -1; //index within the continuous data grid
	/**
	 * The Max t value.
	 */
	public long maxTValue;

	//////////////// Here be the runtime vars against which the control bindings work

	private BooleanProperty enabledProperty = new SimpleBooleanProperty(false);

	/**
	 * Visible by default. Enabled starts false, but every constructor except the JAXB one sets it
	 * to true.
	 */
	private final BooleanProperty visible = new SimpleBooleanProperty(true);

	private boolean deviceEnabled = true;

	private double maxLowerLimit = 1.0;

	///////////////////////////////////////////////////////////////////////////////////////////////////////


	private ScalableUnits scalableUnits;

	/**
	 * isSparseChannel is true only for SPARSEDATA.
	 */
	private ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;

	/**
	 * Change this only through setUsePrefixStr, which also passes the flag to scalableUnits.
	 * Otherwise the two copies disagree.
	 */
	private boolean usePrefixStr = true;  //allow the scaling mechanism to automatically apply prefixes (u, m, etc)


	/**
	 * The Sparse data modified.
	 */
	public boolean sparseDataModified = false;

	/**
	 * Written as the seventh CSV field by asString, and read back by the CSV constructor with 0 as
	 * the default.
	 */
	private int sortedGroupId; //logical internal group ID

	private int deviceGroupId; // When coming from a device this is what we have to map onto the sorted groups

	/**
	 * The no-arg and CSV constructors set -1 here. postXMLInit later stores the device's sample
	 * period.
	 */
	private long sampleTime_nS;  //actual sample period in nano seconds


	/**
	 * Staging value: readers never see it until updateMostRecentValue copies it into
	 * mostRecentValue.
	 */
	private double mostRecentNewValue;
	private final AtomicDouble mostRecentValue = new AtomicDouble();
	private final AtomicLong mostRecentRecNo = new AtomicLong(0);

	// This is where we keep the datatype of the underlying data
	private ChannelDataType channelDataType = ChannelDataType.makeUnknown();

	/**
	 * Filled from XML. postXMLInit converts it into channelDataType, so channelDataType stays
	 * unknown until then.
	 */
	@XmlElement(name = "channelDataSpecification")
	private ChannelDataSpecification channelDataSpec = new ChannelDataSpecification();



	/**
	 * Instantiates a new Channel info record.
	 */
	public ChannelInfoRecord()
	{
		//for JAXB
		this.name = shortName;
		// At this point name has just been set to "", because shortName still holds its default.
		this.setSampleTime_nS(-1);
		// postXMLInit and the unit accessors dereference scalableUnits, so it must exist before
		// JAXB fills the record.
		this.setScalableUnits(new ScalableUnits());
		this.sortedGroupId = 0;
	}



	/**
	 * Instantiates a new Channel info record.
	 *
	 * @param name              the name
	 * @param shortName         the short name
	 * @param units             the units
	 * @param shortUnits        the short units
	 * @param group             the group
	 * @param enabled           the enabled
	 * @param channelSourceType the channel source type
	 * @param usePrefixStr      the use prefix str
	 */
	public ChannelInfoRecord(String name,
							 String shortName,
							 String units,
							 String shortUnits,
							 String group,
							 boolean enabled,
							 ChannelSourceType channelSourceType,
							 boolean usePrefixStr,
							 long sampleTimeNS)
	{
		this.name = name;
		this.shortName = shortName;
		this.setSampleTime_nS(sampleTimeNS);
		// scalableUnits must be set before setUsePrefixStr below, which forwards the flag to it.
		this.setScalableUnits(new ScalableUnits(units));
		this.setChannelSourceType(channelSourceType);
		this.setUsePrefixStr(usePrefixStr);
		this.setShortUnits(shortUnits);
		this.setGroup(group);
		this.setEnabled(enabled);
	}

	/**
	 * Instantiates a new Channel info record.
	 *
	 * @param name              the name
	 * @param units             the units
	 * @param group             the group
	 * @param idIdx             the id idx
	 * @param channelSourceType the channel source type
	 * @param usePrefixStr      the use prefix str
	 */
	public ChannelInfoRecord(String name,
							 String units,
							 String group,
							 int idIdx,
							 ChannelSourceType channelSourceType,
							 boolean usePrefixStr, long sampleTimeNS)
	{
		this.name = name;
		this.shortName = name;
		this.setSampleTime_nS(sampleTimeNS);
		this.setScalableUnits(new ScalableUnits(units));
		this.setChannelSourceType(channelSourceType);
		this.setUsePrefixStr(usePrefixStr);
		this.setGroup(group);
		this.setEnabled(true);
	}



	/**
	 * Instantiates a new Channel info record.
	 *
	 * @param fields            the fields
	 * @param nFields           the n fields
	 * @param idIdx             the id idx
	 * @param channelSourceType the channel source type
	 * @param usePrefixStr      the use prefix str
	 * @param sortedGroupId     the sorted group id
	 */
	public ChannelInfoRecord(String[] fields, int nFields, int idIdx,
							 ChannelSourceType channelSourceType,
							 boolean usePrefixStr, long sampleTimeNS, int sortedGroupId)
	{
		// Field layout: 0 = group, 1 = name, 2 = units, 3 = prefix flag, 4 = max unit.
		this.name = fields[1];
		this.shortName = this.name;
		this.setSampleTime_nS(sampleTimeNS);

		// nFields must be 3 or 5. Only those counts create scalableUnits, which setUsePrefixStr
		// below dereferences.
		if (nFields == 3) {
			this.setScalableUnits(new ScalableUnits(fields[2]));
		}

		if (nFields == 5) {
			long tempMaxUnit = 1000000;  //default when the field can't be parsed
			try {
				tempMaxUnit = Long.parseLong(fields[4]);
			} catch (NumberFormatException nfe) {
				// IGNORE
			}

			this.setScalableUnits(new ScalableUnits(fields[2], tempMaxUnit));

			this.setUsePrefixStr(Boolean.parseBoolean(fields[3]));

		}

		this.sortedGroupId = sortedGroupId;

		this.setChannelSourceType(channelSourceType);
		if (nFields != 5) {
			this.setUsePrefixStr(usePrefixStr);
		}
		this.setGroup(fields[0]);
		this.setEnabled(true);

	}


	/**
	 * As string string.
	 *
	 * @return the string
	 */
	public String asString()
	{
		// Seven comma-separated fields in the order the CSV constructor reads them, e.g.
		// "Voltage,V1,V,Power,MAINSTREAM,true,2". A field containing a comma would shift every
		// later field on reading.
		String retVal = this.name + ","
				+ this.shortName + ","
				+ this.getScalableUnits().getUnits() + ","
				+ this.getGroup() + ","
				+ this.channelSourceType.name() + ","
				+ Boolean.toString(this.usePrefixStr) + ","
				+ this.sortedGroupId;
		return retVal;
	}


	/**
	 * Instantiates a new Channel info record.
	 *
	 * @param csvLine the csv line
	 */
	public ChannelInfoRecord(String csvLine)
	{
		// Needs at least six parts, or the indexing below throws. String.split drops trailing
		// empty strings, so a line ending in "true," yields six parts and a sorted group id of 0.
		String[] parts = csvLine.split(",");
		this.name = parts[0];
		this.shortName =  parts[1];
		this.setSampleTime_nS(-1);

		this.setScalableUnits(new ScalableUnits(parts[2]));
		// Must match an enum constant name exactly. Any other text throws
		// IllegalArgumentException.
		this.setChannelSourceType(ChannelSourceType.valueOf(parts[4]));
		// Any text other than "true" (case ignored) gives false.
		this.setUsePrefixStr(Boolean.parseBoolean(parts[5]));
		// Relies on setUsePrefixStr having run just above.
		if (this.isUsePrefixStr())
		{
			this.forceBaseUnits(parts[2]); //forcing it only if the prefix is used.
		}
		this.setGroup(parts[3]);
		if (parts.length > 6)
		{
			this.setSortedGroupId(Integer.parseInt(parts[6]));
		}
		else
		{
			this.setSortedGroupId(0);
		}
		// Every record read from CSV is typed as double.
		this.setChannelDataType(ChannelDataType.makeDouble());
		this.setEnabled(true);
	}


	private void setBaseUnits(String baseUnits)
	{
		this.getScalableUnits().setBaseUnits(baseUnits);
	}




	/**
	 * Post xml init.
	 *
	 * @param samplePeriod_nS the sample period n s
	 */
	public void postXMLInit(int deviceHeaderVersion, long samplePeriod_nS)
	{
		// maxTValue must already be populated, because it becomes the scaling divisor here.
		this.getScalableUnits().setBaseUnits(this.getUnits());
		this.getScalableUnits().setMaxDivisor(this.getMaxTValue());

		if (
				this.shortName.isEmpty()
		)
		{
			this.shortName = this.name;
		}
		if (this.getShortUnits().isEmpty())
		{
			this.setShortUnits(this.getUnits());
		}
		this.setSampleTime_nS(samplePeriod_nS);
		this.setEnabled(true);

		// Runs last, after JAXB has filled channelDataSpec. It replaces any data type set earlier.
		assignChannelDataType();
	}

	private void assignChannelDataType()
	{
		this.channelDataType = new ChannelDataType(this.channelDataSpec);
	}

	/**
	 * Gets units string for.
	 *
	 * @param scaleFactor the scale factor
	 *
	 * @return the units string for
	 */
	public String getUnitsStringFor(double scaleFactor)
	{
		return this.getScalableUnits().getUnitsStringFor(scaleFactor);
	}

	/**
	 * Gets units.
	 *
	 * @return the units
	 */
	public String getUnits()
	{
		return this.getScalableUnits().getUnits();
	}

	/**
	 * Sets units.
	 *
	 * @param units the units
	 */
	public void setUnits(String units)
	{
		this.getScalableUnits().setUnits(units);
	}

	/**
	 * Gets short units.
	 *
	 * @return the short units
	 */
	public String getShortUnits()
	{
		return this.getScalableUnits().getShortUnits();
	}

	/**
	 * Sets short units.
	 *
	 * @param shortUnits the short units
	 */
	public void setShortUnits(String shortUnits)
	{
		this.getScalableUnits().setShortUnits(shortUnits);
	}

	/**
	 * Is enabled boolean.
	 *
	 * @return the boolean
	 */
	public boolean isEnabled()
	{
		// Reads the JavaFX property, so UI bindings and this getter always agree.
		return this.getEnabledProperty().get();
	}

	/**
	 * Sets enabled.
	 *
	 * @param enabled the enabled
	 */
	public void setEnabled(boolean enabled)
	{
		this.getEnabledProperty().set(enabled);
	}

	/**
	 * Get device enabled boolean.
	 *
	 * @return the boolean
	 */
	public boolean isDeviceEnabled()
	{
		return this.deviceEnabled;
	}

	/**
	 * Sets device enabled.
	 *
	 * @param enabled the enabled
	 */
	public void setDeviceEnabled(boolean enabled){this.deviceEnabled = enabled;}


	/**
	 * Is visible boolean.
	 *
	 * @return the boolean
	 */
	public boolean isVisible()
	{
		 return this.visible.get();
	}

	/**
	 * Sets visible.
	 *
	 * @param visible the visible
	 */
	public void setVisible(boolean visible)
	{
		this.visible.set(visible);
	}

	/**
	 * Gets visible property.
	 *
	 * @return the visible property
	 */
	public BooleanProperty getVisibleProperty()
	{
		return this.visible;
	}

	/**
	 * Gets enabled property.
	 *
	 * @return the enabled property
	 */
	public BooleanProperty getEnabledProperty()
	{
		return this.enabledProperty;
	}

	/**
	 * Bindings made earlier through getEnabledProperty stay attached to the old property object.
	 */
	private void setEnabledProperty(BooleanProperty enabledProperty)
	{
		this.enabledProperty = enabledProperty;
	}

	/**
	 * Gets channel source type.
	 *
	 * @return the channel source type
	 */
	public ChannelSourceType getChannelSourceType()
	{
		return this.channelSourceType;
	}

	/**
	 * Sets channel source type.
	 *
	 * @param channelSourceType the channel source type
	 */
	public void setChannelSourceType(ChannelSourceType channelSourceType)
	{
		this.channelSourceType = channelSourceType;
	}

	/**
	 * Is sparse channel boolean.
	 *
	 * @return the boolean
	 */
	public boolean isSparseChannel()
	{
		return this.channelSourceType == ChannelSourceType.SPARSEDATA;
	}

	/**
	 * Is use prefix str boolean.
	 *
	 * @return the boolean
	 */
	public boolean isUsePrefixStr()
	{
		return this.usePrefixStr;
	}

	/**
	 * Sets use prefix str.
	 *
	 * @param usePrefixStr the use prefix str
	 */
	public void setUsePrefixStr(boolean usePrefixStr)
	{
		this.usePrefixStr = usePrefixStr;
		getScalableUnits().setUsePrefixStr(usePrefixStr);
	}

	/**
	 * Force base units.
	 *
	 * @param baseUnitsStr the base units str
	 */
	public void forceBaseUnits(String baseUnitsStr)
	{
		this.getScalableUnits().forceBaseUnits(baseUnitsStr);
	}


	/**
	 * Gets scalable units.
	 *
	 * @return the scalable units
	 */
	public ScalableUnits getScalableUnits()
	{
		return this.scalableUnits;
	}



	private void setScalableUnits(ScalableUnits scalableUnits)
	{
		this.scalableUnits = scalableUnits;
	}


	/**
	 * Copy scalable units scalable units.
	 *
	 * @return the scalable units
	 */
	public ScalableUnits copyScalableUnits()
	{
		// Builds a fresh instance from the units string alone. Settings applied to this record's
		// ScalableUnits afterwards, such as the prefix flag, are not passed on.
		return new ScalableUnits(this.scalableUnits.getUnits());
	}



	/**
	 * String id matches boolean.
	 *
	 * @param stringId the string id
	 *
	 * @return the boolean
	 */
	public boolean stringIdMatches(DeviceChannelStringId stringId)	{
		// Case-sensitive, unlike isSame. For example, "Power" and "power" match in isSame but not
		// here.
		return
				stringId.getGroup().equals(this.getGroup())
				&& stringId.getName().equals(this.name)
				;
	}


	/**
	 * Gets string id.
	 *
	 * @return the string id
	 */
	public DeviceChannelStringId getStringId()
	{
		return new DeviceChannelStringId(this.getGroup(),	this.name);
	}

	@Override
	public String toString()
	{
		return this.getGroup() + ":" + this.name;
	}

	/**
	 * Gets name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return this.name;
	}


	/**
	 * Sets sorted group id.
	 *
	 * @param groupId the group id
	 */
	public void setSortedGroupId(int groupId)
	{
		this.sortedGroupId = groupId;
	}

	/**
	 * Gets sorted group id.
	 *
	 * @return the sorted group id
	 */
	public int getSortedGroupId()
	{
		return this.sortedGroupId;
	}

	/**
	 * Gets device group id.
	 *
	 * @return the device group id
	 */
	public int getDeviceGroupId()
	{
		return this.deviceGroupId;
	}

	/**
	 * Sets device group id.
	 *
	 * @param deviceGroupId the device group id
	 */
	public void setDeviceGroupId(int deviceGroupId)
	{
		this.deviceGroupId = deviceGroupId;
	}

	/**
	 * Gets group.
	 *
	 * @return the group
	 */
	public String getGroup()
	{
		return group;
	}

	/**
	 * Sets group.
	 *
	 * @param group the group
	 */
	public void setGroup(String group)
	{
		this.group = group;
	}

	/**
	 * Gets channel.
	 *
	 * @return the channel
	 */
	public String getChannel()
	{
		return this.name;
	}


	/**
	 * Is digital boolean.
	 *
	 * @return the boolean
	 */
	public boolean isDigital()
	{
		// Matches "Digital" in any letter case.
		return (this.group.equalsIgnoreCase("Digital")) ;
	}

	/**
	 * Gets max lower limit.
	 *
	 * @return the max lower limit
	 */
	public double getMaxLowerLimit()
	{
		return maxLowerLimit;
	}

	/**
	 * Sets max lower limit.
	 *
	 * @param maxLowerLimit the max lower limit
	 */
	public void setMaxLowerLimit(double maxLowerLimit)
	{
		this.maxLowerLimit = maxLowerLimit;
	}

	/**
	 * Gets sample time n s.
	 *
	 * @return the sample time n s
	 */
	public long getSampleTime_nS()
	{
		return sampleTime_nS;
	}

	/**
	 * Sets sample time n s.
	 *
	 * @param sampleTime_nS the sample time n s
	 */
	public void setSampleTime_nS(long sampleTime_nS) {
		this.sampleTime_nS = sampleTime_nS;
	}


	/**
	 * Set most recent value. (i.e. current value whilst data is streaming)
	 *
	 * @param value the value
	 */
	public void setMostRecentNewValue(double value) {
		this.mostRecentNewValue = value;
	}


	/**
	 * Update most recent value.
	 */
	public void  updateMostRecentValue()
	{
		this.mostRecentValue.set(mostRecentNewValue);
	}


	/**
	 * Gets most recent value.
	 *
	 * @return the most recent value
	 */
	public double getMostRecentValue()
	{
		return this.mostRecentValue.get();
	}



	/**
	 * Gets most recent rec no.
	 *
	 * @return the most recent rec no
	 */
	public long getMostRecentRecNo()
	{
		return this.mostRecentRecNo.get();
	}

	/**
	 * Sets most recent rec no.
	 *
	 * @param recNo the rec no
	 */
	public void setMostRecentRecNo(long recNo)
	{
		this.mostRecentRecNo.set(recNo);
	}

	/**
	 * Increment most recent rec no.
	 */
	public void incrementMostRecentRecNo()
	{
		this.mostRecentRecNo.incrementAndGet();
	}


	/**
	 * Gets max t value.
	 *
	 * @return the max t value
	 */
	public long getMaxTValue()
	{
		return this.maxTValue;
	}


	/**
	 * Gets channel data type.
	 *
	 * @return the channel data type
	 */
	public ChannelDataType getChannelDataType()
	{
		return this.channelDataType;
	}

	/**
	 * Sets channel data type.
	 *
	 * @param channelDataType the channel data type
	 */
	public void setChannelDataType(ChannelDataType channelDataType)
	{
		this.channelDataType = channelDataType;
	}

	/**
	 * Get value type bytes size in bytes.
	 *
	 * @return the bytes
	 */
	public int getValueTyeBytes()
	{
		// Before postXMLInit or setChannelDataType, this reflects the unknown type set at
		// construction.
		return this.channelDataType.dataSizeBytes();
	}


	/**
	 * Sets the channel data type from the data format version's mapping for the given group.
	 * @param group The group we are looking for
	 */
	public void setDataTypeFromGroup(String group){
		// The result depends on whichever data format version the DataStorage singleton holds at
		// the time of the call.
		this.channelDataType = DataStorage.getInstance().getDataFormatVersion().dataTypeFromGroup(group);
	}

	/**
	 * Is same boolean.
	 *
	 * @param test the test
	 *
	 * @return the boolean
	 */
	public boolean isSame(ChannelInfoRecord test)
	{
		// Name and group are both compared ignoring case.
		if (test == null) return false;

		return (
				this.name.equalsIgnoreCase(test.name)
				&& this.group.equalsIgnoreCase(test.group)
		);

	}
}
