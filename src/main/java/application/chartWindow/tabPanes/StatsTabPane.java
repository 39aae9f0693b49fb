/*
 * Shows the minimum, maximum, mean and RMS of each visible channel for the current chart view, in
 * one collapsible pane per channel group. Channel-manager events and tab selection call refresh,
 * which rebuilds the grids from the channel manager's ordered visible group map and then fills
 * them in. A repeating timer calls drawGrids, which reads the stats last passed to setStats. The
 * settings pop-over edits the shared selectedStats set and the auto-range flag, and both are read
 * again on every draw. Group expand state is kept apart from the grids, so a collapsed group stays
 * collapsed after a rebuild.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import com.quarch.channels.ChannelManager;
import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.ScalableUnits;
import com.quarch.qc.utils.Utilities;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;

import properties.AppProperties;

import utils.javafx.QAnimationTimer;

public final class StatsTabPane implements TabContent {

    private final ChartWindowController chartWindowController;
    private final ChannelManager channelManager;

    /**
     * FXML controller that owns the anchorPaneVBox returned as this tab's content node.
     */
    private final StatsTabPaneUI controller;

    /**
     * Rebuilt on every buildGrids call. A LinkedHashMap keeps groups in the channel manager's
     * order, so the titled panes are added to the VBox in that order.
     */
    private final Map<String, GroupChannelGrids> groupChannelGrids;
    /**
     * Keyed by lower-cased group name and never cleared, so a group's expanded or collapsed state
     * outlives each rebuild of groupChannelGrids.
     */
    private final Map<String, ExpandedState> groupChannelGridsExpanded;

    /**
     * Stays null until initialiseTimer runs, and buildGrids checks for that before it changes the
     * interval.
     */
    private QAnimationTimer displayUpdateTimer = null;

    /**
     * Only the latest reference is kept, and nothing is redrawn when it is set. The next timer
     * tick or refresh shows it.
     */
    private GroupedSourceDataBufferLists dataBufferList;

    private final VBox gridsVBox;

    private final TabTitleBox tabTitleBox;
    private final StatsTabPopOver statsTabPopOver;

    /**
     * Starts with every stat selected. Being a TreeSet, it orders stats by their enum declaration
     * order.
     */
    private final Set<StatsTabStat> selectedStats = new TreeSet<>(Arrays.asList(StatsTabStat.values()));

    public StatsTabPane(ChartWindowController chartWindowController) {


        this.chartWindowController = chartWindowController;
        this.channelManager = chartWindowController.getChannelManager();

        URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/StatsTabPaneUI.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();

        // Sets the FXML default class loader only when none has been set, so a loader that is
        // already set is kept.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());

        fxmlLoader.setLocation(url);

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try (InputStream fxmlStream = url.openStream()) {
            fxmlLoader.load(fxmlStream);
            this.controller = (StatsTabPaneUI) fxmlLoader.getController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.statsTabPopOver = new StatsTabPopOver();

        VBox titleVBox = new VBox();
        ConfigButtonCallback configButtonCallback = new ConfigButtonCallback();
        this.tabTitleBox = new TabTitleBox("Data-View Statistics",
                "View basic statistics for the currently selected view",
                "Statistics settings",
                configButtonCallback);
        titleVBox.setSpacing(3);
        BorderPane borderPane = this.tabTitleBox.titleBorderPane();
        titleVBox.getChildren().add(borderPane);

        this.gridsVBox = new VBox();
        this.gridsVBox.setSpacing(3);

        // The title box goes above the group grids, and gridsVBox is the container that buildGrids
        // clears and refills.
        controller.anchorPaneVBox.getChildren().addAll(titleVBox, this.gridsVBox);

        this.controller.initialiseAnchorPane();

        // The maps must exist before initialiseTimer starts the timer, because each tick runs
        // drawGrids, which iterates groupChannelGrids.
        this.groupChannelGrids = new LinkedHashMap<>();
        this.groupChannelGridsExpanded = new HashMap<>();

        initialiseTimer();

        // Known-channel, order and enabled changes each call refresh, which rebuilds the grids on
        // the FX thread.
        channelManager.addKnownChannelChangeListener(changeRecords -> refresh());
        channelManager.addOrderChangeListener(map -> refresh());
        channelManager.addChannelEnabledChangeListener(changeRecords -> refresh());

    }

    /**
     * Creates a grid for every visible channel but puts only enabled ones in the group VBoxes.
     * Disabled grids still get values from drawGrids but are not shown. Also brings the timer
     * interval into line with the current display update interval property.
     */
    private void buildGrids() {

        this.groupChannelGrids.clear();
        this.gridsVBox.getChildren().clear();

        Map<String, List<ChannelInfoRecord>> orderedVisibleGroupChannelMap = channelManager.getOrderedVisibleGroupChannelMap();

        orderedVisibleGroupChannelMap.forEach((group, channelInfoRecords) -> {

            GroupChannelGrids grids = this.groupChannelGrids.computeIfAbsent(group, s -> {
                // A group seen for the first time starts expanded. Lower-casing the key means
                // "Power" and "power" share one state.
                ExpandedState expandedState = this.groupChannelGridsExpanded.computeIfAbsent(group.toLowerCase(), s1 -> new ExpandedState(true));
                return new GroupChannelGrids(group, expandedState.isExpanded);
            });

            channelInfoRecords.stream().map(channelInfoRecord -> new StatsChannelGrid(channelInfoRecord, chartWindowController)).forEach(grids::addGrid);

        });

        this.groupChannelGrids.forEach((s, groupChannelGrids) -> {

            this.gridsVBox.getChildren().add(groupChannelGrids.getGroupTitledPane());

            TitledPane groupTitledPane = groupChannelGrids.getGroupTitledPane();
            VBox groupVBox = (VBox) groupTitledPane.getContent();

            // The group VBox is new on each rebuild, but it is cleared first so it only ever holds
            // the enabled grids added below.
            groupVBox.getChildren().clear();
            groupVBox.setPadding(new Insets(5, 5, 0, 5));

            groupChannelGrids.getChannelGrids().stream().filter(StatsChannelGrid::enabled).forEach(statsChannelGrid -> {
                GridPane gridPane = statsChannelGrid.getGridPane();
                groupVBox.getChildren().add(gridPane);
            });

        });

        double updateIntervalS = AppProperties.getInstance().getDisplayUpdateInterval();

        // Changes the interval only when it differs from the timer's current setting, so the timer
        // keeps running at its usual cadence when nothing has changed.
        if(this.displayUpdateTimer != null && !this.displayUpdateTimer.isSameTimeInterval(updateIntervalS))
            this.displayUpdateTimer.setTimeInterval(updateIntervalS);


    }

    /**
     * Matches each grid to the stats in dataBufferList by a lower-cased "group-name" key. For
     * example, group "Power" and channel "5V" become "power-5v". It then pushes one formatted
     * string per selected stat. A grid with no matching stats gets "---" for each selected stat.
     */
    private void drawGrids() {

        // With no enabled channels it returns before touching any grid, so the values shown last
        // stay on screen.
        if(!channelManager.hasEnabledChannels())
            return;

        // Read on every draw, so ticking the pop-over's Auto Range box takes effect on the next
        // timer tick.
        boolean autoRange = statsTabPopOver.autoButton.isSelected();
        Map<String, ChannelInfoRecord> cirs = new HashMap<>();
        Map<String, BufferDataStats> bds = new HashMap<>();

        if (this.dataBufferList != null) {
            for (SourceDataBufferList sdbl : this.dataBufferList.getGroupedList()) {
                for (SourceDataBuffer_double sdb : sdbl.bufferList) {
                    ChannelInfoRecord cir = sdb.getChanelDefinition();
                    // The same key is built from the grid's own record below, so a grid only finds
                    // stats whose group and name match it, ignoring case.
                    cirs.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), cir); // Create the lookup table
                    bds.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(),
                            sdb.bufferDataStats);
                }
            }
        }

        // display the channels in their groups
        for (Map.Entry<String, GroupChannelGrids> entry : this.groupChannelGrids.entrySet()) {

            GroupChannelGrids groupGrids = entry.getValue();

            for(StatsChannelGrid statsChannelGrid : groupGrids.getChannelGrids()) {

                ChannelInfoRecord gridChannelInfoRecord = statsChannelGrid.getChannelInfoRecord();

                // This record comes from the buffer, and formatValue uses it for units and the
                // digital flag.
                ChannelInfoRecord cir = cirs.get(gridChannelInfoRecord.getGroup().toLowerCase() + "-" +
                        gridChannelInfoRecord.getName().toLowerCase());

                BufferDataStats bufferDataStats = bds.get(gridChannelInfoRecord.getGroup().toLowerCase() + "-" +
                        gridChannelInfoRecord.getName().toLowerCase());

                BufferDataStatsFull bdsf = (BufferDataStatsFull) bufferDataStats;

                if (bdsf != null) {
                    double min = bdsf.getMeasuredDataMin();
                    double max = bdsf.getMeasuredDataMax();
                    double mean = bdsf.getMean();
                    double rms = bdsf.getRMS();

                    int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();

                    String minToDisplay = formatValue(min, cir, autoRange, valuePrecision);
                    String maxToDisplay = formatValue(max, cir, autoRange, valuePrecision);
                    String meanToDisplay = formatValue(mean, cir, autoRange, valuePrecision);
                    String rmsToDisplay = formatValue(rms, cir, autoRange, valuePrecision);

                    // A TreeMap orders the entries by enum declaration order, whatever order they
                    // are put in.
                    TreeMap<StatsTabStat, String> valueMap = new TreeMap<>();

                    if(selectedStats.contains(StatsTabStat.MIN))
                        valueMap.put(StatsTabStat.MIN, minToDisplay);

                    if(selectedStats.contains(StatsTabStat.MAX))
                        valueMap.put(StatsTabStat.MAX, maxToDisplay);

                    if(selectedStats.contains(StatsTabStat.MEAN))
                        valueMap.put(StatsTabStat.MEAN, meanToDisplay);

                    // RMS is shown only if it is selected and the standard-RMS property is on.
                    // This matches the pop-over, which leaves out the RMS checkbox when that
                    // property is off.
                    if(selectedStats.contains(StatsTabStat.RMS) && AppProperties.getInstance().getShowStandardRMS())
                        valueMap.put(StatsTabStat.RMS, rmsToDisplay);

                    statsChannelGrid.updateValues(valueMap);

                } else {

                    TreeMap<StatsTabStat, String> valueMap = new TreeMap<>();

                    if(selectedStats.contains(StatsTabStat.MIN))
                        valueMap.put(StatsTabStat.MIN, "---");

                    if(selectedStats.contains(StatsTabStat.MAX))
                        valueMap.put(StatsTabStat.MAX, "---");

                    if(selectedStats.contains(StatsTabStat.MEAN))
                        valueMap.put(StatsTabStat.MEAN, "---");

                    if(selectedStats.contains(StatsTabStat.RMS) && AppProperties.getInstance().getShowStandardRMS())
                        valueMap.put(StatsTabStat.RMS, "---");

                    statsChannelGrid.updateValues(valueMap);
                }
            }

        }

    }

    /**
     * With autoRange on and an analogue channel, it divides by 1000 raised to the unit modifier
     * and adds the matching unit string. A modifier of 1 turns 2500 into 2.5, and a modifier of -1
     * turns 0.0025 into 2.5. Digital channels, or autoRange off, keep the raw value with the base
     * units.
     */
    private static String formatValue(double rawValue, ChannelInfoRecord cir, boolean autoRange, int valuePrecision) {

        if (autoRange && !cir.isDigital()) {

            // The modifier is taken from the absolute value, so negative readings scale the same
            // way as positive ones and keep their sign after the division.
            int modifier = ScalableUnits.getUnitModifier(Math.abs(rawValue));

            double value = rawValue / Math.pow(1000, modifier);

            ScalableUnits scalableUnits = cir.getScalableUnits();

            String units = scalableUnits.getUnitsStringFor(modifier);

            return Utilities.formatValue(value, valuePrecision) + units;

        } else {

            String units = cir.getScalableUnits().getUnits();

            return Utilities.formatValue(rawValue, valuePrecision) + units;

        }


    }

    public void setStats(GroupedSourceDataBufferLists dataBufferList) {
        this.dataBufferList = dataBufferList;
    }

    /**
     * Both steps run together on the FX thread, so the grids are always rebuilt before they are
     * drawn.
     */
    public void refresh() {

        JavaFXUtilities.runOnFxThread(() -> {

            buildGrids();
            drawGrids();

        });

    }

    @Override
    public String getName() {
        return "Statistics";
    }

    @Override
    public Node getContentNode() {
        return this.controller.anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {

    }

    /**
     * Rebuilds and redraws each time the tab is selected, so it catches up on any changes made
     * while it was hidden.
     */
    @Override
    public void onTabSelected(boolean selected) {
        if(selected)
            refresh();
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {

    }

    @Override
    public void disableAll() {

    }

    private void initialiseTimer(){

        // The first interval of 0.5 is replaced by the display update interval property the first
        // time buildGrids runs.
        this.displayUpdateTimer = new QAnimationTimer(0.5){
            @Override
            public void handleUpdate(long now) {
                drawGrids();
            }
        };

        this.displayUpdateTimer.start();

    }

    /**
     * One titled pane per group, with its channel grids. Its expand listener writes into the outer
     * groupChannelGridsExpanded map, which is why this class is non-static.
     */
    private class GroupChannelGrids{

        private final TitledPane groupTitledPane;
        private final List<StatsChannelGrid> channelGrids = new ArrayList<>();

        public GroupChannelGrids(String groupName, boolean expanded){

            String groupNameLowercase = groupName.toLowerCase();

            this.groupTitledPane = new TitledPane();
            this.groupTitledPane.setText(Utilities.capitaliseFirstLetter(groupName));
            this.groupTitledPane.setAnimated(false);
            this.groupTitledPane.setCollapsible(true);
            this.groupTitledPane.setExpanded(expanded);

            VBox groupVBox = new VBox();
            groupVBox.setStyle("-fx-background-color: -fx-quarch-color-002;");
            this.groupTitledPane.setContent(groupVBox);

            // Saves each expand or collapse under the lower-cased group name, which the next
            // buildGrids reads when it makes a new pane.
            this.groupTitledPane.expandedProperty().addListener((observable, oldValue, nowExpanded) -> groupChannelGridsExpanded
                        .computeIfAbsent(groupNameLowercase, s -> new ExpandedState(true))
                        .setExpanded(nowExpanded));

        }

        public void addGrid(StatsChannelGrid channelGrid){
            this.channelGrids.add(channelGrid);
        }

        public TitledPane getGroupTitledPane() {
            return groupTitledPane;
        }

        public List<StatsChannelGrid> getChannelGrids() {
            return channelGrids;
        }
    }

    private static class ExpandedState {
        private boolean isExpanded;

        public ExpandedState(boolean isExpanded){
            this.isExpanded = isExpanded;
        }

        public boolean isExpanded() {
            return isExpanded;
        }

        public void setExpanded(boolean isExpanded) {
            this.isExpanded = isExpanded;
        }
    }

    /**
     * Built once in the constructor, so whether the RMS checkbox appears depends on the
     * standard-RMS property at that moment.
     */
    private class StatsTabPopOver {

        protected PopOver popOver;
        protected CheckBox autoButton;

        public StatsTabPopOver(){
            buildUI();
        }

        private void buildUI(){
            GridPane popOverGrid = new GridPane();
            popOverGrid.setHgap(10);
            popOverGrid.setVgap(10);
            popOverGrid.setPadding(new Insets(5, 10, 5, 10));

            int row = 0;

//            Toggle labels etc

            Label autoLabel = new Label("Auto Range");
            this.autoButton = new CheckBox();
            // Auto range starts on, so values are scaled by default.
            this.autoButton.setSelected(true);
            popOverGrid.addRow(row, autoLabel, this.autoButton);
            row ++;

//            Stats checkboxes

            Label selectStatsLabel = new Label("Select Stats");
            selectStatsLabel.setStyle("-fx-font-weight: bold;");
            popOverGrid.add(selectStatsLabel, 0, row, 2,1);
            row ++;

            ArrayList<CheckBox> statCheckboxes = new ArrayList<>();

            for(StatsTabStat stat : StatsTabStat.values()){

                if(stat == StatsTabStat.RMS && !AppProperties.getInstance().getShowStandardRMS())
                    continue;

                Label statLabel = new Label(stat.getDisplayName());
                CheckBox statCheckBox = new CheckBox();
                statCheckBox.setSelected(selectedStats.contains(stat));

                // Each checkbox adds its stat to or removes it from selectedStats as it changes,
                // and the next drawGrids picks this up.
                statCheckBox.selectedProperty().addListener((observable, oldValue, nowSelected) -> {
                    if(nowSelected)
                        selectedStats.add(stat);
                    else selectedStats.remove(stat);
                });

                popOverGrid.addRow(row, statLabel, statCheckBox);

                statCheckboxes.add(statCheckBox);

                row ++;
            }

            Button selectAllButton = new Button("Select All");

            // Setting each checkbox to selected fires its listener, which adds every stat shown
            // back into selectedStats.
            selectAllButton.setOnAction(event -> statCheckboxes.forEach(checkBox -> checkBox.setSelected(true)));

            popOverGrid.add(selectAllButton, 0, row, 2,1);

            // Auto-hide and Escape close the pop-over, and it can be detached from the config
            // button.
            this.popOver = new PopOver(popOverGrid);
            this.popOver.setTitle("");
            this.popOver.setHeaderAlwaysVisible(true);
            this.popOver.setAnimated(false);
            this.popOver.setHideOnEscape(true);
            this.popOver.setDetachable(true);
            this.popOver.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);
            this.popOver.setAutoHide(true);
        }

        public void show(Node owner){
            this.popOver.show(owner);
        }

    }

    /**
     * Runs when the title box's config button is pressed. It reads tabTitleBox when called, so it
     * does not matter that the pop-over is built before the title box in the constructor.
     */
    private class ConfigButtonCallback implements Callback<ActionEvent, Void> {
        @Override
        public Void call(ActionEvent param) {
            statsTabPopOver.show(tabTitleBox.getConfigButton());
            return null;
        }
    }

}
