package Channels;

/**
 * Where a channel's data comes from: the device's main stream, or a sparse (logged / imported) data set.
 * The name is written into sparse header files (ChannelInfoRecord.asString) and read back with valueOf.
 */
public enum ChannelSourceType
{
    MAINSTREAM,
    SPARSEDATA
}
