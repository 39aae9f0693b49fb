/*
 * Provides the "Summary" tab. It loads its FXML and hands the chart window controller to the UI
 * controller, which builds the real-time channel values view. Every tab lifecycle hook is empty,
 * so the content is built once and then left alone.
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

public class SummaryTabPane implements TabContent {

    private final SummaryTabPaneUI controller;

    /**
     * Loads SummaryTabPaneUI.fxml and casts the loader's controller. An IOException from reading
     * the file is rethrown as a RuntimeException, so the constructor either fully succeeds or
     * throws.
     */
    public SummaryTabPane(ChartWindowController chartWindowController){

        URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/SummaryTabPaneUI.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();

        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());

        fxmlLoader.setLocation(url);

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try (InputStream fxmlStream = url.openStream()) {
            fxmlLoader.load(fxmlStream);
            controller = (SummaryTabPaneUI) fxmlLoader.getController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Runs after loading, because the FXML must have injected anchorPaneVBox before the
        // controller can fill it.
        controller.initialiseAnchorPane(chartWindowController);
    }

    @Override
    public String getName() {
        return "Summary";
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
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {

    }

    @Override
    public void disableAll() {

    }

    /**
     * Gives other code the FXML controller directly, so they can reach its anchorPaneVBox.
     */
    public SummaryTabPaneUI getController() {
        return controller;
    }

}
