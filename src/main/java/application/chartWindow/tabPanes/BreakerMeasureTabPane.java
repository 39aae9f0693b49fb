/*
 * Builds the breaker measurements tab: it loads an FXML controller and fills its VBox with a title
 * bar and a measurement panel for the given virtual device. The panel gets a live measurement
 * worker only when the device is a BreakerMeasureDevice. Tab selection is forwarded to the panel
 * so it knows when it is visible, and the title bar's config button opens the panel's settings
 * pop-over.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.base.TabContent;

import breaker.controller.BreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.view.measurement.MeasurementPanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

public class BreakerMeasureTabPane implements TabContent {
    protected BreakerMeasuresTabPaneUI controller;
    private MeasurementPanel measurementPanel;
    private TabTitleBox tabTitleBox;

    public BreakerMeasureTabPane(VirtualDevice virtualDevice) {
        final URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/BreakerMeasuresTabPaneUI.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();

        // The shared default class loader is only set when no loader has set one yet.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try (InputStream fxmlStream = url.openStream()) {
            fxmlLoader.load(fxmlStream);
            this.controller = fxmlLoader.getController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        final BreakerController breakerController = virtualDevice.getBreakerController();
        this.tabTitleBox = new TabTitleBox(
                "Breaker Measurements",
                "View basic measurements from the breaker",
                "Breaker measurement settings",
                event -> {
                    measurementPanel.getMeasurementPanelPopOver().show(tabTitleBox.getConfigButton());
                    return null;
                });

        // Any other device type gets a null worker, so its panel is built with no live measurement
        // source.
        if (virtualDevice instanceof final BreakerMeasureDevice breakerMeasureDevice) {
            final LiveMeasurementWorker measurementWorker = breakerMeasureDevice.getLiveMeasurementWorker();
            this.measurementPanel = new MeasurementPanel(breakerController, measurementWorker);
        } else {
            this.measurementPanel = new MeasurementPanel(breakerController, null);
        }

        // The children are added after initialiseAnchorPane, title bar first and then the panel,
        // which puts the title above the measurements.
        controller.initialiseAnchorPane();
        controller.anchorPaneVBox.getChildren().addAll(tabTitleBox.titleBorderPane(), measurementPanel.getNode());
    }

    @Override
    public String getName() {
        return "Breaker Measures";
    }

    @Override
    public Node getContentNode() {
        return controller.anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {

    }

    @Override
    public void onTabSelected(boolean selected) {
        // Selection and deselection are both forwarded, so the panel can react to being hidden as
        // well as shown.
        measurementPanel.onChangeVisible(selected);
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {

    }

    @Override
    public void disableAll() {
    }
}
