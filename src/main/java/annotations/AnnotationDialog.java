/*
 * Shows a form for an Annotation and writes the entered values back into that same object when OK
 * is pressed. showAdd makes a new annotation at a record number and adds it to Globals.annotations
 * only if the dialog returns it, while showEdit changes an existing one in place. Both go through
 * show, whose OK button is checked by an event filter so a bad entry keeps the dialog open, and
 * whose result converter copies the fields into the annotation. Time is shown in seconds worked
 * out from the sample period and turned back into a record number by the window location manager.
 */
package annotations;

import application.Globals;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import location.WindowLocationManager;

/**
 * Dialog to add an annotation or comment to the current annotations, or to edit one. Text lines,
 * extra text lines, marker and vertical position (0-100 %, 100 at the top) are entered; when time
 * entry is allowed the time (seconds from the start of the recording) is entered too.
 */
public class AnnotationDialog {
	public static final String NO_MARKER = "No Marker";

	private final WindowLocationManager windowLocationManager;
	private final boolean allowTimeEntry;

	public AnnotationDialog(WindowLocationManager windowLocationManager, boolean allowTimeEntry) {
		this.windowLocationManager = windowLocationManager;
		this.allowTimeEntry = allowTimeEntry;
	}

	/**
	 * Adds a new annotation to Globals.annotations.
	 * @param time where to place it; null places it at the middle of the visible window
	 * @param annotationType type preselected; null preselects ANNOTATION
	 */
	public Optional<Annotation> showAdd(Duration time, AnnotationTypes annotationType) {
		// With no annotations loaded no dialog is shown and the result is empty.
		Annotations annotations = Globals.annotations;
		if (annotations == null) {
			return Optional.empty();
		}
		if (time == null) {
			var location = windowLocationManager.getCurrentWindowLocation();
			time = location.getStartTime().plus(location.getEndTime().minus(location.getStartTime()).dividedBy(2));
		}
		// End record -1 makes a single point; the empty text means the user must type text before
		// OK is accepted.
		Annotation annotation = new Annotation(annotationType == null ? AnnotationTypes.ANNOTATION : annotationType,
				windowLocationManager.toRecordNumber(time), -1, List.of());
		Optional<Annotation> result = show("Add Annotation", annotation, annotations.getSamplePeriod_nS());
		// Added only when OK returned the annotation; Cancel adds nothing.
		result.ifPresent(annotations::add);
		return result;
	}

	/**
	 * Changes the given annotation in place.
	 */
	public Optional<Annotation> showEdit(Annotation annotation) {
		// Without loaded annotations the sample period is 0, so the time field starts empty and,
		// when time entry is shown, OK is refused until a time is typed.
		long samplePeriod_nS = Globals.annotations == null ? 0 : Globals.annotations.getSamplePeriod_nS();
		return show("Edit Annotation", annotation, samplePeriod_nS);
	}

