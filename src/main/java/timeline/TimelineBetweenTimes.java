/*
 * Shows a modal dialog where the user types a start and end time in a chosen unit and, on OK,
 * applies them as a fixed location through the main chart's window location manager. show loads
 * the stage and controller from FXML, attaches the unit and button handlers, fills the fields and
 * then blocks in showAndWait until the dialog is hidden. Changing the unit converts the typed
 * times and the min/max labels into the new unit. The unit in use when OK succeeds is stored on
 * the context menu and selected again the next time the dialog opens.
 */
package timeline;

import application.ChartWindowController;
import application.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import properties.AppProperties;

public class TimelineBetweenTimes {

	private final WindowLocationManager locationManager;
	private final DurationStringFormat durationStringFormat;
	private Stage stage;
	private TimelineBetweenTimesController controller = null;
	private final MainChartTimelineContextMenu mainChartTimelineContextMenu;

	public TimelineBetweenTimes(final ChartWindowController chartWindowController, final MainChartTimelineContextMenu mainChartTimelineContextMenu) {
		this.locationManager = chartWindowController.getMainChartWindowLocationManager();
		this.mainChartTimelineContextMenu = mainChartTimelineContextMenu;

		// The time precision is read once here, so later changes to the setting do not affect an
		// open instance.
		durationStringFormat = new DurationStringFormat(AppProperties.getInstance().getxAxisTimePrecision());
	}

	public void show() {
		// Order matters: initialise creates the stage and controller that addListeners and
		// initialSelection use; if loading fails on the first show, those calls hit a null
		// controller.
		initialise();
		addListeners();
		// Called a second time, now with the listener attached; selecting the unit that is already
		// selected does not change the selected item, so the fields are just rewritten from the
		// current location.
		initialSelection();
		// Blocks until OK, Cancel or the window close button hides the stage.
		stage.showAndWait();
	}

	public void hide() {
		stage.hide();
	}

	private void initialise() {
		final URL url = getClass().getResource("TimelineBetweenTimes.fxml");
		final FXMLLoader fxmlLoader = new FXMLLoader();
		// check if FXMLLoader has no ClassLoader
		if (FXMLLoader.getDefaultClassLoader() == null) {
			// Lets the loader find the controller class named in the FXML when no default class
			// loader has been set.
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}
		// The location is set as well as the stream so that relative references in the FXML
		// resolve against the file's URL.
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try (InputStream fxmlStream = url.openStream()) {
			final AnchorPane root = fxmlLoader.load(fxmlStream);
			final Scene scene = new Scene(root);
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Time Range Selection");
			stage.setScene(scene);
			stage.initOwner(Globals.primaryStage);
			stage.setResizable(false);

			stage.setOnCloseRequest(event -> hide());

			// Owner and modality must be set before the stage is first shown; APPLICATION_MODAL
			// blocks input to the application's other windows while the dialog is open.
			stage.initModality(Modality.APPLICATION_MODAL);
		} catch (final IOException e) {
			e.printStackTrace();
			return;
		}

		// getController only returns the controller after load has run.
		controller =  fxmlLoader.getController();
		// These strings are the unit keys passed to DurationStringFormat for parsing and
		// formatting.
		controller.cbTimeFormat.getItems().addAll("nS", "uS", "mS", "S", "hms");

		initialSelection();
	}

	private void addListeners() {

		// Typed text is parsed with the old unit and formatted with the new one, so the time it
		// stands for stays the same.
		controller.cbTimeFormat.getSelectionModel().selectedItemProperty().addListener(
				(observableValue, oldString, newString) -> {

					// Recalculate the min and max times for the selected units.
					final Duration minimumExtent = locationManager.getMinimumExtent();
					final Duration maximumExtent = locationManager.getMaximumExtent();
					final String minTimeOutput = durationStringFormat.inputStringFromDuration(minimumExtent, newString);
					final String maxTimeOutput = durationStringFormat.inputStringFromDuration(maximumExtent, newString);

					// Convert the user input start and end time.
					String startTime = controller.tfStartTime.getText();
					// Empty or unparsable text is left unchanged.
					if(startTime != null && !startTime.isEmpty()) {
						// Parse the old start time to a duration.
						final Duration duration = durationStringFormat.parseDurationFromInputString(startTime, oldString);
						if(duration != null) {
							// Format the duration into the start text box.
							final String revisedStartTime = durationStringFormat.inputStringFromDuration(duration, newString);
							controller.tfStartTime.setText(revisedStartTime);
						}
					}

					String endTime = controller.tfEndTime.getText();
					if(endTime != null && !endTime.isEmpty()) {
						// Parse the old end time to a duration.
						final Duration duration = durationStringFormat.parseDurationFromInputString(endTime, oldString);
						if(duration != null) {
							// Format the duration into the end text box.
							final String revisedEndTime = durationStringFormat.inputStringFromDuration(duration, newString);
							controller.tfEndTime.setText(revisedEndTime);
						}
					}

					// The extent labels are recomputed from the location manager in the new unit,
					// not converted from their old text.
					controller.labelMinTime.setText(minTimeOutput);
					controller.labelMaxTime.setText(maxTimeOutput);
				}
		);

		controller.btnOK.setOnAction(event -> ok());
		controller.btnCancel.setOnAction(event -> hide());
	}

