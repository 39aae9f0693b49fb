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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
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
        Fx.start();
    }

    private static void onFx(ThrowingRunnable runnable) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static <T extends Node> List<T> find(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node))
            found.add(type.cast(node));
        if (node instanceof TitledPane titledPane && titledPane.getGraphic() != null)
            find(titledPane.getGraphic(), type, found);
        if (node instanceof TitledPane titledPane && titledPane.getContent() != null)
            find(titledPane.getContent(), type, found);
        else if (node instanceof Parent parent)
            parent.getChildrenUnmodifiable().forEach(child -> find(child, type, found));
        return found;
    }

    @Test
    void channelsTabHidesAndShowsChannelsAndWholeGroups() throws Exception {
        onFx(() -> {
            MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();
            ChartWindowController chartWindowController = new ChartWindowController() {
                @Override
                public MutableColorPropertyProvider getColorPropertyProvider() {
                    return colors;
                }
            };
            DeviceChannels deviceChannels = new DeviceChannels();
            ChannelInfoRecord current = new ChannelInfoRecord("12V", "12V", "A", "A", "Current", true, ChannelSourceType.MAINSTREAM, true, -1);
            ChannelInfoRecord voltage = new ChannelInfoRecord("12V", "12V", "V", "V", "Voltage", true, ChannelSourceType.MAINSTREAM, true, -1);
            deviceChannels.add(current);
            deviceChannels.add(voltage);
            chartWindowController.getChannelManager().setDeviceChannels(deviceChannels);

            ChannelsTabPane channels = new ChannelsTabPane(chartWindowController);
            List<CheckBox> boxes = find(channels.getContentNode(), CheckBox.class, new java.util.ArrayList<>());
            // Per group: the group's own box, then one per channel.
            assertEquals(4, boxes.size());
            CheckBox currentGroup = boxes.stream().filter(box -> "Current".equals(box.getText())).findFirst().orElseThrow();
            CheckBox current12V = boxes.get(boxes.indexOf(currentGroup) + 1);
            current12V.setSelected(false);
            assertFalse(current.isEnabled());
            assertTrue(voltage.isEnabled());

            currentGroup.setSelected(true);
            currentGroup.fire();
            currentGroup.fire();
            assertTrue(current.isEnabled());
        });
    }

    @Test
    void cursorsTabHasAGridPerGroupAndOneForTheValueCursors() throws Exception {
        onFx(() -> {
            MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();
            ChartWindowController chartWindowController = new ChartWindowController() {
                @Override
                public MutableColorPropertyProvider getColorPropertyProvider() {
                    return colors;
                }
            };
            DeviceChannels deviceChannels = new DeviceChannels();
            deviceChannels.add(new ChannelInfoRecord("12V", "12V", "A", "A", "Current", true, ChannelSourceType.MAINSTREAM, true, -1));
            deviceChannels.add(new ChannelInfoRecord("5V", "5V", "A", "A", "Current", true, ChannelSourceType.MAINSTREAM, true, -1));
            chartWindowController.getChannelManager().setDeviceChannels(deviceChannels);

            CursorsTabPane cursors = new CursorsTabPane(chartWindowController);
            List<String> titles = find(cursors.getContentNode(), TitledPane.class, new java.util.ArrayList<>()).stream().map(TitledPane::getText).toList();
            assertEquals(List.of("Current", "Value Cursors"), titles);
            List<String> labels = find(cursors.getContentNode(), javafx.scene.control.Label.class, new java.util.ArrayList<>()).stream()
                    .map(javafx.scene.control.Label::getText).toList();
            assertTrue(labels.containsAll(List.of("A", "B", "12V", "5V", "C", "D")), labels.toString());
        });
    }
}
