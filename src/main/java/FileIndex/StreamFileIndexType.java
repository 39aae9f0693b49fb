package FileIndex;

/**
 * Type of an index record; code() is the byte stored in the .dat index.
 */
public enum StreamFileIndexType
{
    ERROR(0),
    BUFFER(1),
    MAINDATA(2),
    SECONDARYDATA(3),
    DATAERROR(-1);

    private final byte code;

    StreamFileIndexType(int code)
    {
        this.code = (byte) code;
    }

    public byte code()
    {
        return code;
    }

    public static StreamFileIndexType fromCode(byte code)
    {
        for (StreamFileIndexType t : values())
            if (t.code == code)
                return t;
        return ERROR;
    }
}
