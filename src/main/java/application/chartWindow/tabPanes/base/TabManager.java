/*
 * Wraps each TabContent in a scroll pane and a tab on the left or right TabPane, and keeps a
 * TabHeader for each tab in insertion order. The headers of one side share that side's toggle
 * group, whose selection sets the pane's width: the stored expanded width while a toggle is
 * selected, COLLAPSED_WIDTH while none is. A side stays hidden and takes no layout space until its
 * first tab is added, which also opens it. Lookups by name or by content type walk the headers in
 * the order the tabs were created.
 */
package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.TriggeringTabPane;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Lays out the chart window's left and right tab panes. Each tab header is a rotated toggle
 * button; clicking the selected one collapses its pane, and the dividers beside the chart resize
 * the panes.
 */
public class TabManager {

    public enum TabLocation {
        LEFT,
        RIGHT
    }

    /**
     * Widths in pixels: a drag clamps the expanded width to MIN_WIDTH..MAX_WIDTH, and
     * COLLAPSED_WIDTH applies while no tab on that side is selected.
     */
    private static final double DEFAULT_WIDTH = 330;
    private static final double MIN_WIDTH = 200;
    private static final double MAX_WIDTH = 900;
    private static final double COLLAPSED_WIDTH = 34;

    private final PaneSide left;
    private final PaneSide right;
    /**
     * Insertion order decides which header resetPositions opens on each side and which match find
     * and showTab return first.
     */
    private final Map<Tab, TabHeader> headers = new LinkedHashMap<>();

    public TabManager(HBox mainSplitContainer, TabPane leftTabPane, Pane dividerLeft, VBox chartAndTimelineSplitPane,
                      Pane dividerRight, TabPane rightTabPane) {
        this.left = new PaneSide(leftTabPane, dividerLeft, Side.LEFT);
        this.right = new PaneSide(rightTabPane, dividerRight, Side.RIGHT);
        // The chart grows into whatever width the two fixed-width panes leave.
        HBox.setHgrow(chartAndTimelineSplitPane, javafx.scene.layout.Priority.ALWAYS);
    }

    public void createTab(TabLocation location, TabContent tabContent) {
        PaneSide side = location == TabLocation.LEFT ? left : right;
        ScrollPane scrollPane = new ScrollPane(tabContent.getContentNode());
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        Tab tab = new Tab(tabContent.getName(), scrollPane);
        tab.setClosable(false);
        // The header graphic is set before the tab joins the pane: the pane's skin turns a tab's
        // graphic upright when it builds the tab's header, not when the graphic changes later.
        TabHeader header = new TabHeader(tabContent, side, tab);
        side.tabPane.getTabs().add(tab);
        headers.put(tab, header);
        side.setPresent(true);
        // The first tab on a side opens that side.
        if (side.toggleGroup.getSelectedToggle() == null && side.tabPane.getTabs().size() == 1) {
            header.select();
        }
    }

    public void showTab(String name) {
        // Names are matched exactly. An unknown name does nothing, and among duplicate names the
        // earliest-created tab wins.
        headers.values().stream().filter(header -> header.content.getName().equals(name)).findFirst().ifPresent(TabHeader::select);
    }

    public boolean isRightPaneExpanded() {
        return right.toggleGroup.getSelectedToggle() != null;
    }

    public String getSelectedRightTabName() {
        if (!isRightPaneExpanded())
            return null;
        // Null is returned when the right pane is collapsed or its selected tab has no header.
        TabHeader header = headers.get(right.tabPane.getSelectionModel().getSelectedItem());
        return header == null ? null : header.content.getName();
    }

    public void collapseRightPane() {
        // Clearing the toggle fires the group listener, which shrinks the pane to COLLAPSED_WIDTH.
        right.toggleGroup.selectToggle(null);
    }

    /**
     * Puts both panes back to their default width, open on their first tab.
     */
    public void resetPositions() {
        for (PaneSide side : List.of(left, right)) {
            side.expandedWidth = DEFAULT_WIDTH;
            List<TabHeader> sideHeaders = headersOf(side);
            if (!sideHeaders.isEmpty())
                sideHeaders.getFirst().select();
            // Selecting a header that is already selected does not change the toggle, so the group
            // listener would not run. The width is applied directly so the reset to DEFAULT_WIDTH
            // always takes effect.
            side.applyWidth();
        }
    }