	private void initialSelection() {

		// The first opening defaults to nS; later openings reuse the unit saved by the last
		// successful OK.
		if(mainChartTimelineContextMenu.getTimelineBetweenTimesPreviousSelection() == null) {
			controller.cbTimeFormat.getSelectionModel().select("nS");
		} else {
			controller.cbTimeFormat.getSelectionModel().select(mainChartTimelineContextMenu.getTimelineBetweenTimesPreviousSelection());
		}

		final String selectedFormat = controller.cbTimeFormat.getSelectionModel().getSelectedItem();

		final WindowLocation location = locationManager.getCurrentWindowLocation();
		// The fields start from the chart's current window location, not from text typed in an
		// earlier opening.
		final String startTimeValue = durationStringFormat.inputStringFromDuration(location.getStartTime(), selectedFormat);
		final String endTimeValue = durationStringFormat.inputStringFromDuration(location.getEndTime(), selectedFormat);

		controller.tfStartTime.setText(startTimeValue);
		controller.tfEndTime.setText(endTimeValue);

		controller.labelMinTime.setText(durationStringFormat.inputStringFromDuration(locationManager.getMinimumExtent(), selectedFormat));
		controller.labelMaxTime.setText(durationStringFormat.inputStringFromDuration(locationManager.getMaximumExtent(), selectedFormat));
	}

	private void ok() {

		final String selectedFormat = controller.cbTimeFormat.getSelectionModel().getSelectedItem();
		String startTime = controller.tfStartTime.getText();
		String endTime = controller.tfEndTime.getText();


		startTime = startTime.trim();
		endTime = endTime.trim();

		// Check for valid entries.
		final boolean validStartTime = DurationStringFormat.validateUserInput(startTime, selectedFormat);
		if(!validStartTime) {
			controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		} else {
			// Clears any red border left from an earlier failed attempt.
			controller.tfStartTime.setStyle(null);
		}

		final boolean validEndTime = DurationStringFormat.validateUserInput(endTime, selectedFormat);
		if(!validEndTime) {
			controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		} else {
			controller.tfEndTime.setStyle(null);
		}

		// Validate the time range.
		final Duration startDuration = durationStringFormat.parseDurationFromInputString(startTime, selectedFormat);
		final Duration endDuration = durationStringFormat.parseDurationFromInputString(endTime, selectedFormat);
		final Duration minimumExtent = locationManager.getMinimumExtent();
		final Duration maximumExtent = locationManager.getMaximumExtent();

		// Start must not be before the minimum extent and end not after the maximum; e.g. with
		// extents 0 to 10 s, an end of 12 s flags only the end field.
		if(startDuration == null || startDuration.compareTo(minimumExtent) < 0) {
			controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}

		if(endDuration == null || endDuration.compareTo(maximumExtent) > 0) {
			controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}

		// End must be strictly after start; equal times such as 2 s to 2 s flag both fields.
		if(endDuration.compareTo(startDuration) <= 0) {
			controller.tfStartTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			controller.tfEndTime.setStyle("-fx-text-box-border: red ; -fx-focus-color: red ;");
			return;
		}

		controller.tfStartTime.setStyle(null);
		controller.tfEndTime.setStyle(null);

		// Set the times to the location manager.
		locationManager.setFixedLocation(startDuration, endDuration, VerticalBounds.MAXIMIZED_BOUNDS);

		// Set the timeline previous selection.
		mainChartTimelineContextMenu.setTimelineBetweenTimesPreviousSelection(selectedFormat);

		hide();
	}
}