	private Optional<Annotation> show(String title, Annotation annotation, long samplePeriod_nS) {
		Dialog<Annotation> dialog = new Dialog<>();
		dialog.setTitle(title);
		if (Globals.primaryStage != null) {
			dialog.initOwner(Globals.primaryStage);
		}
		RadioButton annotationButton = new RadioButton("Annotation");
		RadioButton commentButton = new RadioButton("Comment");
		ToggleGroup toggleGroup = new ToggleGroup();
		annotationButton.setToggleGroup(toggleGroup);
		commentButton.setToggleGroup(toggleGroup);
		// An annotation of any other type starts with neither button selected, and OK then saves
		// it as COMMENT.
		annotationButton.setSelected(annotation.getAnnotationType() == AnnotationTypes.ANNOTATION);
		commentButton.setSelected(annotation.getAnnotationType() == AnnotationTypes.COMMENT);

		// Lines are joined with newlines here and split back into lines on OK.
		TextArea textArea = new TextArea(String.join("\n", annotation.getText()));
		textArea.setPrefRowCount(3);
		TextArea additionTextArea = new TextArea(String.join("\n", annotation.getAdditionText()));
		additionTextArea.setPrefRowCount(3);

		ComboBox<String> markerBox = new ComboBox<>();
		markerBox.getItems().add(NO_MARKER);
		// Marker names come from the shared AnnotationData in sorted order, after NO_MARKER.
		markerBox.getItems().addAll(AnnotationData.getInstance().userTypes.getUserTypeObjects().keySet().stream().sorted().toList());
		markerBox.setValue(annotation.getUserType() == null ? NO_MARKER : annotation.getUserType());

		// The stored fraction is shown as a percentage, so 0.25 appears as 25.
		Spinner<Double> verticalSpinner = new Spinner<>(0.0, 100.0, annotation.getyPosition() * 100.0, 1.0);
		verticalSpinner.setEditable(true);

		// Seconds are record times sample period in nanoseconds over 1e9: record 2000 at 500000 ns
		// gives 1.0.
		TextField timeField = new TextField(samplePeriod_nS > 0
				? String.valueOf(annotation.getStartRecordNumber() * samplePeriod_nS / 1e9) : "");
		Label errorLabel = new Label();

		GridPane grid = new GridPane(10, 10);
		int row = 0;
		grid.addRow(row++, new Label("Type"), new HBox(10, annotationButton, commentButton));
		grid.addRow(row++, new Label("Text"), textArea);
		grid.addRow(row++, new Label("Additional text"), additionTextArea);
		grid.addRow(row++, new Label("Marker"), markerBox);
		grid.addRow(row++, new Label("Vertical (%)"), verticalSpinner);
		if (allowTimeEntry) {
			grid.addRow(row++, new Label("Time (S)"), timeField);
		}
		grid.add(errorLabel, 0, row, 2, 1);
		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		// Consuming the ACTION event keeps the dialog open with the message shown; the time is
		// only checked when its field is shown.
		dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
			if (textArea.getText().trim().isEmpty()) {
				errorLabel.setText("Annotation text is required");
				event.consume();
			} else if (allowTimeEntry && parseSeconds(timeField.getText()) == null) {
				errorLabel.setText("Time must be a number of seconds, 0 or more");
				event.consume();
			}
		});
		dialog.setResultConverter(buttonType -> {
			if (buttonType != ButtonType.OK) {
				return null;
			}
			annotation.setAnnotationType(annotationButton.isSelected() ? AnnotationTypes.ANNOTATION : AnnotationTypes.COMMENT);
			// Trimmed, then split on any line break, so blank lines between lines of text are kept
			// as empty entries.
			annotation.setText(Arrays.asList(textArea.getText().trim().split("\\R")));
			String additionText = additionTextArea.getText().trim();
			// Empty extra text gives an empty list rather than one empty line.
			annotation.setAdditionText(additionText.isEmpty() ? List.of() : Arrays.asList(additionText.split("\\R")));
			// "No Marker" is stored as null, meaning no marker.
			annotation.setUserType(NO_MARKER.equals(markerBox.getValue()) ? null : markerBox.getValue());
			annotation.setyPosition(verticalSpinner.getValue() / 100.0);
			if (allowTimeEntry) {
				// parseSeconds cannot return null here, since the OK filter has already refused
				// text it cannot parse.
				annotation.setStartRecordNumber(windowLocationManager.toRecordNumber(parseSeconds(timeField.getText())));
			}
			return annotation;
		});
		return dialog.showAndWait();
	}

	/**
	 * Returns null for text that is not a non-negative number of seconds.
	 */
	static Duration parseSeconds(String text) {
		try {
			// "1.5" gives 1,500,000,000 ns; "-1", "NaN" and "Infinity" parse as doubles but are
			// refused below.
			double seconds = Double.parseDouble(text.trim());
			if (seconds < 0 || Double.isNaN(seconds) || Double.isInfinite(seconds)) {
				return null;
			}
			return Duration.ofNanos(Math.round(seconds * 1e9));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
