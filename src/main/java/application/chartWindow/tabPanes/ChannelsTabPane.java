/*
 * Loads the channels tab from FXML and hands the chart window controller to its controller, whose
 * apChannelsTabDetails node becomes the tab's content. Apart from the name and the content node,
 * every TabContent hook is empty, so the tab does nothing on selection, reset or control
 * disabling.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

public class ChannelsTabPane implements TabContent {
    protected ChannelsTabPaneUI controller;

    public ChannelsTabPane(ChartWindowController chartWindowController) {
        final URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/ChannelsTabPaneUI.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();

        // The shared default class loader is only set when none has been set yet.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        // An IOException while loading is rethrown unchecked, so initialiseAnchorPane only runs on
        // a successfully loaded controller.
        try (InputStream fxmlStream = url.openStream()) {
            fxmlLoader.load(fxmlStream);
            this.controller = fxmlLoader.getController();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        controller.initialiseAnchorPane(chartWindowController);
    }

    @Override
    public String getName() {
        return "Channels";
    }

    @Override
    public Node getContentNode() {
        return this.controller.apChannelsTabDetails;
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
