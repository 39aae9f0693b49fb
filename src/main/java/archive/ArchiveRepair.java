/*
 * Detects and removes empty data000 and data101 data directories in a recording, together with
 * their .dat index files and matching .idx files. Paths come from QPSIndexFiles built from the
 * recording directory; inNeedOfRepair only checks, repair deletes, and the caller runs the check
 * first. An IOException while testing whether a directory is empty makes either step return false.
 */
package archive;

import application.QPSIndexFiles;

import com.quarch.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;

public class ArchiveRepair
{
    /**
     * Recording directory from which the index and data paths are resolved on each call.
     */
    private final String recordingDir;

    public ArchiveRepair(String recordingDir)
    {
        this.recordingDir = recordingDir;
    }

    public boolean inNeedOfRepair()
    {
        boolean needsRepair = inNeedOfRepair_empty_data_dirs();
        if( needsRepair == true )
            return true;

        return false;
    }

    /**
     * Checks for an empty data000 or data101 data directory
     *
     * @return true if there is an empty data directory
     */
    private boolean inNeedOfRepair_empty_data_dirs()
    {
        // An IOException during either emptiness test ends the whole check with false.
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(new File(recordingDir));
        File data000Dir = qpsIndexFiles.data000DataDir();
        if( data000Dir.exists() )
        {
            try
            {
                boolean isEmpty = Utilities.isEmptyDir(data000Dir);
                if (isEmpty)
                    return true;
            }
            catch (IOException e) { return false; }
        }

        File data101Dir = qpsIndexFiles.data101DataDir();
        if( data101Dir.exists() )
        {
            try
            {
                boolean isEmpty = Utilities.isEmptyDir(data101Dir);
                if (isEmpty)
                    return true;
            }
            catch (IOException e) { return false; }
        }

        return false;
    }

    public boolean repair()
    {
        boolean ok = repair_empty_data_dirs();
        if( ok == false )
            return false;

        return true;
    }

    /**
     * Deletes in the order data directory, .dat file, .idx file, returning false at the first
     * failed delete; a non-empty data000 directory is left alone and data101 is then checked.
     */
    public boolean repair_empty_data_dirs()
    {
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(new File(recordingDir));
        File data000Dir = qpsIndexFiles.data000DataDir();

        if( data000Dir.exists() )
        {
            try
            {
                boolean isEmpty = Utilities.isEmptyDir(data000Dir);
                if( isEmpty )
                {
                    // File.delete removes a directory only when it is empty, which the test just
                    // above has confirmed.
                    boolean deleteOK = data000Dir.delete();
                    if( deleteOK == false )
                        return false;

                    File datFile = qpsIndexFiles.data000IndexFile();
                    if (datFile != null) {
                        deleteOK = datFile.delete();
                        if( deleteOK == false )
                            return false;
                    }

                    if (datFile != null) {
                        String idxFileStr = datFile.getAbsolutePath();
                        // Assumes the index file name ends in .dat: the last four characters are
                        // replaced with .idx, so /rec/data000.dat gives /rec/data000.idx.
                        idxFileStr = idxFileStr.substring(0, idxFileStr.length() - ".dat".length()) + ".idx";
                        File idxFile = new File(idxFileStr);
                        if( idxFile.exists() )
                        {
                            deleteOK = idxFile.delete();
                            if( deleteOK == false )
                                return false;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                return false;
            }
        }

        File data101Dir = qpsIndexFiles.data101DataDir();
        if( data101Dir.exists() )
        {
            try
            {
                boolean isEmpty = Utilities.isEmptyDir(data101Dir);
                // data101 is the last step, so a non-empty directory here ends the repair as
                // successful.
                if( ! isEmpty )
                    return true;

                boolean deleteOK = data101Dir.delete();
                if( deleteOK == false )
                    return false;

                File datFile = qpsIndexFiles.data101IndexFile();
                if( datFile != null ) {
                    deleteOK = datFile.delete();
                    if (deleteOK == false)
                        return false;
                }
                if( datFile != null ) {
                    String idxFileStr = datFile.getAbsolutePath();
                    idxFileStr = idxFileStr.substring(0, idxFileStr.length() - ".dat".length()) + ".idx";
                    File idxFile = new File(idxFileStr);
                    // The .idx file is optional: it is deleted only if present, so its absence is
                    // not a failure.
                    if( idxFile.exists() )
                    {
                        deleteOK = idxFile.delete();
                        if( deleteOK == false )
                            return false;
                    }
                }
            }
            catch (IOException e)
            {
                return false;
            }
        }

        return true;
    }

}
