package dataSource.concertina;

/**
 * The record range (inclusive) reduced into one output point.
 */
public class ConcertinaBucket
{
    public final long rangeStart;
    public final long rangeEnd;

    public ConcertinaBucket(long rangeStart, long rangeEnd)
    {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
}
