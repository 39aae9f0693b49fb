/*
 * Builds a RecordEnableControl over two channels of one group and checks that the per-channel
 * record choices, keyed "group:name", keep a user's change when channels are added and when the
 * channel list is cleared and set again. Each change to the channels is followed by a call to
 * linkDeviceChannels, which the control needs to pick up the new list. Everything runs on the
 * JavaFX thread, with failures passed back through a future.
 */
package application.chartWindow.tabPanes.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Channels.ChannelSourceType;
import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import dataSource.DeviceChannels;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordEnableControlTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException if the toolkit already runs, so that case
        // is ignored.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Name and group are the only differences between the test channels; the key of a choice is
     * built as group:name, e.g. "current:12V".
     */
    private static ChannelInfoRecord channel(String group, String name) {
        return new ChannelInfoRecord(name, name, "A", "A", group, true, ChannelSourceType.MAINSTREAM, true, -1);
    }

    @Test
    void recordChoicePerChannelSurvivesChannelChanges() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                ChartWindowController chartWindowController = new ChartWindowController();
                DeviceChannels deviceChannels = new DeviceChannels();
                deviceChannels.add(channel("current", "12V"));
                deviceChannels.add(channel("current", "5V"));
                chartWindowController.getChannelManager().setDeviceChannels(deviceChannels);

                RecordEnableControl control = new RecordEnableControl(chartWindowController, null);
                // Every channel starts set to record.
                assertEquals(Map.of("current:12V", true, "current:5V", true), control.getPowerRecordChannelOptions().getRecordEnabled());

                // The boxes follow the order the channels were added, so child 1 is 5V.
                CheckBox fiveVolt = (CheckBox) ((VBox) control.getNode()).getChildren().get(1);
                fiveVolt.setSelected(false);
                assertEquals(false, control.getPowerRecordChannelOptions().getRecordEnabled().get("current:5V"));

                // The new channel is only seen after linkDeviceChannels.
                deviceChannels.add(channel("voltage", "12V"));
                control.linkDeviceChannels();
                // The 5V choice keeps false, and the new channel starts at true.
                assertEquals(Map.of("current:12V", true, "current:5V", false, "voltage:12V", true),
                        control.getPowerRecordChannelOptions().getRecordEnabled());
                // One box per channel: three after the addition.
                assertEquals(3, ((VBox) control.getNode()).getChildren().size());

                // A stream header clears the channels before setting them again.
                chartWindowController.getChannelManager().setDeviceChannels(null);
                control.linkDeviceChannels();
                chartWindowController.getChannelManager().setDeviceChannels(deviceChannels);
                control.linkDeviceChannels();
                // The choice made before the channels were cleared is still there.
                assertEquals(false, control.getPowerRecordChannelOptions().getRecordEnabled().get("current:5V"));
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }
}
