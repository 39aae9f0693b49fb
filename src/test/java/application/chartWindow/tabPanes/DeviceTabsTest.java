package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.PowerControl;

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
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The Output tab, the toolbar power switch and the Channels tab, on a device that answers as the
 * instrument server would.
 */
class DeviceTabsTest {

    private static final String PPM = "<Device><Identity><Class>PPM</Class></Identity><Supports><Feature name=\"PowerControl\"/></Supports>"
            + "<Triggering><Feature name=\"TriggerLevel\"><ParamList name=\"Range\"><Value>0</Value><Value>5</Value></ParamList></Feature>"
            + "</Triggering></Device>";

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
    @SuppressWarnings("unchecked")
    void outputTabReadsAndSetsTheOutputAndTheTriggeringTableFollows() throws Exception {
        FakeDevice device = new FakeDevice(PPM).reply("conf:out:mode?", "3v3");
        onFx(() -> {
            TabManager tabManager = new TabManager(new HBox(), new TabPane(), new Pane(), new VBox(), new Pane(), new TabPane());
            ChartWindowController chartWindowController = new ChartWindowController() {
                @Override
                public VirtualDevice getVirtualDevice() {
                    return device;
                }

                @Override
                public TabManager getTabManager() {
                    return tabManager;
                }
            };
            Globals.streamingInterfaceClass = chartWindowController;
            TriggeringTabPane triggering = new TriggeringTabPane(chartWindowController, device);
            tabManager.createTab(TabManager.TabLocation.LEFT, triggering);
            OutputTabPane output = new OutputTabPane(chartWindowController, device);
            output.onSetToDefaultState();
            assertEquals("3v3", output.getOutputMode());

            ChoiceBox<String> mode = (ChoiceBox<String>) find(output.getContentNode(), ChoiceBox.class, new java.util.ArrayList<>()).getFirst();
            mode.setValue("5v");
            assertTrue(device.commands.contains("conf:out:mode 5v"));
            assertEquals("5v", output.getOutputMode());
            assertTrue(triggering.getTriggeringTable().getTableViewControl().getTableView().isVisible());
            assertTrue(triggering.getTriggeringTable().command("Voltage", "LEVel").contains(":5V:"));
        });
    }

    @Test
    void powerSwitchShowsTheDevicePowerAndSwitchesIt() throws Exception {
        FakeDevice device = new FakeDevice(PPM).reply("run:power?", "ON");
        onFx(() -> {
            assertTrue(device.getCommonController().isPowerControlRequired());
            PowerControl powerControl = new PowerControl(device.getCommonController(), () -> List.of("12V"));
            ToggleButton button = (ToggleButton) powerControl.getNode();
            assertTrue(button.isSelected());
            assertEquals("Power On", button.getText());

            device.reply("run:power?", "OFF");
            button.fire();
            assertEquals(List.of("run:power down"), device.commandsStartingWith("run:power d"));
            assertFalse(button.isSelected());
            assertEquals("Power Off", button.getText());
        });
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
