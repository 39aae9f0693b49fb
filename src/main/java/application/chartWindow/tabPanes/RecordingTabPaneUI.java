/*
 * Holds the recording tab's controls, which an FXML loader injects into the @FXML fields; there is
 * no logic here, so code reading these fields must run after loading, since before that every
 * field is null.
 */
package application.chartWindow.tabPanes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RecordingTabPaneUI {


	@FXML public VBox anchorPaneVBox;

	/**
	 * Collapsible sections of the tab; the trigger controls declared below sit alongside
	 * tpRecordTrigger.
	 */
	@FXML protected TitledPane tpMemory;

	@FXML protected TitledPane tpRecordTrigger;

	@FXML protected Spinner<Integer> preTriggerSpin; 
	@FXML protected Label preTriggerLabel;

	/**
	 * When the checkbox is ticked, the text field's number and the chosen unit together give a
	 * recording time limit; the loop-recording trio below is grouped the same way.
	 */
	@FXML protected CheckBox cbSetMaxRecordingTime;
	@FXML protected TextField tfRecordingTime;		
	@FXML protected ChoiceBox<String> cbMaxRecordingTimeUnits;
	@FXML protected CheckBox cbEnableLoopRecording;
	@FXML protected TextField tfWindowTimeLoopRecording;
	@FXML protected ChoiceBox<String> cbTimeUnitsLoopRecording;
	@FXML protected Button loopRecordingInfoButton;

	@FXML protected ChoiceBox<String> recordTriggerSelectorCB;
	@FXML protected ChoiceBox<String> recordTriggerTypeCB;
	@FXML protected CheckBox recordTriggerStateCB;
	@FXML protected HBox triggerChannelEnableContainer;


}
