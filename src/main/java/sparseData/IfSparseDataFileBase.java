package sparseData;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Marks classes that hold a sparse data set (data001/data001_SSS.hdr + data file), and finds the sparse headers
 * of a recording.
 */
public interface IfSparseDataFileBase
{
    /**
     * The *.hdr files of a directory, sorted by name; empty (never null) when the directory is missing.
     */
    static File[] scanHeaderFiles(File directory)
    {
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".hdr"));
        if (files == null)
            return new File[0];
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }
}
