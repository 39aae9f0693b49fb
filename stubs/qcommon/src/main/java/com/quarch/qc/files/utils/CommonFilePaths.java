// Stand-in for the maker's in-house library qcommon (class CommonFilePaths), written from its callers.
package com.quarch.qc.files.utils;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Well-known folders of the user.
 */
public class CommonFilePaths
{
    /** The user's Documents folder, or the home folder when there is none. */
    public static Path getUserDocumentsPath()
    {
        Path home = Path.of(System.getProperty("user.home"));
        Path documents = home.resolve("Documents");
        return Files.isDirectory(documents) ? documents : home;
    }
}
