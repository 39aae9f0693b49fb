/*
 * Builds a dialog with a name field, a base-type choice and two colour pickers. A filter on the OK
 * button keeps the dialog open while the trimmed name is blank or already used. Only after that
 * check passes does the result converter make the UserTypeObject and add it to the shared user
 * types.
 */
package annotations;

import application.Globals;

import java.util.Optional;

import javafx.event.ActionEvent;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Dialog that creates a new marker (user type): a name, the base type and the marker and text
 * colours. The marker is added to the shared AnnotationData.
 */
public class EditAnnotationMarkerDialog {

	/**
	 * Returns the name of the marker added, or empty when cancelled or the name is blank.
	 */
	public Optional<String> showAddDialog() {
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("New Marker");
		// Has an owner only when a primary stage exists.
		if (Globals.primaryStage != null) {
			dialog.initOwner(Globals.primaryStage);
		}
		TextField nameField = new TextField();
		RadioButton annotationButton = new RadioButton("Annotation");
		RadioButton commentButton = new RadioButton("Comment");
		ToggleGroup toggleGroup = new ToggleGroup();
		annotationButton.setToggleGroup(toggleGroup);
		commentButton.setToggleGroup(toggleGroup);
		// Annotation is the default base type.
		annotationButton.setSelected(true);
		ColorPicker markerColor = new ColorPicker(Color.RED);
		ColorPicker textColor = new ColorPicker(Color.WHITE);
		Label errorLabel = new Label();

		GridPane grid = new GridPane(10, 10);
		grid.addRow(0, new Label("Name"), nameField);
		grid.addRow(1, new Label("Type"), new HBox(10, annotationButton, commentButton));
		grid.addRow(2, new Label("Marker colour"), markerColor);
		grid.addRow(3, new Label("Text colour"), textColor);
		grid.add(errorLabel, 0, 4, 2, 1);
		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		UserTypes userTypes = AnnotationData.getInstance().userTypes;
		// Consuming the OK action keeps the dialog open with the error shown. The converter
		// therefore runs only for valid names, and addNewUserType never replaces an existing
		// marker from here.
		dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
			// Trimmed, so a name of only spaces counts as blank.
			String name = nameField.getText().trim();
			if (name.isEmpty()) {
				errorLabel.setText("A marker name is required");
				event.consume();
			} else if (userTypes.getSpecificType(name) != null) {
				errorLabel.setText("A marker with this name already exists");
				event.consume();
			}
		});
		dialog.setResultConverter(buttonType -> {
			if (buttonType != ButtonType.OK) {
				// A null result makes showAndWait return an empty Optional.
				return null;
			}
			String name = nameField.getText().trim();
			UserTypeObject userTypeObject = new UserTypeObject();
			userTypeObject.setBaseType(annotationButton.isSelected() ? AnnotationTypes.ANNOTATION : AnnotationTypes.COMMENT);
			// Colours are stored as strings through Annotations.colorToString.
			userTypeObject.setTypeColor(Annotations.colorToString(markerColor.getValue()));
			userTypeObject.setTypeTextColor(Annotations.colorToString(textColor.getValue()));
			// The map is observable, so marker lists update when this entry is added.
			userTypes.addNewUserType(name, userTypeObject);
			return name;
		});
		return dialog.showAndWait();
	}
}
