package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.EnableType;

import javafx.scene.Node;

/**
 * One tab of the chart window's tab panes. TabManager shows the content node and forwards the
 * selection, default-state and disable events to it.
 */
public interface TabContent {

    String getName();

    Node getContentNode();

    void onSetToDefaultState();

    void onTabSelected(boolean selected);

    void onControlsDisable(EnableType enableType, boolean disabled);

    void disableAll();
}
