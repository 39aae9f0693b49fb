package color;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

/**
 * Finds the trace colours of a device (DeviceConfig/colors/&lt;device&gt;.properties) or of a
 * recording (its trace-colors.properties, else its device's colours).
 */
public class ColorManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ColorManager.class);
    private static final ColorManager INSTANCE = new ColorManager();

    public static ColorManager getInstance() {
        return INSTANCE;
    }

    /**
     * Colours of a recording: those of its device, overridden by the recording's own colour file
     * (which a recording may hold empty). They are committed to the recording's file.
     */
    public MutableColorPropertyProvider getMutableColorsForArchiveDevice(File colorFile, String deviceName) {
        Properties properties = load(deviceColorFile(deviceName));
        properties.putAll(load(colorFile));
        return new MutableColorPropertyProvider(colorFile, properties);
    }

    public MutableColorPropertyProvider getMutableColorsForDevice(String deviceName) {
        File file = deviceColorFile(deviceName);
        return new MutableColorPropertyProvider(file, load(file));
    }

    /** Default colours that are never saved. */
    public MutableColorPropertyProvider getMutableFallbackColors() {
        return new MutableColorPropertyProvider(null, new Properties());
    }

    private static File deviceColorFile(String deviceName) {
        String name = deviceName.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(CommonFiles.getApplicationDefaultColorDirectoryPath(), name + ".properties");
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.error("Failed to read colours from {}", file, e);
            }
        }
        return properties;
    }
}
