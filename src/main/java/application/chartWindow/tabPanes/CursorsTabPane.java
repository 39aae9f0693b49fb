/*
 * Builds one grid per visible channel group, listing the group's channels against time cursors A
 * and B, plus one grid listing every visible group against value cursors C and D. Grids are
 * rebuilt on the JavaFX thread when the channel manager reports a change in known channels or
 * their order, and whenever the tab is selected. A timer started in the constructor refills the
 * grids' cells from the main chart's cursors. The grids' cursor actions do nothing here.
 */
package application.chartWindow.tabPanes;

import cursorValues.ValueResult;
import cursorValues.XWidget;
import cursorValues.XYGraphValues;
import cursorValues.YWidget;

import Channels.ChannelInfoRecord;

import chart.XYCursors;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import color.ColoredElement;

import com.quarch.channels.ChannelManager;
import com.quarch.jfxutils.JavaFXUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import utils.javafx.QAnimationTimer;

/**
 * Cursors tab: for each visible group, every channel's value at time cursors A and B; and for every
 * group the value at value cursors C and D. Values are read from the main chart twice a second.
 */
public class CursorsTabPane implements TabContent {

    /**
     * Shared no-op for the cursor and grid callbacks, which this tab does not use.
     */
    private static final Runnable NO_ACTION = () -> {
    };

    private final ChartWindowController chartWindowController;
    private final ChannelManager channelManager;
    private final VBox content = new VBox(5);
    private final VBox gridsVBox = new VBox(3);
    /**
     * One grid per group, in the map's order; updateValues walks these row by row.
     */
    private final List<CursorsGrid> timeGrids = new ArrayList<>();
    private CursorsGrid valueGrid;

    public CursorsTabPane(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        this.channelManager = chartWindowController.getChannelManager();
        content.setPadding(new Insets(5, 5, 0, 5));
        content.setStyle("-fx-background-color: -fx-quarch-color-002;");
        content.getChildren().addAll(new TabTitleBox("Cursors", "View channel values at the chart cursors").titleBorderPane(), gridsVBox);

        channelManager.addKnownChannelChangeListener(known -> refresh());
        channelManager.addOrderChangeListener(map -> refresh());
        refresh();

        new QAnimationTimer(0.5) {
            @Override
            public void handleUpdate(long now) {
                updateValues();
            }
        }.start();
    }

    /**
     * Runs buildGrids on the JavaFX thread, whatever thread the caller is on, since it replaces
     * scene-graph nodes.
     */
    private void refresh() {
        JavaFXUtilities.runOnFxThread(this::buildGrids);
    }

    private void buildGrids() {
        // Everything is discarded first. An early return below then leaves an empty tab with
        // valueGrid null, which makes updateValues skip its work.
        timeGrids.clear();
        valueGrid = null;
        gridsVBox.getChildren().clear();
        if (!channelManager.hasDeviceChannels() || chartWindowController.getColorPropertyProvider() == null)
            return;
        var colors = chartWindowController.getColorPropertyProvider();
        Map<String, List<ChannelInfoRecord>> groups = channelManager.getOrderedVisibleGroupChannelMap();
        groups.forEach((group, channels) -> {
            CursorsGrid grid = new CursorsGrid(group,
                    "A", colors.getElementColorAsProperty(ColoredElement.CURSOR_A), NO_ACTION,
                    "B", colors.getElementColorAsProperty(ColoredElement.CURSOR_B), NO_ACTION,
                    NO_ACTION, true, chartWindowController);
            // Row names are the channel names; the value lookup below uses them together with the
            // grid's group.
            grid.setRowNames(new ArrayList<>(channels.stream().map(ChannelInfoRecord::getName).toList()));
            timeGrids.add(grid);
            gridsVBox.getChildren().add(grid.getComponent());
        });
        valueGrid = new CursorsGrid("Value Cursors",
                "C", colors.getElementColorAsProperty(ColoredElement.CURSOR_C), NO_ACTION,
                "D", colors.getElementColorAsProperty(ColoredElement.CURSOR_D), NO_ACTION,
                NO_ACTION, false, chartWindowController);
        // The value grid has one row per visible group rather than one per channel.
        valueGrid.setRowNames(new ArrayList<>(groups.keySet()));
        gridsVBox.getChildren().add(valueGrid.getComponent());
    }

    private void updateValues() {
        // There is nothing to read before the chart canvas exists or the grids are built.
        if (chartWindowController.getMainChart2dCanvas() == null || valueGrid == null)
            return;
        XYGraphValues graphValues = new XYGraphValues(chartWindowController);
        XYCursors cursors = chartWindowController.getMainChart2dCanvas().getXYCursors();
        List<XWidget> xCursors = cursors.getXCursors();
        List<YWidget> yCursors = cursors.getYCursors();
        for (CursorsGrid grid : timeGrids) {
            for (String channel : grid.getRowNames()) {
                // Cursor numbers are 1-based for setCursorValue and capped at two and at the
                // number of cursors present: with one X cursor only column 1 is updated.
                for (int cursor = 1; cursor <= 2 && cursor <= xCursors.size(); cursor++) {
                    ValueResult result = graphValues.getRawSeriesValueAndUnit(grid.getGroup(), channel, xCursors.get(cursor - 1).getPosition());
                    grid.setCursorValue(cursor, channel, result.getValue(), result.getUnit());
                }
            }
        }
        for (String group : valueGrid.getRowNames()) {
            for (int cursor = 1; cursor <= 2 && cursor <= yCursors.size(); cursor++) {
                YWidget yCursor = yCursors.get(cursor - 1);
                // A parked value cursor shows no value instead of a reading.
                ValueResult result = yCursor.isParked() ? ValueResult.NO_VALUE : graphValues.yCursorYValueAndUnit(group, yCursor);
                valueGrid.setCursorValue(cursor, group, result.getValue(), result.getUnit());
            }
        }
    }

    @Override
    public String getName() {
        return "Cursors";
    }

    @Override
    public Node getContentNode() {
        return content;
    }

    /**
     * This tab has no controls to reset or disable, so these handlers are empty.
     */
    @Override
    public void onSetToDefaultState() {
    }

    @Override
    public void onTabSelected(boolean selected) {
        if (selected)
            refresh();
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
    }

    @Override
    public void disableAll() {
    }
}
