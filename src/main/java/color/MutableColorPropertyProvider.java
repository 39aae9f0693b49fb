/*
 * Creates one colour property per key on first request, seeded from the stored text or a fallback,
 * and caches it so every caller of that key shares it. A listener on each property writes the new
 * colour back into the stored properties as hex and marks the provider dirty. commit() saves them
 * to the file given at construction; commit(File, boolean) copies them elsewhere and leaves the
 * flag as it is.
 */
package color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Colours read from a properties file (keys "element.NAME" and "channel.group.channel", values
 * web colours). Changes to any colour property are uncommitted until commit() writes them back.
 */
public class MutableColorPropertyProvider implements ColorPropertyProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(MutableColorPropertyProvider.class);
    /**
     * Fallback colours for channels with no stored colour; each channel picks one by the hash of
     * its key.
     */
    private static final Color[] CHANNEL_PALETTE = {
            Color.web("#ffcc00"), Color.web("#33ccff"), Color.web("#ff6666"), Color.web("#66ff66"),
            Color.web("#cc99ff"), Color.web("#ff9933"), Color.web("#00cccc"), Color.web("#ff66cc"),
            Color.web("#99cc33"), Color.web("#6699ff"), Color.web("#cccccc"), Color.web("#ffff99")};

    private final File file;
    /**
     * Holds every loaded key plus each changed colour, including keys never read as properties;
     * this is what both commits write.
     */
    private final Properties stored = new Properties();
    /**
     * computeIfAbsent makes two requests for one key return the same property.
     */
    private final Map<String, ObjectProperty<Color>> colors = new ConcurrentHashMap<>();
    private volatile boolean uncommittedChanges = false;

    MutableColorPropertyProvider(File file, Properties initial) {
        this.file = file;
        stored.putAll(initial);
    }

    @Override
    public ObjectProperty<Color> getElementColorAsProperty(ColoredElement element) {
        return colorProperty("element." + element.name(), element.getDefaultColor());
    }

    @Override
    public ObjectProperty<Color> getChannelColorAsProperty(String group, String channel) {
        // The key is lower-cased, so channels that differ only in case share a colour. floorMod
        // keeps the index in 0..11 even for a negative hash; for example, a hash of -5 gives 7.
        String key = ("channel." + group + "." + channel).toLowerCase();
        Color fallback = CHANNEL_PALETTE[Math.floorMod(key.hashCode(), CHANNEL_PALETTE.length)];
        return colorProperty(key, fallback);
    }

    private ObjectProperty<Color> colorProperty(String key, Color fallback) {
        return colors.computeIfAbsent(key, k -> {
            Color color = fallback;
            String text = stored.getProperty(k);
            if (text != null) {
                // An unparsable stored value is logged and the fallback is used; the stored text
                // stays until the property changes.
                try {
                    color = Color.web(text);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Bad colour {} for {}", text, k);
                }
            }
            ObjectProperty<Color> property = new SimpleObjectProperty<>(color);
            // Only later changes fire this listener, so reading a colour never marks the provider
            // dirty.
            property.addListener((observable, oldColor, newColor) -> {
                stored.setProperty(k, toWeb(newColor));
                uncommittedChanges = true;
            });
            return property;
        });
    }

    public boolean hasUncommittedChanges() {
        return uncommittedChanges;
    }

    /** Writes the colours to this provider's file. */
    public void commit() {
        // A fallback provider has no file, so its changes stay uncommitted; a failed write also
        // leaves the flag set.
        if (file != null && write(file)) {
            uncommittedChanges = false;
        }
    }

    /**
     * Writes a copy of the colours to another file (a recording's trace-colors.properties); an
     * existing file is only replaced when replaceExisting is set.
     */
    public void commit(File target, boolean replaceExisting) {
        if (replaceExisting || !target.exists()) {
            write(target);
        }
    }

    private boolean write(File target) {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target)) {
            stored.store(out, "Trace colours");
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save colours to {}", target, e);
            return false;
        }
    }

    /**
     * Alpha is dropped. Each channel is scaled to 0..255 and rounded, so a red of 0.5 becomes 128,
     * written "80".
     */
    private static String toWeb(Color color) {
        return String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }
}
