package application.chartWindow.tabPanes.controls.autoanno;

import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

/**
 * A section of the auto-annotation dialog. Each gives the condition (or annotation) it describes,
 * whether it is in use, and checks its input, showing the reason in validationLabel.
 */
public abstract class ConditionTitledPane extends TitledPane
{
	protected final TriggerAutoAnnotationDialog triggerAutoAnnotationDialog;
	protected Types.TitledPaneType titledPaneType;
	protected final Label validationLabel = new Label();

	public ConditionTitledPane(TriggerAutoAnnotationDialog triggerAutoAnnotationDialog)
	{
		this.triggerAutoAnnotationDialog = triggerAutoAnnotationDialog;
		validationLabel.setTextFill(Color.RED);
		validationLabel.setWrapText(true);
		validationLabel.setVisible(false);
	}

	public abstract TriggerCondition getTriggerCondition();

	public abstract boolean isSelected();

	public abstract boolean validateUserInput();
}
