/*
 * Splits a found record range across the index records that cover it. For each index record it
 * computes the start offset within its files, the records to read from them and the total records
 * those files hold. Progress is then reported as processed records against the summed total,
 * scaled to 0–10,000.
 */
package dataSource;

import FileIO.IndexListRangeRecord;

import FileIndex.InternalIndexRecord;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * How to read a found range (IndexListRangeRecord) file by file: for each index record of the range, the
 * record offset to start at within its files, the records to read from them and the records they hold.
 */
public class ReadSolution
{
    public final IndexListRangeRecord rangeList;
    public final long startRecNo;
    public final long startCorrected;
    public final long foundStart;
    public final long foundEnd;
    public final long datasetStartRecNo;
    public final long[] startRecordOffsets;
    public final long[] noRecordsRemaining;
    public final long[] fileRecordCount;
    public final long totalToRead;
    public long processedTotal = 0;
    private final AtomicInteger progressPercentage_x100;

    public ReadSolution(IndexListRangeRecord rangeList, AtomicInteger progressPercentage_x100)
    {
        // An empty range list is rejected, because the found start and end come from its entries.
        if (rangeList.size() == 0)
            throw new IndexOutOfBoundsException("Empty range list");
        this.rangeList = rangeList;
        this.progressPercentage_x100 = progressPercentage_x100;
        foundStart = rangeList.getFindEarliest();
        foundEnd = rangeList.getFindLatest();
        // Both start fields equal the found start here.
        startRecNo = foundStart;
        startCorrected = foundStart;
        datasetStartRecNo = rangeList.getDatasetStartRecNo();

        int n = rangeList.size();
        startRecordOffsets = new long[n];
        noRecordsRemaining = new long[n];
        fileRecordCount = new long[n];
        long total = 0;
        for (int i = 0; i < n; i++)
        {
            InternalIndexRecord iir = rangeList.get(i);
            long first = iir.fileIndexRecord.getFirstRecNo();
            long last = iir.fileIndexRecord.getLastRecNo();
            // Example: found 150–420 over files 100–299 and 300–499 gives offsets 50 and 0, counts
            // 150 and 121, and a total of 271.
            long from = Math.max(foundStart, first);
            long to = Math.min(foundEnd, last);
            startRecordOffsets[i] = from - first;
            // A file that lies outside the found range gives 0, not a negative count.
            noRecordsRemaining[i] = Math.max(0, to - from + 1);
            fileRecordCount[i] = iir.fileIndexRecord.getNRecords();
            total += noRecordsRemaining[i];
        }
        totalToRead = total;
    }

    public void logRecordsProcessed(int records)
    {
        processedTotal += records;
        // Example: 135 of 271 processed gives 4981; overshoot is capped at 10,000, and with a null
        // counter or a zero total nothing is set.
        if (progressPercentage_x100 != null && totalToRead > 0)
            progressPercentage_x100.set((int) Math.min(10_000, processedTotal * 10_000 / totalToRead));
    }
}
