/*
 * Holds concertina buckets in the order added; TimelineConcertina builds a fresh list for each
 * read, so valid bucket indexes run from 0 to numberBuckets() - 1.
 */
package dataSource.concertina;

import java.util.ArrayList;
import java.util.List;

/**
 * The buckets of one concertina read, in record order.
 */
public class ChannelConcertinaBucketList
{
    private final List<ConcertinaBucket> buckets = new ArrayList<>();

    public void add(ConcertinaBucket bucket)
    {
        buckets.add(bucket);
    }

    public int numberBuckets()
    {
        return buckets.size();
    }

    public ConcertinaBucket getBucket(int i)
    {
        return buckets.get(i);
    }
}
