/*
 * Holds the nodes injected from the Triggering tab's FXML layout, exposing the container publicly
 * and the rest to the same package, with getters for the auto-annotation panes.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class TriggeringTabPaneUI {
	
	@FXML public VBox titledPanesVBox;
	
	@FXML protected TitledPane triggerOutTitledPane;
	@FXML protected ChoiceBox<String> triggerOutActionCB;
	
    @FXML protected GridPane thresholdTriggerPane;
	@FXML protected TitledPane triggerTableTitledPane;
	
	@FXML protected TitledPane autoAnnoTitledPane;
	@FXML protected AnchorPane autoAnnoAnchorPane;
	@FXML protected VBox autoAnnoVBox;

	public TitledPane getAutoAnnoTitledPane() {
		return autoAnnoTitledPane;
	}

	public AnchorPane getAutoAnnoAnchorPane() {
		return autoAnnoAnchorPane;
	}

	public VBox getAutoAnnoVBox() {
		return autoAnnoVBox;
	}
}
