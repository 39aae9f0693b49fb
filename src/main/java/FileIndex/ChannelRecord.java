/*
 * Holds one channel's description as read from or written to a .dat index, keeping every field as
 * text and converting only when asked: dataType() parses the stored type string through
 * ChannelDataType, storageType() maps the storage string through StorageType.fromType, and
 * maxValueAsLong() turns the maximum into a whole number. The copy constructor lets
 * RecordingMetaData build a separate channel list, so a converted copy can change data and storage
 * types without changing the record it was copied from.
 */
package FileIndex;

import Channels.ChannelDataType;

import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.StorageType;

/**
 * One channel's description in a .dat index (RecordingMetaData): position in the group, group, name, units,
 * prefix flag, maximum value, stored value type and storage type (dense / sparse), all kept as the text written.
 */
public class ChannelRecord
{
    /**
     * Channel number matched against the CCC part of data file names by
     * RecordingMetaData.dataFileNameToChannelRecord; when the index file has no index key it
     * defaults to the record's position in the list.
     */
    public int index;
    public String group;
    public String name;
    public String units;
    public String usePrefix;
    public String maxValue;
    private String dataType;
    private String storageType;

    public ChannelRecord(int index, String group, String name, String units, String usePrefix, String maxValue,
                         String dataType, String storageType)
    {
        this.index = index;
        this.group = group;
        this.name = name;
        this.units = units;
        this.usePrefix = usePrefix;
        this.maxValue = maxValue;
        this.dataType = dataType;
        this.storageType = storageType;
    }

    public ChannelRecord(ChannelRecord other)
    {
        this(other.index, other.group, other.name, other.units, other.usePrefix, other.maxValue, other.dataType,
             other.storageType);
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public DataType dataType()
    {
        return new ChannelDataType(dataType).getDataType();
    }

    public String getStorageType()
    {
        return storageType;
    }

    public StorageType storageType()
    {
        return StorageType.fromType(storageType);
    }

    public boolean isDigital()
    {
        // A null group counts as not digital, and the match ignores case, so "digital" and
        // "DIGITAL" both count.
        return group != null && group.equalsIgnoreCase("Digital");
    }

    public void setMaxValue(String maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setToDenseStorageType()
    {
        // Stores the enum's type text, so getStorageType and the written index stay plain strings.
        storageType = StorageType.DENSE.getType();
    }

    public void setToSparseStorageType()
    {
        storageType = StorageType.SPARSE.getType();
    }

    /**
     * The maximum value as a whole number; the converter writes it as a decimal.
     */
    public long maxValueAsLong()
    {
        // Integer text such as " 4095 " parses here after trimming; decimal text such as "4095.7"
        // fails and falls to the double parse, which truncates toward zero to 4095. Null or
        // unparseable text yields 0.
        try
        {
            return Long.parseLong(maxValue.trim());
        }
        catch (NumberFormatException | NullPointerException e)
        {
            try
            {
                return (long) Double.parseDouble(maxValue.trim());
            }
            catch (NumberFormatException | NullPointerException e2)
            {
                return 0;
            }
        }
    }
}
