/*
 * Builds chart windows over a few hand-made channels and checks the controls the Channels and
 * Cursors tab panes lay out, and how ticking their boxes changes which channels are enabled. Both
 * tests do all their work inside Fx.run on the JavaFX thread, including the call to the shared
 * chartWindow helper, after the toolkit is started once for the class.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import application.ChartWindowController;

import color.ColorManager;
import color.MutableColorPropertyProvider;

import dataSource.DeviceChannels;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/**
 * The Channels and Cursors tabs of a chart window.
 */
class DeviceTabsTest {

    @BeforeAll
    static void startToolkit() {
        // Starts the JavaFX toolkit once for all tests here, since every test builds controls.
        Fx.start();
    }

    /** A chart window with the fallback colours and the given channels. */
    private static ChartWindowController chartWindow(ChannelInfoRecord... channels) {
        MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();
        // The anonymous subclass replaces only the colour provider, so the tabs read the fallback
        // colours instead of whatever the plain controller would supply.
        ChartWindowController chartWindowController = new ChartWindowController() {
            @Override
            public MutableColorPropertyProvider getColorPropertyProvider() {
                return colors;
            }
        };
        DeviceChannels deviceChannels = new DeviceChannels();
        for (ChannelInfoRecord channel : channels)
            deviceChannels.add(channel);
        // The tab panes take their channels from the window's channel manager, so the channels
        // must be set here before any tab is built.
        chartWindowController.getChannelManager().setDeviceChannels(deviceChannels);
        return chartWindowController;
    }

    @Test
    void channelsTabHidesAndShowsChannelsAndWholeGroups() throws Exception {
        Fx.run(() -> {
            // The fifth argument is the text the group's check box shows, so these two channels
            // land in two groups, "Current" and "Voltage".
            ChannelInfoRecord current = new ChannelInfoRecord("12V", "12V", "A", "A", "Current", true, ChannelSourceType.MAINSTREAM, true, -1);
            ChannelInfoRecord voltage = new ChannelInfoRecord("12V", "12V", "V", "V", "Voltage", true, ChannelSourceType.MAINSTREAM, true, -1);

            ChannelsTabPane channels = new ChannelsTabPane(chartWindow(current, voltage));
            List<CheckBox> boxes = Fx.find(channels.getContentNode(), CheckBox.class);
            // Per group: the group's own box, then one per channel.
            assertEquals(4, boxes.size());
            CheckBox currentGroup = boxes.stream().filter(box -> "Current".equals(box.getText())).findFirst().orElseThrow();
            // The channel's box directly follows its group's box, so index + 1 is the 12V box of
            // the Current group.
            CheckBox current12V = boxes.get(boxes.indexOf(currentGroup) + 1);
            current12V.setSelected(false);
            // Unticking one channel's box disables only that channel; the other group's channel
            // stays enabled.
            assertFalse(current.isEnabled());
            assertTrue(voltage.isEnabled());

            currentGroup.setSelected(true);
            // CheckBox.fire flips the selection and fires an action, so the two fires go true →
            // false → true and the group's handler last runs with the box ticked, which re-enables
            // its channel.
            currentGroup.fire();
            currentGroup.fire();
            assertTrue(current.isEnabled());
        });
    }

    @Test
    void cursorsTabHasAGridPerGroupAndOneForTheValueCursors() throws Exception {
        Fx.run(() -> {
            CursorsTabPane cursors = new CursorsTabPane(chartWindow(
                    new ChannelInfoRecord("12V", "12V", "A", "A", "Current", true, ChannelSourceType.MAINSTREAM, true, -1),
                    new ChannelInfoRecord("5V", "5V", "A", "A", "Current", true, ChannelSourceType.MAINSTREAM, true, -1)));
            // Both channels share the "Current" group, so there is a single group grid, followed
            // by the grid for the value cursors.
            List<String> titles = Fx.find(cursors.getContentNode(), TitledPane.class).stream().map(TitledPane::getText).toList();
            assertEquals(List.of("Current", "Value Cursors"), titles);
            List<String> labels = Fx.find(cursors.getContentNode(), javafx.scene.control.Label.class).stream()
                    .map(javafx.scene.control.Label::getText).toList();
            // The labels hold the cursor names A and B from the group grid, C and D from the
            // value-cursor grid, and one label per channel name; the list is printed if the check
            // fails.
            assertTrue(labels.containsAll(List.of("A", "B", "12V", "5V", "C", "D")), labels.toString());
        });
    }
}
