package dataSource;

/**
 * States of a live stream, in the order a stream passes through them.
 */
public enum StreamStates
{
    IDLE,
    WAITHEADER,
    HEADERREAD,
    RUNNING,
    STOPPING,
    STOPPED,
    ERROR
}
