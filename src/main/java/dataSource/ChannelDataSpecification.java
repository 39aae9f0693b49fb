package dataSource;

import jakarta.xml.bind.annotation.XmlElement;

/**
 * Content of a channel's &lt;channelDataSpecification&gt; element in the device stream header: the value
 * type the channel's samples are stored as ("byte", "short", "int", "long", "float" or "double").
 * Without a type given, samples are stored as double.
 */
public class ChannelDataSpecification
{
    @XmlElement(name = "dataType")
    public String dataType = "double";

    public ChannelDataSpecification()
    {
    }
}
