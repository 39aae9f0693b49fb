/*
 * Fills the Summary tab's FXML-injected VBox with a title and a ChannelValuesUI node built from
 * the chart window controller. The VBox is cleared before these are added, so whatever the FXML
 * put in it is replaced.
 */
package application.chartWindow.tabPanes;

import cursorValues.ChannelValuesUI;

import application.ChartWindowController;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class SummaryTabPaneUI {
    @FXML
    protected VBox anchorPaneVBox;

    /**
     * Must be called after FXML loading, because anchorPaneVBox is null until injection. Each call
     * clears the children and builds a new title box and ChannelValuesUI.
     */
    protected void initialiseAnchorPane(ChartWindowController chartWindowController) {

        this.anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        this.anchorPaneVBox.setSpacing(5);
        this.anchorPaneVBox.setStyle("-fx-background-color: -fx-quarch-color-002;");

        VBox titleVBox = new VBox();
        TabTitleBox tabTitleBox = new TabTitleBox("Real-Time Values",
                "View real-time values for each channel while recording");
        titleVBox.setSpacing(3);
        BorderPane borderPane = tabTitleBox.titleBorderPane();
        titleVBox.getChildren().add(borderPane);

        ChannelValuesUI channelValuesUI = new ChannelValuesUI(chartWindowController);

        this.anchorPaneVBox.getChildren().clear();
        this.anchorPaneVBox.getChildren().add(tabTitleBox.titleBorderPane());
        this.anchorPaneVBox.getChildren().add(channelValuesUI.getNode());

    }
}
