/*
 * Resolves the application's file locations from the place its own classes were loaded from. The
 * code-source path is decoded into the jar file. The jar's parent folder becomes the application
 * directory; when that folder's name contains "target", the folder above it is used instead. The
 * resources, profiles and DeviceConfig paths are all built from that directory. Each getter
 * recomputes its path from scratch, so no state is shared and calls may come in any order. The log
 * folders are built from the user home and the OS check, and the recording folder is built under
 * the user documents path.
 */
package utils;

import com.quarch.qc.files.utils.CommonFilePaths;
import com.quarch.qc.utils.OS;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class CommonFiles {
    private CommonFiles() {
    }

    public static String getApplicationJarFilePath() {
        String path = CommonFiles.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // URLDecoder turns "+" into a space, so literal plus signs are escaped to %2B first. A
        // folder named "a+b" therefore keeps its plus, while "%20" still decodes to a space.
        return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static File getApplicationJarFile() {
        return new File(getApplicationJarFilePath());
    }

    public static String getApplicationDirectoryPath() {
        File applicationJarFile = getApplicationJarFile();

        File parentFile = applicationJarFile.getParentFile();

        // The test uses contains, so any name holding "target" steps up one level. For example, a
        // code source of /proj/target/classes has the parent /proj/target, which gives /proj.
        if (parentFile.getName().contains("target")) {
            parentFile = parentFile.getParentFile();
        }

        return parentFile.getAbsolutePath();
    }

    public static File getApplicationDirectoryFile() {
        return new File(getApplicationDirectoryPath());
    }

    public static String getResourcesDirectory() {
        String appDir = getApplicationDirectoryPath();
        return appDir + File.separator + "resources";
    }

    public static String getDeviceConfigDirectory() {
        String resourcesDir = getResourcesDirectory();
        // The last folder name is replaced to give the sibling folder, e.g. /app/resources becomes
        // /app/DeviceConfig (the same word elsewhere in the path is left alone).
        return resourcesDir.substring(0, resourcesDir.length() - "resources".length()) + "DeviceConfig";
    }

    public static String getProfilesDirectory() {
        return getResourcesDirectory() + File.separator + "profiles";
    }

    public static String getApplicationDeviceConfigPath() {
        // The trailing separator lets callers append a file name directly.
        return getDeviceConfigDirectory() + File.separator;
    }

    public static String getApplicationBreakerConfigPath() {
        return getDeviceConfigDirectory() + File.separator + "breaker";
    }

    public static String getApplicationDefaultColorDirectoryPath() {
        return getDeviceConfigDirectory() + File.separator + "colors";
    }

    public static File getLoggingDirectory() {
        if (OS.isWindows()) {
            // File(parent, child) resolves the child against user.home, so the leading slash does
            // not make it an absolute path.
            return new File(System.getProperty("user.home"), "/AppData/Local/Quarch/QPS/Logs");
        } else {
            return new File(System.getProperty("user.home"), "/.quarch/QPS/Logs");
        }
    }

    public static File getQISLoggingDirectory() {
        if (OS.isWindows()) {
            return new File(System.getProperty("user.home"), "/AppData/Local/Quarch/QIS/Logs");
        } else {
            return new File(System.getProperty("user.home"), "/.quarch/QIS/Logs");
        }
    }

    public static Path getDefaultRecordingPath() {
        Path defaultDocs = CommonFilePaths.getUserDocumentsPath();

        return Path.of(defaultDocs.toString(), "Quarch", "QPS", "Recordings");
    }
}
