package dataSource;

/**
 * Text identity of a device channel: its group and its name.
 */
public class DeviceChannelStringId
{
    private final String group;
    private final String name;

    public DeviceChannelStringId(String group, String name)
    {
        this.group = group;
        this.name = name;
    }

    public String getGroup()
    {
        return group;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return group + ":" + name;
    }
}
