/*
 * Builds a SummaryTabPane for a chart window that reports a fake device and a running stream,
 * pushes a new value into its only channel, and after waiting for a refresh checks the label shown
 * beside the channel's name. The controller subclass supplies the device, the streaming state and
 * the colours the tab reads.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import application.ChartWindowController;

import color.ColorManager;
import color.MutableColorPropertyProvider;

import dataSource.DeviceChannels;

import java.util.List;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

import device.virtualDevice.VirtualDevice;

class SummaryTabPaneTest {

    @Test
    void showsTheNewestValueOfEachChannelWhileStreaming() throws Exception {
        FakeDevice device = new FakeDevice("<Device><Identity><Class>PAM</Class></Identity></Device>");
        ChannelInfoRecord current = new ChannelInfoRecord("12V", "12V", "mA", "mA", "Current", true, ChannelSourceType.MAINSTREAM, true, -1);
        SummaryTabPane tab = Fx.call(() -> {
            MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();
            ChartWindowController chartWindowController = new ChartWindowController() {
                @Override
                public VirtualDevice getVirtualDevice() {
                    return device;
                }

                @Override
                public ReadOnlyBooleanProperty getIsStreamRunningProperty() {
                    // A new property on each call, always true, so the tab always sees a running
                    // stream.
                    return new SimpleBooleanProperty(true);
                }

                @Override
                public MutableColorPropertyProvider getColorPropertyProvider() {
                    return colors;
                }
            };
            DeviceChannels deviceChannels = new DeviceChannels();
            deviceChannels.add(current);
            chartWindowController.getChannelManager().setDeviceChannels(deviceChannels);
            return new SummaryTabPane(chartWindowController);
        });
        // The value is first set as the newest and then made current; the tab reads the channel
        // record itself, so no other wiring is needed.
        current.setMostRecentNewValue(2500);
        current.updateMostRecentValue();
        // 1.5 s covers several 0.5 s refreshes, so the new value has been shown by the time the
        // labels are read.
        Thread.sleep(1500);
        List<String> shown = Fx.call(() -> Fx.find(tab.getContentNode(), Label.class).stream().map(Label::getText).toList());
        // The display refreshes every 0.5 s: 2500 mA shows scaled to its unit.
        assertEquals(List.of("12V", "2.50A"), shown.subList(shown.indexOf("12V"), shown.indexOf("12V") + 2));
    }
}
