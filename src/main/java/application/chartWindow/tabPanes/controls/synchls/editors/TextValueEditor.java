/*
 * Builds a labelled text-field editor from an FXML layout and checks its text with the supplied
 * validator. The constructor loads the layout, fills in the name label and help icon, and wires
 * focus-loss and text-change listeners, so every edit re-runs validation. Validation sets the
 * valid flag on the calling thread and posts the error-label and style changes to the JavaFX
 * thread. getOutputValue revalidates before returning, so callers get either trimmed valid text or
 * null.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.validators.UserInputValidator;

import com.quarch.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import utils.javafx.LabelInCircle;

public class TextValueEditor implements ValueEditor
{
	private static final Logger LOGGER = Logger.getLogger(TextValueEditor.class.getName());

	private final String valueName;
	private final UserInputValidator validator;
	private final String helpText;
	
	/**
	 * Root of the loaded layout; it stays null if loading throws, and getNode then returns null.
	 */
	private AnchorPane pane = null;
	
	private TextValueEditorController controller;
	private boolean valid = true;
	private Label validationErrorLabel;

	public TextValueEditor(String valueName, UserInputValidator validator, String helpText)
	{
		this.valueName = valueName;
		this.validator = validator;
		this.helpText = helpText;
		initialise();
	}

	/**
	 * Only the FXML load is guarded; every step after it reads controller fields that the load
	 * sets.
	 */
	private void initialise()
	{
		URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/TextValueEditorController.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// A class loader is set only when none exists yet, so an existing default stays in place.
		if (FXMLLoader.getDefaultClassLoader() == null)
		{
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try (InputStream fxmlStream = url.openStream())
		{
			pane = fxmlLoader.<AnchorPane> load(fxmlStream);
			controller = fxmlLoader.<TextValueEditorController> getController();
		}
		catch (IOException e)
		{
			LOGGER.severe("Failed to load layout for ValueEditor");
		}

		controller.parameterNameLabel.setText(valueName);
		
		HBox helpContainer = controller.helpContainer;
		LabelInCircle helpLabel = new LabelInCircle(helpText);
		helpContainer.getChildren().add(helpLabel.createNode());
		
		// Created once and reused; doValidate adds it to the error container only while the input
		// is invalid.
		validationErrorLabel = new Label("");
		validationErrorLabel.setWrapText(true);
		validationErrorLabel.getStyleClass().add("validationErrorLabel");
		
		// The text listener below already validates each edit; this one re-runs validation when
		// the field loses focus, which is when newValue is false.
		controller.valueInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				doValidate();
			}});
		
		controller.valueInput.textProperty().addListener((observable, oldValue, newValue) -> {doValidate();});
	}

	public Node getNode()
	{
		return pane;
	}
	
	public void setCurrentValue(String value)
	{
		controller.valueInput.setText(value);
		doValidate();
	}

	public String getOutputValue()
	{
		doValidate();
		// The validator sees the untrimmed text, but the returned value is trimmed: input " 5 "
		// that passes yields "5".
		return valid ? controller.valueInput.getText().trim() : null;
	}

	public boolean isValid()
	{
		return valid;
	}
	
	public void doValidate()
	{
		doValidate(controller.valueInput.getText());
	}
	
	private void doValidate(String value)
	{
		// The valid flag changes at once, while the visual update below may run later, so isValid
		// reflects the latest check even before the label changes.
		valid = validator.isValid(value);

		JavaFXUtilities.runOnFxThread(() -> {

			if (valid)
			{
				validationErrorLabel.setText("");
				
				controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
				controller.valueInput.getStyleClass().remove("validationErrorInput");
			}
			else
			{
				validationErrorLabel.setText(validator.getReason());
				
				// The contains checks stop repeated failed checks from adding the label or the
				// style class twice.
				if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
					controller.inputErrorContainer.getChildren().add(validationErrorLabel);
				}
				
				if (!controller.valueInput.getStyleClass().contains("validationErrorInput")) {
					controller.valueInput.getStyleClass().add("validationErrorInput");
				}
			}
		});
	}
}
