/*
 * Connects the loop-recording controls of the recording tab's UI controller to the shared
 * LoopRecordingManager. The constructor styles the info button, writes default settings into both
 * the controls and the manager, and then attaches listeners. The enable checkbox switches the
 * manager and the window and unit inputs on or off. The window text is validated and pushed on
 * focus loss, on Enter and when the unit changes, and the info button opens a popover that
 * explains the mode.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.validators.DoubleValueTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import dataSource.LoopRecordingManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.Circle;

import org.controlsfx.control.PopOver;

public class LoopRecording
{
    protected RecordingTabPane recordingTabPane;

    public LoopRecording(RecordingTabPane recordingTabPane) {
        this.recordingTabPane = recordingTabPane;
        buildInfoButton();
        initialise();
        addListener();
    }

    private void buildInfoButton()
    {
        // The final size is 20x20 px: the min and max sizes are clamped to twice the radius after
        // the 30 px size calls, and the circle shape makes the button round.
        RecordingTabPaneUI controller = this.recordingTabPane.controller;
        Button infoButton = controller.loopRecordingInfoButton;

        double radius = 10;
        Circle circle = new Circle(radius);
        circle.setStyle( "-fx-fill: -fx-focus-color" );
        circle.relocate( 0, 0 );

        double buttonWH = 30;
        infoButton.setPrefWidth( buttonWH );
        infoButton.setPrefHeight( buttonWH );
        infoButton.setMaxWidth( buttonWH );
        infoButton.setMaxHeight( buttonWH );

        infoButton.setOnAction( e-> info() );

        infoButton.setStyle( "-fx-fill: -fx-focus-color" );
        infoButton.setShape(circle);
        infoButton.setMinSize(2*radius,  2.0*radius);
        infoButton.setMaxSize(2*radius,  2.0*radius);

        String size = String.valueOf(2 * radius);
        // This call replaces the inline style set above; with radius 10 the string carries
        // "10.0px" for the radius and "20.0px" for the min and max sizes.
        infoButton.setStyle("-fx-background-radius: "+radius+"px; -fx-min-width: "+size+"px; -fx-min-height: "+size+"px; -fx-max-width: "+size+"px; -fx-max-height: "+size+"px; -fx-background-color: -fx-focus-color;"
            + "-fx-background-insets: 0px; -fx-padding: 0px;");
    }

    /**
     * Runs before addListener, so these defaults (disabled, a 10 S window) go straight to the
     * manager rather than through the change listeners; the window field and unit box stay
     * disabled until the checkbox is ticked.
     */
    private void initialise() {

        RecordingTabPaneUI controller = this.recordingTabPane.controller;
        LoopRecordingManager loopRecordingManager = LoopRecordingManager.getInstance();

        controller.cbEnableLoopRecording.setSelected(false);
        controller.tfWindowTimeLoopRecording.setDisable(true);
        controller.cbTimeUnitsLoopRecording.setDisable(true);
        controller.tfWindowTimeLoopRecording.setText("10");
        loopRecordingManager.setTimeWindow(10);
        controller.cbTimeUnitsLoopRecording.getItems().addAll("uS", "mS", "S");
        controller.cbTimeUnitsLoopRecording.getSelectionModel().select("S");
        loopRecordingManager.setTimeUnit("S");
        loopRecordingManager.setEnabled(false);
    }

    private void addListener() {

        LoopRecordingManager loopRecordingManager = LoopRecordingManager.getInstance();

        // Keeps the manager's enabled flag and the enabled state of both window inputs in step
        // with the checkbox.
        this.recordingTabPane.controller.cbEnableLoopRecording.selectedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                loopRecordingManager.setEnabled(newValue);
                recordingTabPane.controller.tfWindowTimeLoopRecording.setDisable( !newValue );
                recordingTabPane.controller.cbTimeUnitsLoopRecording.setDisable( !newValue );
            }
        });

        // Acts only when the field loses focus. The validator, with bounds 1e-6 and 1e6, returns
        // null for input it rejects; the field is then outlined in red and the manager keeps its
        // previous window. Accepted input clears the red style and sends both the window and the
        // currently selected unit.
        this.recordingTabPane.controller.tfWindowTimeLoopRecording.focusedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if(newValue == false)
                {
                    String value = recordingTabPane.controller.tfWindowTimeLoopRecording.getText().trim();
                    TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator( 1e-6, 1e6 );
                    value = textFieldValidator.validateUserInput( value );
                    if (value == null)
                    {
                        recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                        return;
                    }

                    recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle(null);
                    // The validated string is parsed here, so only text the validator returned
                    // reaches the manager.
                    double winTime = Double.parseDouble( value );
                    loopRecordingManager.setTimeWindow( winTime );
                    String winTimeUnits = recordingTabPane.controller.cbTimeUnitsLoopRecording.getSelectionModel().getSelectedItem();
                    loopRecordingManager.setTimeUnit( winTimeUnits );
                }
            }
        });

        // Same validation and update as on focus loss, triggered when Enter is released so the
        // value applies without leaving the field.
        this.recordingTabPane.controller.tfWindowTimeLoopRecording.setOnKeyReleased( event -> {
                if( event.getCode() == KeyCode.ENTER )
                {
                    String value = recordingTabPane.controller.tfWindowTimeLoopRecording.getText().trim();
                    TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator( 1e-6, 1e6 );
                    value = textFieldValidator.validateUserInput( value );
                    if (value == null)
                    {
                        recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                        return;
                    }

                    recordingTabPane.controller.tfWindowTimeLoopRecording.setStyle(null);
                    double winTime = Double.parseDouble( value );
                    loopRecordingManager.setTimeWindow( winTime );
                    String winTimeUnits = recordingTabPane.controller.cbTimeUnitsLoopRecording.getSelectionModel().getSelectedItem();
                    loopRecordingManager.setTimeUnit( winTimeUnits );
                }
            }
        );

        // Pushes the new unit, then sends the window again if the text passes the same check as
        // on focus loss and Enter.
        this.recordingTabPane.controller.cbTimeUnitsLoopRecording.getSelectionModel().selectedItemProperty().addListener(
            new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {
                    loopRecordingManager.setTimeUnit(newSelection);
                    String winTimeStr = new DoubleValueTextFieldValidator( 1e-6, 1e6 ).validateUserInput(
                            recordingTabPane.controller.tfWindowTimeLoopRecording.getText().trim() );
                    // When the text is rejected, only the unit is updated, and unlike the other
                    // two paths the field's style is left as it is.
                    if (winTimeStr == null)
                        return;
                    double winTime = Double.parseDouble(winTimeStr);
                    loopRecordingManager.setTimeWindow(winTime);
                }
            });
    }

    /**
     * Builds a new popover on every click and anchors it to the info button.
     */
    private void info()
    {
        InfoPopup infoPopup = new InfoPopup(  );
        infoPopup.show(recordingTabPane.controller.loopRecordingInfoButton);
    }

    /**
     * Read-only help text shown in a ControlsFX PopOver; it hides on Escape or when the user
     * clicks elsewhere, and it can be detached from its owner.
     */
    static class InfoPopup {

        private PopOver popOver;
        private TextArea textArea;

        public InfoPopup() {
            buildUI();
        }

        private void buildUI() {
            buildTextArea();
            // The text area must be built first because it becomes the popover's content.
            popOver = new PopOver(textArea);
            popOver.setTitle( "" );
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated( false );
            popOver.setHideOnEscape( true );
            popOver.setDetachable( true );
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_BOTTOM);
            popOver.setAutoHide( true );
        }

        private void buildTextArea() {
            textArea = new TextArea();
            textArea.setEditable( false );
            textArea.setPadding(new Insets(5, 5, 5, 5));
            textArea.setWrapText( true );
            textArea.setPrefWidth( 300 );
            // Fixed preferred size in which the wrapped help text is laid out; the text area is
            // not editable, so the text is display only.
            textArea.setPrefHeight( 340 );

            String text = "This recording mode operates similar to an oscilloscope. When enabled, you specify a length of time to keep. Any data older " +
                    "than this will be discarded.\n\n";
            text += "With this, you can record for a long period of time without filling your disk. When you choose to stop the recording, the data can " +
                    "be saved or manipulated exactly the same as a regular recording.\n\n";
            text += "To enable windowed recording mode, check the Enable checkbox. Enter a time window value and select either second (S), milli-second (mS) or " +
                    "micro-second (uS) time units. Then select a sample rate and click Record in the same way as with standard recording. " +
                    "To return to standard recording, de-select the Enable checkbox.";

            textArea.setText( text );
        }

        public void show(Node owner) {
            popOver.show(owner);
        }
    }

}
