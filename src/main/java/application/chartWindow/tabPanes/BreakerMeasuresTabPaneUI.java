package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

/**
 * FXML controller of the Breaker Measures tab; BreakerMeasureTabPane fills the VBox.
 */
public class BreakerMeasuresTabPaneUI {

    @FXML
    protected VBox anchorPaneVBox;

    protected void initialiseAnchorPane() {
        anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        anchorPaneVBox.setSpacing(5);
        anchorPaneVBox.setStyle("-fx-background-color: -fx-quarch-color-002;");
    }
}
