/*
 * Loads the annotations tab layout from FXML and connects its controller to the chart window
 * controller and the shared annotations property. The constructor works in a fixed order: it loads
 * the layout, hands the controller its chart window controller and annotations, and then calls
 * initialise, which builds the navigation that refresh and showAtAnnotation rely on. After
 * construction, only tab selection and scrolling to an annotation reach the controller.
 */
package application.chartWindow.tabPanes;

import annotations.Annotation;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

public class AnnotationsTabPane implements TabContent {

    private final ChartWindowController chartWindowController;
    private final AnnotationsTabPaneUI controller;

    public AnnotationsTabPane(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;

        final URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/AnnotationsTabPaneUI.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();

        // The default class loader is shared by every FXMLLoader, so it is only filled in when
        // nothing has set it yet.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        // An IOException while reading the FXML is rethrown unchecked, so construction fails
        // instead of leaving controller unset.
        try (InputStream fxmlStream = url.openStream()) {
            fxmlLoader.load(fxmlStream);
            this.controller = fxmlLoader.getController();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        controller.setChartWindowController(this.chartWindowController);
        controller.setAnnotations(this.chartWindowController.getAnnotationsObjectProperty());
        controller.initialise();
    }

    @Override
    public String getName() {
        return "Annotations";
    }

    @Override
    public Node getContentNode() {
        return this.controller.outerContainer;
    }

    @Override
    public void onSetToDefaultState() {
    }

    /**
     * The annotation list is refreshed on every call, whether the tab is being selected or
     * deselected.
     */
    @Override
    public void onTabSelected(boolean selected) {
        controller.refresh();
    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
    }

    @Override
    public void disableAll() {
    }

    public void showAtAnnotation(Annotation annotation) {
        controller.getAnnotationsNavigation().scrollToAnnotation(annotation);
    }
}
