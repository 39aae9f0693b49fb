/*
 * Builds a converted copy in a sibling <name>_converting directory, then swaps it in: the original
 * moves to <name>_ds<version> and the copy to the original path, keeping the original .qps file
 * name. Any failure stores a message for getErrorMsg and returns false.
 */
package archive.dsconverter;

import application.QPSFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a recording to the current data storage version in place: the converted copy is built beside
 * it, the original is kept as <recording>_ds<version> and the copy takes the recording's directory and
 * .qps file name, so the caller goes on to open the same path.
 */
public class DataStorageAutoConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStorageAutoConverter.class);

    private final String recDir;
    private final double srcDSVersionNumber;
    private final double dstDSVersionNumber;
    /**
     * Stays "OK" unless convert fails.
     */
    private String errorMsg = "OK";

    public DataStorageAutoConverter(String recDir, double srcDSVersionNumber, double dstDSVersionNumber) {
        this.recDir = recDir;
        this.srcDSVersionNumber = srcDSVersionNumber;
        this.dstDSVersionNumber = dstDSVersionNumber;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean convert() {
        File srcDir = new File(recDir);
        File srcQPSFile = QPSFile.qpsFile(recDir);
        if (srcQPSFile == null) {
            errorMsg = "No .qps file in " + recDir;
            return false;
        }
        File tmpDir = new File(srcDir.getParentFile(), srcDir.getName() + "_converting");
        File backupDir = new File(srcDir.getParentFile(), srcDir.getName() + "_ds" + srcDSVersionNumber);
        try {
            // Leftovers of an earlier interrupted run are removed first; deleteDirectory does
            // nothing when the directory is absent.
            FileUtils.deleteDirectory(tmpDir);
            DataStorageConverter converter = new DataStorageConverter(recDir, tmpDir.getAbsolutePath(),
                    srcDSVersionNumber, dstDSVersionNumber, true, null, null);
            if (!converter.convert()) {
                errorMsg = converter.getErrorMsg();
                LOGGER.error("Converting {} failed: {}", recDir, errorMsg);
                FileUtils.deleteDirectory(tmpDir);
                return false;
            }
            File convertedQPSFile = QPSFile.qpsFile(tmpDir.getAbsolutePath());
            // Renames the copy's .qps file so the swapped-in recording keeps its original .qps
            // file name.
            if (convertedQPSFile != null && !convertedQPSFile.getName().equals(srcQPSFile.getName()))
                FileUtils.moveFile(convertedQPSFile, new File(tmpDir, srcQPSFile.getName()));
            // An older backup of the same source version is replaced, because moveDirectory fails
            // when the target already exists.
            if (backupDir.exists())
                FileUtils.deleteDirectory(backupDir);
            // The original is moved away before the copy takes its place; if the second move
            // throws, the recording is left only in the backup directory and the copy in
            // _converting.
            FileUtils.moveDirectory(srcDir, backupDir);
            FileUtils.moveDirectory(tmpDir, srcDir);
        } catch (IOException exception) {
            errorMsg = "Error converting " + recDir + ": " + exception.getMessage();
            LOGGER.error(errorMsg, exception);
            return false;
        }
        return true;
    }
}
