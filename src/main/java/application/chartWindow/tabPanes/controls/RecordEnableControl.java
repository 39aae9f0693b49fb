package application.chartWindow.tabPanes.controls;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import com.quarch.jfxutils.JavaFXUtilities;

import devices.PowerRecordChannelOptions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import device.virtualDevice.VirtualDevice;

/**
 * One check box per device channel choosing whether the next recording records it. Choices are
 * kept by "group:channel" across channel changes; new channels start enabled.
 */
public class RecordEnableControl {

    private final ChartWindowController chartWindowController;
    private final boolean isLive;
    private final VBox container = new VBox(3);
    private final Map<String, Boolean> recordEnabled = new LinkedHashMap<>();
    // Choices outlive a rebuild with no channels, as when a stream header replaces the channels.
    private final Map<String, Boolean> previous = new HashMap<>();

    public RecordEnableControl(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
        this.chartWindowController = chartWindowController;
        this.isLive = virtualDevice != null && virtualDevice.isLiveConnection();
        linkDeviceChannels();
    }

    public Node getNode() {
        return container;
    }

    /**
     * Rebuilds the check boxes from the chart window's current channels.
     */
    public void linkDeviceChannels() {
        Map<String, List<ChannelInfoRecord>> groupChannels = chartWindowController.getChannelManager().getOrderedGroupChannelMap();
        previous.putAll(recordEnabled);
        recordEnabled.clear();
        if (groupChannels != null) {
            groupChannels.forEach((group, channels) -> channels.forEach(cir -> {
                String key = key(cir);
                recordEnabled.put(key, previous.getOrDefault(key, true));
            }));
        }
        JavaFXUtilities.runOnFxThread(this::buildCheckBoxes);
    }

    public PowerRecordChannelOptions getPowerRecordChannelOptions() {
        return new PowerRecordChannelOptions(new LinkedHashMap<>(recordEnabled));
    }

    private void buildCheckBoxes() {
        container.getChildren().clear();
        if (recordEnabled.isEmpty()) {
            Label none = new Label("No channels");
            none.getStyleClass().add("tab-text");
            container.getChildren().add(none);
            return;
        }
        new LinkedHashMap<>(recordEnabled).forEach((key, enabled) -> {
            CheckBox checkBox = new CheckBox(key.replace(":", " "));
            checkBox.getStyleClass().add("tab-text");
            checkBox.setSelected(enabled);
            // An archive is never recorded again, so its choices only show what exists.
            checkBox.setDisable(!isLive);
            checkBox.selectedProperty().addListener((observable, oldValue, selected) -> recordEnabled.put(key, selected));
            container.getChildren().add(checkBox);
        });
    }

    private static String key(ChannelInfoRecord cir) {
        return cir.getGroup() + ":" + cir.getName();
    }
}
