// Stand-in for the maker's in-house library qcommon (class SparseFile), written from its callers.
package com.quarch.qc.files.sparse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * A file of sparse data, opened for reading and writing (read-only when it cannot be written).
 */
public class SparseFile
{
    private final File file;
    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;

    public SparseFile(File file)
    {
        this.file = file;
    }

    /** Opens the file; a missing file is created. False when it cannot be opened. */
    public boolean open()
    {
        try
        {
            try
            {
                randomAccessFile = new RandomAccessFile(file, "rw");
            }
            catch (FileNotFoundException e)
            {
                randomAccessFile = new RandomAccessFile(file, "r");
            }
            fileChannel = randomAccessFile.getChannel();
            return true;
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
    }

    public File getFile()
    {
        return file;
    }

    public RandomAccessFile getRandomAccessFile()
    {
        return randomAccessFile;
    }

    public FileChannel getFileChannel()
    {
        return fileChannel;
    }
}
