// Stand-in for the maker's in-house library qcommon (class FileProperties), written from its callers.
package com.quarch.qc.files.sparse;

import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.StorageType;

import java.io.File;

/**
 * A recording data file with the value type and storage type of its channel.
 */
public class FileProperties
{
    private final File dataFile;
    private final DataType dataType;
    private final StorageType storageType;
    private final boolean isDigital;

    public FileProperties(File dataFile, DataType dataType, StorageType storageType, boolean isDigital)
    {
        this.dataFile = dataFile;
        this.dataType = dataType;
        this.storageType = storageType;
        this.isDigital = isDigital;
    }

    public File getDataFile()
    {
        return dataFile;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public StorageType getStorageType()
    {
        return storageType;
    }

    public boolean isDigital()
    {
        return isDigital;
    }
}
