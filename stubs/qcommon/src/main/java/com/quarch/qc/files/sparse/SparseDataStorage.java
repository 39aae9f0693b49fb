// Stand-in for the maker's in-house library qcommon (class SparseDataStorage), written from its callers.
package com.quarch.qc.files.sparse;

import com.quarch.qc.utils.StorageType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of the value intervals of a recording's sparsely stored data files: per file, the runs
 * {first index, last index} over which its value holds (storage versions 2.1 and 2.2).
 */
public class SparseDataStorage
{
    private static final int READ_BLOCK_VALUES = 64 * 1024;
    private static SparseDataStorage instance;

    private final Map<String, List<long[]>> intervals = new HashMap<>();

    public static synchronized SparseDataStorage getInstance()
    {
        if (instance == null)
            instance = new SparseDataStorage();
        return instance;
    }

    /** Empties the cache (a new recording or stream). */
    public synchronized void initialise()
    {
        intervals.clear();
    }

    /**
     * Works out the value intervals of the recording's sparse files (only storage versions 2.1 and later
     * store data sparsely).
     */
    public synchronized void populateIntervals(java.io.File recDir, double dsVersion, List<FileProperties> dataFiles)
    {
        if (dsVersion < 2.1 || dataFiles == null)
            return;
        for (FileProperties fp : dataFiles)
        {
            if (fp.getStorageType() != StorageType.SPARSE || !fp.getDataFile().isFile())
                continue;
            SparseFile sparseFile = new SparseFile(fp.getDataFile());
            if (!sparseFile.open())
                continue;
            CombinedSparseIndexValueFile file = new CombinedSparseIndexValueFile(sparseFile, fp.getDataType(), false);
            try
            {
                file.open();
                intervals.put(fp.getDataFile().getPath(), valueIntervals(file));
            }
            catch (IOException e)
            {
                // an unreadable file gets no intervals
            }
            finally
            {
                try { sparseFile.getRandomAccessFile().close(); } catch (IOException e) { /* closing only */ }
            }
        }
    }

    private static List<long[]> valueIntervals(CombinedSparseIndexValueFile file) throws IOException
    {
        List<long[]> retVal = new ArrayList<>();
        int size = file.valueTypeSizeBytes();
        ByteBuffer buffer = ByteBuffer.allocate(READ_BLOCK_VALUES * size);
        long index = 0;
        long runStart = 0;
        long runValue = 0;
        boolean inRun = false;
        while (true)
        {
            buffer.clear();
            int bytes = file.getDenseValuesAsBuffer(index, index + READ_BLOCK_VALUES - 1, IntermediateValueType.VALUE, buffer);
            int n = bytes / size;
            for (int i = 0; i < n; i++)
            {
                long v = switch (size)
                {
                    case 1 -> buffer.get(i);
                    case 2 -> buffer.getShort(i * 2);
                    case 4 -> buffer.getInt(i * 4);
                    default -> buffer.getLong(i * 8);
                };
                if (!inRun || v != runValue)
                {
                    if (inRun)
                        retVal.add(new long[]{runStart, index + i - 1});
                    runStart = index + i;
                    runValue = v;
                    inRun = true;
                }
            }
            index += n;
            if (n < READ_BLOCK_VALUES)
                break;
        }
        if (inRun)
            retVal.add(new long[]{runStart, index - 1});
        return retVal;
    }
}
