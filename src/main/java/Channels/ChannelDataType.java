package Channels;

import com.quarch.qc.utils.DataType;

import dataSource.ChannelDataSpecification;

/**
 * The value type a channel's samples are stored as, with each type's "no value" marker. The type's text
 * (dataTypeString) is what recording indexes and the device header hold: "byte", "short", "int", "long",
 * "float", "double" or "unknown".
 */
public class ChannelDataType
{
    private final DataType dataType;

    /** For JAXB (ChannelInfoRecord exposes its data type as a bean property). */
    private ChannelDataType()
    {
        this(DataType.UNKNOWN);
    }

    private ChannelDataType(DataType dataType)
    {
        this.dataType = dataType;
    }

    public ChannelDataType(String dataTypeString)
    {
        this(fromString(dataTypeString));
    }

    public ChannelDataType(ChannelDataSpecification specification)
    {
        this(specification == null || specification.dataType == null || specification.dataType.isBlank()
                     ? DataType.DOUBLE : fromString(specification.dataType));
    }

    private static DataType fromString(String s)
    {
        if (s == null)
            return DataType.UNKNOWN;
        for (DataType t : DataType.values())
            if (t.name().equalsIgnoreCase(s.trim()))
                return t;
        return DataType.UNKNOWN;
    }

    public static ChannelDataType makeByte()    { return new ChannelDataType(DataType.BYTE); }
    public static ChannelDataType makeShort()   { return new ChannelDataType(DataType.SHORT); }
    public static ChannelDataType makeInt()     { return new ChannelDataType(DataType.INT); }
    public static ChannelDataType makeLong()    { return new ChannelDataType(DataType.LONG); }
    public static ChannelDataType makeFloat()   { return new ChannelDataType(DataType.FLOAT); }
    public static ChannelDataType makeDouble()  { return new ChannelDataType(DataType.DOUBLE); }
    public static ChannelDataType makeUnknown() { return new ChannelDataType(DataType.UNKNOWN); }

    public DataType getDataType()
    {
        return dataType;
    }

    /** Bytes per sample; -1 for unknown. */
    public int dataSizeBytes()
    {
        return dataType.dataSizeBytes();
    }

    public String dataTypeString()
    {
        return dataType.name().toLowerCase();
    }

    public boolean isByte()    { return dataType == DataType.BYTE; }
    public boolean isShort()   { return dataType == DataType.SHORT; }
    public boolean isInt()     { return dataType == DataType.INT; }
    public boolean isLong()    { return dataType == DataType.LONG; }
    public boolean isFloat()   { return dataType == DataType.FLOAT; }
    public boolean isDouble()  { return dataType == DataType.DOUBLE; }
    public boolean isUnknown() { return dataType == DataType.UNKNOWN; }

    // "no value" markers: the most negative value of each integer type (device packets use 0x80 / 0x80000000),
    // and minus infinity for the floating types (= ChannelInfoRecord.NoValueAvailable)
    public static byte byteNoValueAvailable()     { return Byte.MIN_VALUE; }
    public static short shortNoValueAvailable()   { return Short.MIN_VALUE; }
    public static int intNoValueAvailable()       { return Integer.MIN_VALUE; }
    public static long longNoValueAvailable()     { return Long.MIN_VALUE; }
    public static float floatNoValueAvailable()   { return Float.NEGATIVE_INFINITY; }
    public static double doubleNoValueAvailable() { return Double.NEGATIVE_INFINITY; }

    public static boolean isNoValueAvailable(byte v)   { return v == byteNoValueAvailable(); }
    public static boolean isNoValueAvailable(short v)  { return v == shortNoValueAvailable(); }
    public static boolean isNoValueAvailable(int v)    { return v == intNoValueAvailable(); }
    public static boolean isNoValueAvailable(long v)   { return v == longNoValueAvailable(); }
    public static boolean isNoValueAvailable(float v)  { return v == floatNoValueAvailable(); }
    public static boolean isNoValueAvailable(double v) { return v == doubleNoValueAvailable(); }

    @Override
    public String toString()
    {
        return dataTypeString();
    }
}
