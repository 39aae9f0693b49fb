/*
 * Holds the time format choice, start and end fields, min and max time labels and OK and Cancel
 * buttons injected from the FXML; package-private so TimelineBetweenTimes can reach them.
 */
package timeline;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller of TimelineBetweenTimes.fxml; TimelineBetweenTimes fills and handles the controls.
 */
public class TimelineBetweenTimesController {
    @FXML
    ChoiceBox<String> cbTimeFormat;
    @FXML
    TextField tfStartTime;
    @FXML
    TextField tfEndTime;
    @FXML
    Label labelMinTime;
    @FXML
    Label labelMaxTime;
    @FXML
    Button btnOK;
    @FXML
    Button btnCancel;
}
