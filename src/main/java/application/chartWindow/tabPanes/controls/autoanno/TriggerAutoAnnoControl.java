/*
 * Builds and drives the auto-annotation section of a triggering tab. It has two parts:
 * channel-value controls (group and channel choice boxes, Add/Edit/Delete/Clear buttons and a
 * table) and, on breaker-capable devices, a checkbox and edit button per breaker event that enable
 * or disable that event in the breaker controller. Channel-value annotations live in a map keyed
 * "group:channel", filled through addGroupChannelAnnotations and read by
 * TriggerAutoAnnoControlHandler when stream data arrives. The streamRunning property locks or
 * unlocks the pane, tracks isStreaming and resets the handler's cached Annotations; when streaming
 * stops it also resets each annotation's completion state.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import Channels.ChannelInfoRecord;

import annotations.AnnotationTypes;

import application.Globals;
import application.chartWindow.tabPanes.TriggeringTabPane;
import application.chartWindow.tabPanes.TriggeringTabPaneUI;

import breaker.controller.BreakerController;
import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;

import com.quarch.channels.ChannelManager;
import com.quarch.jfxutils.JavaFXUtilities;

import dataSource.DeviceChannels;

import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import device.virtualDevice.VirtualDevice;

import utils.pairs.StringPair;

public class TriggerAutoAnnoControl {

    protected TriggeringTabPane triggeringTabPane = null;

    /**
     * Supplies channel names per group, device channel records and the known-channel change
     * notifications that refresh the choice boxes.
     */
    private final ChannelManager channelManager;


    protected TitledPane titledPane = null;
    protected AnchorPane anchorPane = null;
    protected VBox anchorPaneVBox = null;


    protected HBox groupChannelHBox = null;

    /**
     * Stays null unless the constructor got allowChannelValueControls true; the same holds for the
     * button row, the four buttons and the table.
     */
    protected ChoiceBox<String> groupChoiceBox = null;
    protected ChoiceBox<String> channelChoiceBox = null;

    protected HBox buttonHBox = null;
    protected Button addButton = null;
    protected Button editButton = null;
    protected Button deleteButton = null;
    protected Button clearButton = null;

    // Key is "Group:Channel"
    protected Map<String, GroupChannelAnnotations> groupChannelAnnotations = new HashMap<>();

    /**
     * Must exist before createChannelValueAnnotationControls runs, because that method places
     * groupChannelTable.table in the layout.
     */
    protected TriggerAutoAnnoTable groupChannelTable = null;

    /**
     * Processes incoming stream data against the entries in groupChannelAnnotations.
     */
    protected TriggerAutoAnnoControlHandler handler = null;

    /**
     * Mirrors streamRunning through onStreamRunningChange, but the constructor sets it false
     * whatever the property's value is at that time.
     */
    private boolean isStreaming;


    /**
     * Takes its panes from the tab's UI object, builds only the requested sections and listens to
     * streamRunning. The filter-selection listeners are added only for a live connection, so in
     * other modes changing the choice boxes does not update the table.
     */
    public TriggerAutoAnnoControl(TriggeringTabPane triggeringTabPane,
                                  boolean initiallyExpanded,
                                  boolean allowChannelValueControls,
                                  boolean allowEventControls,
                                  ChannelManager channelManager,
                                  ReadOnlyBooleanProperty streamRunning) {
        this.triggeringTabPane = triggeringTabPane;
        this.channelManager = channelManager;

        TriggeringTabPaneUI triggeringTabPaneUI = triggeringTabPane.getTriggeringTabPaneUI();
        this.titledPane = triggeringTabPaneUI.getAutoAnnoTitledPane();
        this.anchorPane = triggeringTabPaneUI.getAutoAnnoAnchorPane();
        this.anchorPaneVBox = triggeringTabPaneUI.getAutoAnnoVBox();

        // buildUI must run before addListeners, because the choice boxes only exist once buildUI
        // has run. They are only built when allowChannelValueControls is true.
        buildUI(initiallyExpanded, allowChannelValueControls, allowEventControls);
        if (allowChannelValueControls && Globals.streamingInterfaceClass.isLiveConnection().get()) { // live mode
            // For live only
            addListeners();

        }

        // The listener fires only on later changes, so a stream that is already running when this
        // object is built is not reflected until the property next changes.
        streamRunning.addListener((observable, oldValue, newValue) -> onStreamRunningChange(newValue));

        handler = new TriggerAutoAnnoControlHandler(this);

        isStreaming = false;
    }

    /**
     * Both optional sections append to anchorPaneVBox, so the channel-value section always sits
     * above the event section.
     */
    private void buildUI(boolean initiallyExpanded,
                         boolean allowChannelValueControls,
                         boolean allowEventControls) {

        titledPane.setAnimated(false);

        anchorPaneVBox.setSpacing(5.0f);

        if (allowChannelValueControls) {
            // createButtonHandlers is called only after createChannelValueAnnotationControls has
            // created the buttons it works with.
            groupChannelTable = new TriggerAutoAnnoTable(this, channelManager);

            createChannelValueAnnotationControls();

            groupChannelTable.createButtonHandlers();
            // Fills the choice boxes once now; the listener below repeats this on the FX thread
            // whenever the known channels change.
            updateGroupChannelChoiceBoxes();
            // Enables all four buttons.
            buttonsSetDisable();
            // Refresh the choice boxes on the FX thread whenever the known channels change
            channelManager.addKnownChannelChangeListener(knownChannels ->
                    JavaFXUtilities.runOnFxThread(this::updateGroupChannelChoiceBoxes)
            );
        }
        if (allowEventControls) {
            createEventAnnotationControls();
        }
        // Pins the content VBox 1 pixel from the top and left of the anchor pane.
        AnchorPane.setTopAnchor(anchorPaneVBox, 1.0);
        AnchorPane.setLeftAnchor(anchorPaneVBox, 1.0);
        titledPane.setExpanded(initiallyExpanded);
    }

    /**
     * Lays out, from top to bottom, a bold heading, a "Filter By" caption, the Group and Channel
     * captions, the two choice boxes, the button row and the table. Captions and choice boxes
     * share the 107.5 width, so each caption lines up over its box.
     */
    private void createChannelValueAnnotationControls() {
        int tableWidth = 220;
        double choiceBoxW = 107.5;
        Label channelAnnotationLabel = new Label("By Channel Value");
        channelAnnotationLabel.setStyle("-fx-font-weight : bold;");
        channelAnnotationLabel.getStyleClass().add("tab-text");
        HBox filterLabelHBox = new HBox();
        filterLabelHBox.setAlignment(Pos.CENTER_LEFT);
        filterLabelHBox.setMinWidth(tableWidth);
        filterLabelHBox.setPrefWidth(tableWidth);
        filterLabelHBox.setSpacing(5.0);
        Label filterLabel = new Label("Filter By");
        filterLabel.getStyleClass().add("tab-text");
        filterLabel.setPrefWidth(choiceBoxW);
        filterLabel.setMinWidth(choiceBoxW);
        filterLabel.setPrefWidth(choiceBoxW);
        filterLabel.setMinWidth(choiceBoxW);
        filterLabelHBox.getChildren().add(filterLabel);
        HBox groupChannelLabelsHBox = new HBox();
        groupChannelLabelsHBox.setAlignment(Pos.CENTER_LEFT);
        groupChannelLabelsHBox.setMinWidth(tableWidth);
        groupChannelLabelsHBox.setPrefWidth(tableWidth);
        groupChannelLabelsHBox.setSpacing(5.0);
        Label groupLabel = new Label("Group");
        Label channelLabel = new Label("Channel");
        groupLabel.getStyleClass().add("tab-text");
        channelLabel.getStyleClass().add("tab-text");
        groupLabel.setPrefWidth(choiceBoxW);
        groupLabel.setMinWidth(choiceBoxW);
        channelLabel.setPrefWidth(choiceBoxW);
        channelLabel.setMinWidth(choiceBoxW);
        groupChannelLabelsHBox.getChildren().addAll(groupLabel, channelLabel);
        groupChannelHBox = new HBox();
        groupChannelHBox.setAlignment(Pos.CENTER_LEFT);
        groupChannelHBox.setMinWidth(tableWidth);
        groupChannelHBox.setPrefWidth(tableWidth);
        groupChannelHBox.setSpacing(5.0);
        // The 10-pixel bottom padding separates the choice boxes from the button row.
        groupChannelHBox.setPadding(new Insets(0, 0, 10, 0));
        groupChoiceBox = new ChoiceBox<>();
        channelChoiceBox = new ChoiceBox<>();
        groupChoiceBox.setPrefWidth(choiceBoxW);
        groupChoiceBox.setMinWidth(choiceBoxW);
        channelChoiceBox.setPrefWidth(choiceBoxW);
        channelChoiceBox.setMinWidth(choiceBoxW);
        groupChannelHBox.getChildren().addAll(groupChoiceBox, channelChoiceBox);
        buttonHBox = new HBox();
        buttonHBox.setSpacing(5.0);
        addButton = new Button("Add");
        editButton = new Button("Edit");
        deleteButton = new Button("Delete");
        clearButton = new Button("Clear");
        // Four 52-wide buttons with 5 spacing take 4*52 + 3*5 = 223, just over the 220 table
        // width.
        int buttonWidth = 52;
        addButton.setMinWidth(buttonWidth);
        addButton.setPrefWidth(buttonWidth);
        editButton.setMinWidth(buttonWidth);
        editButton.setPrefWidth(buttonWidth);
        deleteButton.setMinWidth(buttonWidth);
        deleteButton.setPrefWidth(buttonWidth);
        clearButton.setMinWidth(buttonWidth);
        clearButton.setPrefWidth(buttonWidth);
        buttonHBox.getChildren().addAll(addButton, editButton, deleteButton, clearButton);
        VBox channelAnnotationVBox = new VBox(5,
                channelAnnotationLabel, filterLabelHBox,
                groupChannelLabelsHBox, groupChannelHBox,
                buttonHBox, groupChannelTable.table);
        anchorPaneVBox.getChildren().add(channelAnnotationVBox);
    }

    /**
     * Adds nothing unless the device supports a breaker. Row 0 holds the heading, row 1 the
     * "Breaker Events" title, and each BreakerAnnotationEvent value then gets its own row, in enum
     * order, holding a checkbox and an edit button.
     */
    private void createEventAnnotationControls() {
        // if breaker device
        VirtualDevice virtualDevice = triggeringTabPane.getChartWindowController().getVirtualDevice();
        if (virtualDevice.supportsBreaker()) {
            // 2 column table (event name|edit)
            var eventAnnotationContainer = new GridPane(10, 5);
            eventAnnotationContainer.setPadding(new Insets(15, 0, 0, 0));
            var row = 0;
            // header label
            var eventAnnotationLabel = new Label("By Event");
            eventAnnotationLabel.setStyle("-fx-font-weight : bold;");
            eventAnnotationLabel.getStyleClass().add("tab-text");
            eventAnnotationContainer.add(eventAnnotationLabel, 0, row, 2, 1);
            row++;
            // title
            var breakerEventsLabel = new Label("Breaker Events");
            breakerEventsLabel.getStyleClass().add("tab-text");
            eventAnnotationContainer.add(breakerEventsLabel, 0, row, 2, 1);
            row++;
            // sub event handlers
            var breakerController = virtualDevice.getBreakerController();
            // All event rows share one dialog instance and one 14x14 icon image.
            var editBreakerEventAnnotationDialog = new EditBreakerEventAnnotationDialog();
            var editImage = new Image(getClass().getResource("/application/icons/edit_24dp_000000.png").toExternalForm(), 14, 14, true, true);
            for (var event : BreakerAnnotationEvent.values()) {
                var checkbox = new CheckBox(event.getDisplayValue());
                checkbox.getStyleClass().add("tab-text");
                // Checkboxes always start unticked, whatever config the controller already holds.
                checkbox.setSelected(false);
                checkbox.setOnAction(actionEvent -> {
                    var add = checkbox.isSelected();
                    if (add) {
                        // Ticking enables the event with its stored config, or with a default
                        // built from the event when none is stored; unticking disables it.
                        var breakerAnnotationConfig = getBreakerAnnotationConfig(event, breakerController);
                        breakerController.enableAnnotationEvent(event, breakerAnnotationConfig);
                    } else {
                        breakerController.disableAnnotationEvent(event);
                    }
                });
                var editButton = new Button();
                editButton.setGraphic(new ImageView(editImage));
                editButton.setPrefHeight(18);
                editButton.setPrefWidth(18);
                editButton.setPadding(Insets.EMPTY);
                editButton.setOnAction(actionEvent -> {
                    var existingConfig = getBreakerAnnotationConfig(event, breakerController);
                    Optional<BreakerAnnotationConfig> revisedConfig = editBreakerEventAnnotationDialog.showDialog(event, existingConfig);
                    // An empty result changes nothing. A present one enables the event with the
                    // revised config and ticks the box. setSelected does not fire the checkbox's
                    // action handler, so the event is not enabled a second time.
                    if (revisedConfig.isPresent()) {
                        breakerController.enableAnnotationEvent(event, revisedConfig.get());
                        checkbox.setSelected(true);
                    }
                });
                eventAnnotationContainer.addRow(row, checkbox, editButton);
                row++;
            }
            anchorPaneVBox.getChildren().add(eventAnnotationContainer);
        }
    }

    /**
     * Returns the controller's stored config for the event, or a new COMMENT-type config whose
     * text names the event; the default is returned to the caller, not stored here. The switch has
     * no default branch, so a new enum constant must be given a case before this compiles.
     */
    private BreakerAnnotationConfig getBreakerAnnotationConfig(BreakerAnnotationEvent event, BreakerController breakerController) {
        var breakerAnnotationConfig = breakerController.getAnnotationConfig(event);
        if (breakerAnnotationConfig == null) {
            // no config exists for this event, so create a default config
            var text = switch (event) {
                case ANNOTATE_ON_PLUG -> "Plugged";
                case ANNOTATE_ON_PULL -> "Pulled";
                case GLITCH_ONCE -> "Glitch Once";
                case AUTO_CYCLE_START -> "Start Plug/Pull Cycle";
                case AUTO_CYCLE_STOP -> "End Plug/Pull Cycle";
                case GLITCH_CYCLE_START -> "Start Glitch Cycle";
                case GLITCH_CYCLE_STOP -> "End Glitch Cycle";
            };
            breakerAnnotationConfig = new BreakerAnnotationConfig();
            breakerAnnotationConfig.setAnnotationString(text);
            breakerAnnotationConfig.setAnnotationType(AnnotationTypes.COMMENT);
        }
        return breakerAnnotationConfig;
    }


    /**
     * Picking a group rebuilds the channel box as "All" plus that group's channels, then selects
     * "All". Picking a channel refreshes the table for the current group and channel.
     */
    private void addListeners() {
        groupChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, group) -> {
            // A null group can arrive when the items are cleared, for example in
            // updateGroupChannelChoiceBoxes, so the channel list is left alone then.
            if (group == null) {
                return;
            }
            List<String> groupChannels = groupChannels(group);
            channelChoiceBox.getItems().clear();
            channelChoiceBox.getItems().add("All");
            for (String groupChannel : groupChannels) {
                channelChoiceBox.getItems().add(groupChannel);
            }
            // This selection fires the channel listener below, so the table is updated once for
            // each group change.
            channelChoiceBox.getSelectionModel().select("All");
        });


        channelChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, channel) -> {
            String group = groupChoiceBox.getSelectionModel().getSelectedItem();
            if (group == null || channel == null) {
                return;
            }
            groupChannelTable.update(group, channel);
        });
    }

    /**
     * Returns the group's channel names from the channel manager. For the Digital group, in any
     * letter case, a "Trigger" entry is appended when absent, using a copy because toList()
     * returns an unmodifiable list. Example: Digital with [D0, D1] gives [D0, D1, Trigger].
     */
    protected List<String> groupChannels(String group) {
        List<String> baseList = channelManager.getGroupChannels(group)
                .stream()
                .map(ChannelInfoRecord::getName)
                .toList();
        // add the virtual trigger channel for the digital group, if it's not already present.
        if (group.equalsIgnoreCase("Digital") && !baseList.contains("Trigger")) {
            var result = new ArrayList<>(baseList);
            result.add("Trigger");
            return result;
        }
        return baseList;
    }

    /**
     * Returns null when the device has no such channel. Otherwise it returns the unit of the first
     * fixture channel in the same sorted group whose type matches the group's letter (Voltage V,
     * Current A, Digital D, Power W, case-insensitive). Failing that, Power gives "W", a group
     * ending in "%" gives "%", and any other group returns its own name.
     */
    protected String groupBaseUnits(String group, String channel) {
        DeviceChannels deviceChannels = channelManager.getDeviceChannels();
        ChannelInfoRecord cir = deviceChannels.getByGroupAndName(group, channel);
        int cirSortedGroupId;
        if (cir == null) {
            return null;
        }
        cirSortedGroupId = cir.getSortedGroupId();
        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("Voltage", "V");
        typeMap.put("Current", "A");
        typeMap.put("Digital", "D");
        typeMap.put("Power", "W");
        List<FixtureChannel> fixtureChannels = triggeringTabPane.getVirtualDevice().getFixture().getFixtureChannels().getFixtureChannels();
        for (FixtureChannel fixtureChannel : fixtureChannels) {
            if (fixtureChannel.group == cirSortedGroupId) {
                // Groups other than the four keys map to null here, so they always fall through to
                // the checks after the loop.
                String mappedType = typeMap.get(group);
                if (mappedType != null && mappedType.equalsIgnoreCase(fixtureChannel.type)) {
                    return fixtureChannel.unit;
                }
            }
        }
        if (group.equalsIgnoreCase("Power")) { // Power is hardcoded to watts
            return "W";
        }
        if (group.endsWith("%")) { // percentage units
            return "%";
        }
        return group;
    }


    /**
     * Resets both boxes to "All" plus every group and every distinct channel name across all
     * groups, then selects "All" in each. A channel name found in several groups is listed once.
     */
    private void updateGroupChannelChoiceBoxes() {

        groupChoiceBox.getItems().clear();
        channelChoiceBox.getItems().clear();

        groupChoiceBox.getItems().add("All");
        channelChoiceBox.getItems().add("All");

        Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap = channelManager.getOrderedGroupChannelMap();

        orderedGroupChannelMap.keySet().forEach(s -> groupChoiceBox.getItems().add(s));
        orderedGroupChannelMap.values()
                .stream()
                .flatMap(Collection::stream)
                .map(ChannelInfoRecord::getName)
                .forEach(s -> {
                    if (!channelChoiceBox.getItems().contains(s)) {
                        channelChoiceBox.getItems().add(s);
                    }
                });

        // add virtual trigger channel, if it's not present.
        if (orderedGroupChannelMap.containsKey("Digital")
                && !channelChoiceBox.getItems().contains("Trigger")
        ) {
            channelChoiceBox.getItems().add("Trigger");
        }

        // In live mode this selection fires the group listener from addListeners, which replaces
        // the channel items just built with the list for the selected group.
        groupChoiceBox.getSelectionModel().select("All");
        channelChoiceBox.getSelectionModel().select("All");
    }


    private void buttonsSetDisable() {
        addButton.setDisable(false);
        editButton.setDisable(false);
        deleteButton.setDisable(false);
        clearButton.setDisable(false);
    }

    /**
     * Disables the whole titled pane, event controls included.
     */
    public void setDisable(boolean disabled) {
        titledPane.setDisable(disabled);
    }


    /**
     * The key joins group and channel with ":", the same way addGroupChannelAnnotations does, so
     * "Voltage" and "All" give "Voltage:All". Returns null when there is no entry.
     */
    public GroupChannelAnnotations getGroupChannelAnnotations(String group, String channel) {
        String key = group + ":" + channel;

        return groupChannelAnnotations.get(key);
    }

    /**
     * Replaces any existing entry for the same group and channel.
     */
    public void addGroupChannelAnnotations(String group, String channel, GroupChannelAnnotations grpChAnnotations) {
        String key = group + ":" + channel;

        groupChannelAnnotations.put(key, grpChAnnotations);
    }

    /**
     * Takes a key that is already joined as "group:channel".
     */
    public GroupChannelAnnotations getGroupChannelAnnotations(String key) {
        return groupChannelAnnotations.get(key);
    }

    /**
     * Returns the auto trigger annotation for an auto annotation id
     */
    public AutoAnnotation autoAnnotationFromID(int id) {
        // Scans entries in HashMap order and returns the first annotation with this id, or null if
        // no entry holds it.
        for (Map.Entry<String, GroupChannelAnnotations> entry : this.groupChannelAnnotations.entrySet()) {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            AutoAnnotation autoAnnotation = groupChannelAnnotations.getAutoAnnotation(id);
            if (autoAnnotation != null) {
                return autoAnnotation;
            }
        }
        return null;
    }

    /**
     * Returns the auto trigger annotation Group & Channel for an auto annotation id
     */
    public StringPair groupChannelFromID(int id) {
        // Returns the owning group and channel taken from the entry itself rather than from its
        // key, or null when no entry holds the id.
        for (Map.Entry<String, GroupChannelAnnotations> entry : this.groupChannelAnnotations.entrySet()) {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            AutoAnnotation autoAnnotation = groupChannelAnnotations.getAutoAnnotation(id);
            if (autoAnnotation != null) {
                return new StringPair(groupChannelAnnotations.group,
                        groupChannelAnnotations.channel);
            }
        }
        return null;
    }

    public void clearGroupChannelAnnotations() {
        this.groupChannelAnnotations.clear();
    }


    /**
     * True when any entry exists, even one whose annotation list is empty.
     */
    public boolean hasAutoTriggerAnnotations() {
        return !groupChannelAnnotations.isEmpty();
    }

    /**
     * Stops at the first entry that reports incomplete annotations; the handler skips a whole
     * batch when this is false.
     */
    public boolean hasIncompleteAutoTriggerAnnotations() {
        for (Map.Entry<String, GroupChannelAnnotations> entry : this.groupChannelAnnotations.entrySet()) {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();

            if (groupChannelAnnotations.hasIncompleteAutoTriggerAnnotations()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets each annotation in each entry; it runs when streaming stops.
     */
    public void resetAnnotationCompletes() {
        for (Map.Entry<String, GroupChannelAnnotations> entry : this.groupChannelAnnotations.entrySet()) {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            for (AutoAnnotation autoAnnotation : groupChannelAnnotations.autoAnnotations) {
                autoAnnotation.reset();
            }
        }
    }


    public TriggerAutoAnnoControlHandler getHandler() {
        return handler;
    }

    public boolean getIsStreaming() {
        return isStreaming;
    }

    /**
     * On start it marks streaming, locks the pane and clears the handler's cached Annotations so
     * they are fetched again. On stop it unlocks the pane, resets every annotation and clears the
     * cache again.
     */
    private void onStreamRunningChange(boolean running) {
        if (running) {
            isStreaming = true;
            this.setDisable(true);
            handler.reset();
        } else {
            isStreaming = false;
            this.setDisable(false);
            resetAnnotationCompletes();
            handler.reset();
        }
    }
}
