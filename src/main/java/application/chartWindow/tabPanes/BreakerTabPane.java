/*
 * Builds the breaker control tab as a vertical stack of collapsible panels, all driving the
 * BreakerController of one virtual device. The signals/sources and hot-swap panels are always
 * added first and share one BreakerControlsWindow owned by the primary stage. That window is
 * closed by a task registered with the chart window's shutdown. The glitching, triggering, power
 * injection sync and lane width panels follow in that order, each added only when the device's
 * features report support for it. The content is fixed at construction, so the lifecycle hooks do
 * nothing.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.base.TabContent;

import breaker.controller.BreakerController;
import breaker.model.support.Features;
import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;
import breaker.view.lane.LanePanel;
import breaker.view.powerinject.PowerInjectionSyncPanel;
import breaker.view.signals.SourcesPanel;
import breaker.view.triggering.TriggeringPanel;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import device.virtualDevice.VirtualDevice;

public class BreakerTabPane implements TabContent {

    private final BreakerController breakerController;
    /**
     * Root node of the tab; panels are appended in build order, which is also their top-to-bottom
     * order on screen.
     */
    private final VBox anchorPaneVBox = new VBox();

    public BreakerTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
        this.anchorPaneVBox.setStyle("-fx-background-color : -fx-quarch-color-002;");
        this.anchorPaneVBox.setSpacing(5);
        this.anchorPaneVBox.setPadding(new Insets(5));
        // Assigned before any build method runs, because each of them passes breakerController to
        // the panel it creates.
        this.breakerController = virtualDevice.getBreakerController();

        final BreakerControlsWindow breakerControlsWindow = new BreakerControlsWindow(breakerController, Globals.primaryStage);

        buildSourcePane(breakerControlsWindow);
        buildHotSwapPane(breakerControlsWindow);
        // Registering close here ties the shared controls window's lifetime to the chart window's
        // shutdown.
        chartWindowController.registerOnShutdownTask(breakerControlsWindow::close);

        // Features are read once, so the set of optional panels is decided at construction.
        final Features features = breakerController.getBreakerSupport().getFeatures();

        // Example: a device that supports only triggering and lane width gets four panels, in this
        // order: signals and sources, hot-swap, triggering, lane width.
        if (features.supportsGlitch())
            buildGlitchPane();

        if (features.supportsTriggering())
            buildTriggeringPane();

        if (features.supportsPowerInjectionSync())
            buildPowerInjectionSyncPane();

        if (features.supportsLaneWidth())
            buildLaneWidthPane();
    }

    private void buildSourcePane(BreakerControlsWindow breakerControlsWindow) {
        final SourcesPanel sourcesPanel = new SourcesPanel(breakerController, breakerControlsWindow);
        // Every build method follows this pattern: wrap the panel's pane in a TitledPane, turn off
        // its animation so expanding and collapsing happen instantly, and append it to
        // anchorPaneVBox.
        final TitledPane sourcesTitledPane = new TitledPane("Signals and Sources", sourcesPanel.getPane());
        sourcesTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(sourcesTitledPane);
    }
    private void buildHotSwapPane(BreakerControlsWindow breakerControlsWindow) {
        final HotSwapPanel hotSwapPanel = new HotSwapPanel(breakerController, breakerControlsWindow, false);
        final TitledPane hotSwapTitledPane = new TitledPane("Hot-Swap", hotSwapPanel.getPane());
        hotSwapTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(hotSwapTitledPane);
    }

    private void buildGlitchPane() {
        final GlitchingPanel glitchingPanel = new GlitchingPanel(breakerController);
        final TitledPane glitchingTitledPane = new TitledPane("Signal Glitching", glitchingPanel.getPane());
        glitchingTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(glitchingTitledPane);
    }

    private void buildTriggeringPane() {
        final TriggeringPanel triggeringPanel = new TriggeringPanel(breakerController);
        final TitledPane triggeringTitledPane = new TitledPane("Triggering", triggeringPanel.getPane());
        triggeringTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(triggeringTitledPane);
    }

    private void buildPowerInjectionSyncPane() {
        final PowerInjectionSyncPanel powerInjectionSyncPanel = new PowerInjectionSyncPanel(breakerController);
        final TitledPane powerInjectSyncTitledPane = new TitledPane("Power Injection Sync", powerInjectionSyncPanel.getPane());
        powerInjectSyncTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(powerInjectSyncTitledPane);
    }

    private void buildLaneWidthPane() {
        final LanePanel laneWidthPanel = new LanePanel(breakerController);
        final TitledPane laneWidthTitledPane = new TitledPane("Lane Width", laneWidthPanel.getPane());
        laneWidthTitledPane.setAnimated(false);
        anchorPaneVBox.getChildren().add(laneWidthTitledPane);
    }

    @Override
    public String getName() {
        return "Breaker";
    }

    @Override
    public Node getContentNode() {
        return anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {
    }

    @Override
    public void onTabSelected(boolean selected) {

    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {

    }

    @Override
    public void disableAll() {

    }
}
