/*
 * Holds the nodes that FXML injects for a text value editor: the parameter name label, a help
 * container, the text input and an input error container.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Controller of TextValueEditorController.fxml, the layout of a TextValueEditor.
 */
public class TextValueEditorController
{
	@FXML
	protected Label parameterNameLabel;
	@FXML
	protected HBox helpContainer;
	@FXML
	protected TextField valueInput;
	@FXML
	protected Pane inputErrorContainer;
}