    /**
     * Asks every tab to re-read its device settings.
     */
    public void onSetToDefaultState() {
        headers.values().forEach(header -> header.content.onSetToDefaultState());
    }

    public AnnotationsTabPane annotationsTabPane() {
        return find(AnnotationsTabPane.class);
    }

    public StatsTabPane statsTabPane() {
        return find(StatsTabPane.class);
    }

    public RecordingTabPane recordingTabPane() {
        return find(RecordingTabPane.class);
    }

    public TriggeringTabPane triggeringTabPane() {
        return find(TriggeringTabPane.class);
    }

    public OutputTabPane outputTabPane() {
        return find(OutputTabPane.class);
    }

    private <T> T find(Class<T> type) {
        for (TabHeader header : headers.values()) {
            if (type.isInstance(header.content))
                return type.cast(header.content);
        }
        // Returns the first content of the given type, or null when no such tab was created, so
        // callers must check.
        return null;
    }

    private List<TabHeader> headersOf(PaneSide side) {
        List<TabHeader> list = new ArrayList<>();
        headers.values().stream().filter(header -> header.side == side).forEach(list::add);
        return list;
    }

    /**
     * A tab pane with its divider and the toggle group of its tab buttons.
     */
    private static final class PaneSide {
        private final TabPane tabPane;
        private final Pane divider;
        private final ToggleGroup toggleGroup = new ToggleGroup();
        private final boolean isLeft;
        private double expandedWidth = DEFAULT_WIDTH;
        /**
         * The screen x and the width are recorded on mouse press, so each drag step is measured
         * from the start of the drag rather than added up.
         */
        private double dragStartX;
        private double dragStartWidth;

        private PaneSide(TabPane tabPane, Pane divider, Side side) {
            this.tabPane = tabPane;
            this.divider = divider;
            this.isLeft = side == Side.LEFT;
            tabPane.setSide(side);
            tabPane.getStylesheets().add(TabManager.class.getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm());
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // Every selection change, including a change to no selection, re-applies the width.
            toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> applyWidth());

            divider.setCursor(Cursor.H_RESIZE);
            divider.setOnMousePressed(event -> {
                dragStartX = event.getScreenX();
                dragStartWidth = expandedWidth;
            });
            divider.setOnMouseDragged(event -> {
                // A collapsed pane cannot be resized; its stored width is kept for the next time
                // it opens.
                if (toggleGroup.getSelectedToggle() == null)
                    return;
                double dx = event.getScreenX() - dragStartX;
                // Dragging right widens the left pane and narrows the right one. Example: from
                // 330, a 100 px drag to the right gives 430 on the left and 230 on the right. A
                // 700 px drag on the left gives 1030, which is clamped to 900.
                double width = isLeft ? dragStartWidth + dx : dragStartWidth - dx;
                expandedWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width));
                applyWidth();
            });
            // Hidden and unmanaged until createTab adds a tab, so an empty side takes no space.
            setPresent(false);
        }

        private void setPresent(boolean present) {
            tabPane.setVisible(present);
            tabPane.setManaged(present);
            divider.setVisible(present);
            divider.setManaged(present);
        }

        private void applyWidth() {
            // Min, pref and max are all set, so the HBox can neither grow nor shrink the pane away
            // from this width.
            double width = toggleGroup.getSelectedToggle() == null ? COLLAPSED_WIDTH : expandedWidth;
            tabPane.setMinWidth(width);
            tabPane.setPrefWidth(width);
            tabPane.setMaxWidth(width);
        }
    }

    /**
     * The rotated header button of one tab; passes tab selection on to the tab's content.
     */
    private static final class TabHeader extends ChartWindowTabPaneController {
        private final TabContent content;
        private final PaneSide side;
        private final Tab tab;

        private TabHeader(TabContent content, PaneSide side, Tab tab) {
            this.content = content;
            this.side = side;
            this.tab = tab;
            // Passes this side's toggle group, which the header shares with the other headers of
            // the same side.
            initTab(side.toggleGroup, side.tabPane, tab);
        }

        private void select() {
            // Selecting the tab the pane already shows fires no selection change, so the content
            // is told directly.
            boolean alreadySelected = side.tabPane.getSelectionModel().getSelectedItem() == tab;
            tabButton.setSelected(true);
            showTab();
            if (alreadySelected)
                content.onTabSelected(true);
        }

        @Override
        protected void updateDisplay(boolean selected) {
            // Forwards each selection change reported through this override to the tab's content.
            content.onTabSelected(selected);
        }
    }
}
