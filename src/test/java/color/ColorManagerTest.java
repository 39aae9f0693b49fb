/*
 * Checks that trace colours edited through a MutableColorPropertyProvider stay as uncommitted
 * changes until commit, are written to a properties file that a fresh provider reads back, and
 * that a commit with a target file writes a separate copy. Later commits to the provider's own
 * file do not reach that copy. Each provider comes from the ColorManager singleton for an archive
 * device whose name matches nothing, and colours never set come back as their defaults.
 */
package color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColorManagerTest {
    @TempDir
    File dir;

    @Test
    void changedTraceColoursAreSavedWithTheRecordingAndRestoredFromIt() {
        File colorFile = new File(dir, "trace-colors.properties");
        // The file does not exist yet, and a provider over it starts with no uncommitted changes.
        MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableColorsForArchiveDevice(colorFile, "no such device");
        Color defaultVoltage = colors.getChannelColorAsProperty("voltage", "12V").get();
        assertFalse(colors.hasUncommittedChanges());

        colors.getChannelColorAsProperty("current", "12V").set(Color.web("#123456"));
        colors.getElementColorAsProperty(ColoredElement.CURSOR_A).set(Color.web("#abcdef"));
        assertTrue(colors.hasUncommittedChanges());
        colors.commit();
        assertFalse(colors.hasUncommittedChanges());

        MutableColorPropertyProvider reopened = ColorManager.getInstance().getMutableColorsForArchiveDevice(colorFile, "no such device");
        // The colour was set as "current" but is looked up as "Current", so the channel lookup
        // ignores case.
        assertEquals(Color.web("#123456"), reopened.getChannelColorAsProperty("Current", "12V").get());
        assertEquals(Color.web("#abcdef"), reopened.getElementColorAsProperty(ColoredElement.CURSOR_A).get());
        assertEquals(defaultVoltage, reopened.getChannelColorAsProperty("voltage", "12V").get());

        // a recording gets a copy; the device's own file keeps later changes
        File copy = new File(dir, "rec/trace-colors.properties");
        // The test never creates the rec folder, so this commit has to make it before writing the
        // copy.
        reopened.commit(copy, true);
        reopened.getElementColorAsProperty(ColoredElement.AXIS).set(Color.RED);
        reopened.commit();
        reopened.commit(copy, false);
        MutableColorPropertyProvider fromCopy = ColorManager.getInstance().getMutableColorsForArchiveDevice(copy, "no such device");
        assertEquals(Color.web("#123456"), fromCopy.getChannelColorAsProperty("current", "12V").get());
        // The red axis went only to the device's own file, so the copy still reads the default
        // axis colour.
        assertEquals(ColoredElement.AXIS.getDefaultColor(), fromCopy.getElementColorAsProperty(ColoredElement.AXIS).get());
        assertEquals(Color.RED, ColorManager.getInstance().getMutableColorsForArchiveDevice(colorFile, "no such device")
                .getElementColorAsProperty(ColoredElement.AXIS).get());
    }
}
