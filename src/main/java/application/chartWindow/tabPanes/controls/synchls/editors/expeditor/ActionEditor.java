/*
 * Shows a button, labelled with the parameter name, that opens an expression editor on the owning
 * synthetic-channel dialog each time it is clicked. The editor holds no value of its own:
 * setCurrentValue and doValidate do nothing, its output is always the empty string, and it always
 * reports valid, so it never blocks the dialog.
 */
package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;
import application.chartWindow.tabPanes.controls.synchls.editors.ValueEditor;

import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.Button;

public class ActionEditor implements ValueEditor
{
	private static final Logger LOGGER = Logger.getLogger(ActionEditor.class.getName());
	private final SyntheticChannelEditorDialog syntheticChannelEditorDialog;
	private final String valueName;
	private final String helpText;

	private Button actionButton;

	public ActionEditor(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String valueName, String helpText)	
	{
		this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
		this.valueName = valueName;
		this.helpText = helpText;
		initialise();
	}

	private void initialise()
	{
		actionButton = new Button(valueName);
		actionButton.setOnAction(event -> doAction());
	}

	private void doAction()
	{
		// A new dialog is built on every click, and no reference to it is kept.
		ExpressionEditorDialog expressionEditorDialog = new ExpressionEditorDialog(syntheticChannelEditorDialog);
		expressionEditorDialog.show();
	}

	public Node getNode()
	{
		return actionButton;
	}

	public void setCurrentValue(String value)
	{
	}

	public String getOutputValue()
	{
		return "";
	}

	public boolean isValid()
	{
		return true;
	}

	public void doValidate()
	{
	}
}
