/*
 * Controller for the annotations tab; once FXML has injected outerContainer, initialise builds a
 * three-row grid holding a title bar, annotation buttons and an annotation list.
 * setChartWindowController and setAnnotations must be called before initialise, because it passes
 * both values to the navigation and controls it creates. refresh and getAnnotationsNavigation
 * depend on that navigation already existing. Record numbers the user picks in the list are
 * forwarded to the chart window, and the title bar's config button opens the navigation's settings
 * pop-over.
 */
package application.chartWindow.tabPanes;

import annotations.AnnotationControls;
import annotations.Annotations;
import annotations.AnnotationsNavigation;
import annotations.AnnotationsTabPopOver;

import application.ChartWindowController;

import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

public class AnnotationsTabPaneUI {

    @FXML
    protected GridPane outerContainer;

    private AnnotationsNavigation annotationsNavigation;
    private ObjectProperty<Annotations> annotations;
    private TabTitleBox tabTitleBox;

    private ChartWindowController chartWindowController;

    public AnnotationsTabPaneUI() {
    }

    public void setChartWindowController(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
    }


    public void setAnnotations(ObjectProperty<Annotations> annotations) {
        this.annotations = annotations;
    }

    public AnnotationsNavigation getAnnotationsNavigation() {
        return annotationsNavigation;
    }

    public void initialise() {
        annotationsNavigation = new AnnotationsNavigation(chartWindowController, annotations);

        // When the user picks an entry, the chosen record number is converted to a long and the
        // chart jumps to that record.
        annotationsNavigation.userSelectedRecordNumber.addListener((observable, oldValue, newValue) -> {
            final long clickRecNo = newValue.longValue();
            chartWindowController.gotoRecNumber(clickRecNo);
        });

        // A single column that always grows lets every row span the full width of the grid.
        final ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        outerContainer.getColumnConstraints().add(columnConstraints);

        // Row 0 (the title) keeps its natural height, row 1 (the buttons) is capped at 24 pixels,
        // and row 2 (the list) takes the remaining vertical space.
        final RowConstraints row1Constraints = new RowConstraints();
        row1Constraints.setVgrow(Priority.NEVER);

        final RowConstraints row2Constraints = new RowConstraints();
        row2Constraints.setVgrow(Priority.ALWAYS);
        row2Constraints.setPrefHeight(24.0);
        row2Constraints.setMaxHeight(24.0);

        final RowConstraints row3Constraints = new RowConstraints();
        row3Constraints.setVgrow(Priority.ALWAYS);

        outerContainer.getRowConstraints().addAll(row1Constraints, row2Constraints, row3Constraints);
        outerContainer.setVgap(5.0);
        // Insets run top, right, bottom, left, so the grid has 5-pixel padding everywhere except
        // the bottom.
        outerContainer.setPadding(new Insets(5, 5, 0, 5));
        outerContainer.setStyle("-fx-background-color : -fx-quarch-color-002;");

        final AnnotationsTabPopOver annotationsTabPopOver = annotationsNavigation.getAnnotationsTabPopOver();
        // The callback reads tabTitleBox only when the button is clicked, and by then the
        // assignment just below has run.
        final ConfigButtonCallback configButtonCallback = new ConfigButtonCallback(annotationsTabPopOver);
        tabTitleBox = new TabTitleBox(
                "User Annotations", "View and manage user annotations on the trace",
                "Annotations settings", configButtonCallback);

        final AnnotationControls annotationControls = new AnnotationControls(chartWindowController, annotations);

        // These row indices match the three RowConstraints added above, in the same order.
        outerContainer.addRow(0, tabTitleBox.titleBorderPane());
        outerContainer.addRow(1, annotationControls.getAllButtonsContainer());
        outerContainer.addRow(2, annotationsNavigation.getPane());
    }

    /**
     * Requires initialise to have run first, because annotationsNavigation is null until then.
     */
    public void refresh() {
        annotationsNavigation.refreshAnnotationListItems();
    }

    /**
     * Opens the settings pop-over anchored to the title box's config button; call returns null
     * because the Void result carries no value.
     */
    private class ConfigButtonCallback implements Callback<ActionEvent, Void> {

        private final AnnotationsTabPopOver annotationsTabPopOver;

        public ConfigButtonCallback(AnnotationsTabPopOver annotationsTabPopOver) {
            this.annotationsTabPopOver = annotationsTabPopOver;
        }

        @Override
        public Void call(ActionEvent param) {
            annotationsTabPopOver.show(tabTitleBox.getConfigButton());
            return null;
        }
    }
}
