/*
 * Builds a JavaFX Dialog prefilled from an existing breaker annotation configuration and, on OK,
 * returns a new configuration built from the edited fields. An event filter on the OK button keeps
 * the dialog open while the text is blank. The result converter turns the OK choice into a fresh
 * BreakerAnnotationConfig and does not modify the existing one.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationData;
import annotations.AnnotationTypes;

import application.Globals;

import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Dialog to edit the annotation added when a breaker event happens: text, type, marker and
 * vertical position.
 */
public class EditBreakerEventAnnotationDialog
{
	/**
	 * Returns the revised configuration, or empty when cancelled.
	 */
	public Optional<BreakerAnnotationConfig> showDialog(BreakerAnnotationEvent event, BreakerAnnotationConfig existingConfig)
	{
		Dialog<BreakerAnnotationConfig> dialog = new Dialog<>();
		dialog.setTitle("Edit Event Annotation");
		dialog.setHeaderText(event.getDisplayValue());
		// Giving the dialog the main window as owner keeps it in front of that window; with no
		// main stage it opens unowned.
		if (Globals.primaryStage != null)
			dialog.initOwner(Globals.primaryStage);

		TextField textField = new TextField(existingConfig.getAnnotationString());
		RadioButton annotationButton = new RadioButton("Annotation");
		RadioButton commentButton = new RadioButton("Comment");
		ToggleGroup toggleGroup = new ToggleGroup();
		annotationButton.setToggleGroup(toggleGroup);
		commentButton.setToggleGroup(toggleGroup);
		// Both radio buttons are set from the same test, so exactly one is selected; any type
		// other than COMMENT, including null, selects Annotation.
		annotationButton.setSelected(existingConfig.getAnnotationType() != AnnotationTypes.COMMENT);
		commentButton.setSelected(existingConfig.getAnnotationType() == AnnotationTypes.COMMENT);
		ComboBox<String> markerBox = new ComboBox<>();
		// The NO_MARKER entry comes first and stands for no marker; the user marker types follow
		// in sorted order.
		markerBox.getItems().add(AnnotationTitledPane.NO_MARKER);
		markerBox.getItems().addAll(AnnotationData.getInstance().userTypes.getUserTypeObjects().keySet().stream().sorted().toList());
		markerBox.setValue(existingConfig.getMarker() == null ? AnnotationTitledPane.NO_MARKER : existingConfig.getMarker());
		// The configuration stores the vertical position as a fraction from 0 to 1, while the
		// spinner edits a percentage. So 0.25 shows as 25, and on OK it is divided by 100 again.
		Spinner<Double> verticalSpinner = new Spinner<>(0.0, 100.0, existingConfig.getVerticalPosition() * 100.0, 1.0);
		verticalSpinner.setEditable(true);
		Label errorLabel = new Label();

		GridPane grid = new GridPane(10, 10);
		grid.addRow(0, new Label("Text"), textField);
		grid.addRow(1, new Label("Type"), new HBox(10, annotationButton, commentButton));
		grid.addRow(2, new Label("Marker"), markerBox);
		grid.addRow(3, new Label("Vertical (%)"), verticalSpinner);
		grid.add(errorLabel, 0, 4, 2, 1);
		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Consuming the action event stops OK from closing the dialog, so blank or whitespace-only
		// text shows the error and leaves the dialog open.
		dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, actionEvent -> {
			if (textField.getText().trim().isEmpty())
			{
				errorLabel.setText("No annotation text specified");
				actionEvent.consume();
			}
		});
		dialog.setResultConverter(buttonType -> {
			if (buttonType != ButtonType.OK)
				return null;
			BreakerAnnotationConfig config = new BreakerAnnotationConfig();
			config.setAnnotationString(textField.getText().trim());
			config.setAnnotationType(annotationButton.isSelected() ? AnnotationTypes.ANNOTATION : AnnotationTypes.COMMENT);
			// Choosing NO_MARKER stores null, which matches how a null marker was shown as
			// NO_MARKER when the dialog opened.
			config.setMarker(AnnotationTitledPane.NO_MARKER.equals(markerBox.getValue()) ? null : markerBox.getValue());
			config.setVerticalPosition(verticalSpinner.getValue() / 100.0);
			return config;
		});
		// Cancel or closing the window makes the converter return null, which showAndWait returns
		// as an empty Optional.
		return dialog.showAndWait();
	}
}
