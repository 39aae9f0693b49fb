/*
 * Shows a window-modal stage of four titled sections (group and channel, value condition, time
 * condition, annotation) and turns their input into an AutoAnnotation stored on the
 * TriggerAutoAnnoControl, plus a row in the TriggerAutoAnnoTable. show builds the sections and
 * wires them so the group box refills the channel box and the channel box reconfigures the value
 * section; in EDIT mode it then loads the existing rule. OK runs apply, which validates the
 * sections before changing anything. It then replaces or adds the rule under its group and
 * channel, and replaces or appends the table row.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationTypes;

import application.Globals;

import com.quarch.channels.ChannelManager;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import utils.pairs.StringPair;

/**
 * Dialog that adds an auto-annotation rule, or edits the rule with the given id: the group and
 * channel watched and how often the rule may fire, a value condition and/or a time condition, and
 * the annotation added each time a condition is met.
 */
public class TriggerAutoAnnotationDialog
{
	/**
	 * ADD gives the new rule a fresh id from the table's counter and appends a row. EDIT reuses
	 * the id passed in, fills the sections from that rule and replaces its row in place.
	 */
	public enum AddEditMode
	{
		ADD, EDIT
	}

	private final TriggerAutoAnnoTable triggerAutoAnnoTable;
	private final TriggerAutoAnnoControl triggerAutoAnnoControl;
	private final AddEditMode addEditMode;
	/**
	 * The rule being edited in EDIT mode; in ADD mode apply takes a new id instead.
	 */
	private final int id;
	/**
	 * Supplies the group names for the group box; the channels of a group come from the control
	 * instead.
	 */
	private final ChannelManager channelManager;

	private Stage stage;
	private GroupChannelTitledPane groupChannelPane;
	private ValueConditionTitledPane valuePane;
	private TimeConditionTitledPane timePane;
	private AnnotationTitledPane annotationPane;
	/**
	 * Shows errors that belong to no single section, such as no condition being selected.
	 */
	private final Label dialogValidationLabel = new Label();

	public TriggerAutoAnnotationDialog(TriggerAutoAnnoTable triggerAutoAnnoTable, AddEditMode addEditMode, int id, ChannelManager channelManager)
	{
		this.triggerAutoAnnoTable = triggerAutoAnnoTable;
		this.triggerAutoAnnoControl = triggerAutoAnnoTable.triggerAutoAnnoControl;
		this.addEditMode = addEditMode;
		this.id = id;
		this.channelManager = channelManager;
	}

	public void show()
	{
		groupChannelPane = new GroupChannelTitledPane(this);
		valuePane = new ValueConditionTitledPane(this);
		timePane = new TimeConditionTitledPane(this);
		annotationPane = new AnnotationTitledPane(this);
		// These listeners are added before fillGroups, so selecting the first group fills the
		// channel box, and selecting its first channel sets the value section's conditions and
		// units.
		groupChannelPane.groupChoiceBox.getSelectionModel().selectedItemProperty().addListener((o, oldValue, group) -> groupChannelPane.fillChannels(group));
		groupChannelPane.channelChoiceBox.getSelectionModel().selectedItemProperty().addListener((o, oldValue, channel) -> valuePane.setGroupChannel(groupChannelPane.groupChoiceBox.getValue(), channel));
		groupChannelPane.fillGroups();
		// Loading after the boxes are filled lets the saved group fire the listeners and refill
		// the channel box before the saved channel is selected.
		if (addEditMode == AddEditMode.EDIT)
			loadExisting();

		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		// The window closes only when apply accepts the input; otherwise it stays open with the
		// validation messages shown.
		okButton.setOnAction(event -> {
			if (apply())
				stage.close();
		});
		Button cancelButton = new Button("Cancel");
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(event -> stage.close());
		ButtonBar buttonBar = new ButtonBar();
		buttonBar.getButtons().addAll(okButton, cancelButton);
		dialogValidationLabel.setStyle("-fx-text-fill: red;");

		VBox content = new VBox(5, groupChannelPane, valuePane, timePane, annotationPane, dialogValidationLabel, buttonBar);
		content.setPadding(new Insets(10));
		stage = new Stage();
		stage.setTitle(addEditMode == AddEditMode.ADD ? "Add Auto Annotation" : "Edit Auto Annotation");
		if (Globals.primaryStage != null)
			stage.initOwner(Globals.primaryStage);
		// WINDOW_MODAL blocks input to the owner window while this stage is open. show returns at
		// once, so the result is stored by apply rather than returned.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setScene(new Scene(content));
		stage.show();
	}

	/**
	 * Fills the sections from the rule being edited.
	 */
	private void loadExisting()
	{
		AutoAnnotation existing = triggerAutoAnnoControl.autoAnnotationFromID(id);
		StringPair groupChannel = triggerAutoAnnoControl.groupChannelFromID(id);
		// If the rule or its group and channel can no longer be found, the sections keep their
		// defaults.
		if (existing == null || groupChannel == null)
			return;
		groupChannelPane.groupChoiceBox.setValue(groupChannel.getKey());
		groupChannelPane.channelChoiceBox.setValue(groupChannel.getValue());
		// Count type and count are read from the value condition when there is one, else from the
		// time condition, because apply sets both from the same Repeat fields.
		TriggerCondition countCondition = existing.getValueCondition() != null ? existing.getValueCondition() : existing.getTimeCondition();
		groupChannelPane.countTypeChoiceBox.setValue(countCondition.getCountType());
		groupChannelPane.countSpinner.getValueFactory().setValue(countCondition.getCount());
		if (existing.getValueCondition() instanceof ValueCondition valueCondition)
		{
			valuePane.enabled.setSelected(true);
			valuePane.conditionChoiceBox.setValue(valueCondition.getConditionType());
			valuePane.valueField.setText(String.valueOf(valueCondition.getConditionValue()));
		}
		if (existing.getTimeCondition() instanceof TimeCondition timeCondition)
		{
			timePane.enabled.setSelected(true);
			timePane.conditionChoiceBox.setValue(timeCondition.getConditionType());
			timePane.timeField.setText(timeCondition.getTimeString());
		}
		TriggerAnnotation triggerAnnotation = (TriggerAnnotation) existing.getTriggerAnnotation();
		annotationPane.annotationTextField.setText(triggerAnnotation.getAnnotation());
		annotationPane.annotationRadioButton.setSelected(triggerAnnotation.getAnnotationType() == AnnotationTypes.ANNOTATION);
		annotationPane.commentRadioButton.setSelected(triggerAnnotation.getAnnotationType() == AnnotationTypes.COMMENT);
		annotationPane.markerChoiceBox.setValue(triggerAnnotation.getMarker() == null ? AnnotationTitledPane.NO_MARKER : triggerAnnotation.getMarker());
		// The stored vertical position is a fraction and the spinner shows a percentage, so 0.8
		// shows as 80.
		annotationPane.verticalPositionSpinner.getValueFactory().setValue(triggerAnnotation.getVerticalPosition() * 100.0);
	}

	/**
	 * Checks the input and stores the rule and its table row. Returns false, leaving everything
	 * unchanged, when the input is not valid.
	 */
	boolean apply()
	{
		// The condition sections' messages are hidden first, so a section unticked since an
		// earlier attempt no longer shows its old message. Each ticked section is validated even
		// after another fails, so all messages show at once.
		dialogValidationLabel.setText("");
		boolean valid = groupChannelPane.validateUserInput();
		for (ConditionTitledPane pane : List.of(valuePane, timePane, annotationPane))
		{
			pane.validationLabel.setVisible(false);
			if (pane.isSelected() && !pane.validateUserInput())
				valid = false;
		}
		// A rule needs at least one condition, because the annotation section alone never fires.
		if (!valuePane.isSelected() && !timePane.isSelected())
		{
			dialogValidationLabel.setText("Select a value or a time condition");
			valid = false;
		}
		// Nothing is stored or removed before this point, so a rejected attempt leaves the rule
		// and the table as they were.
		if (!valid)
			return false;

		String group = groupChannelPane.groupChoiceBox.getValue();
		String channel = groupChannelPane.channelChoiceBox.getValue();
		// Both conditions take the same count type and count from the Repeat fields.
		TriggerCondition valueCondition = valuePane.isSelected() ? groupChannelPane.applyCount(valuePane.getTriggerCondition()) : null;
		TriggerCondition timeCondition = timePane.isSelected() ? groupChannelPane.applyCount(timePane.getTriggerCondition()) : null;
		TriggerCondition triggerAnnotation = annotationPane.getTriggerCondition();

		int ruleId = id;
		int rowIndex = -1;
		if (addEditMode == AddEditMode.EDIT)
		{
			// The old rule is removed from the group and channel it was stored under, which may
			// differ from the newly chosen pair, before the new rule with the same id is added.
			StringPair oldGroupChannel = triggerAutoAnnoControl.groupChannelFromID(id);
			if (oldGroupChannel != null)
				triggerAutoAnnoControl.getGroupChannelAnnotations(oldGroupChannel.getKey(), oldGroupChannel.getValue()).removeAutoAnnotation(id);
			// The row's position is kept so that the edited row replaces it in place.
			rowIndex = triggerAutoAnnoTable.table.getItems().indexOf(triggerAutoAnnoTable.getRow(id));
		}
		else
		{
			// Post-increment: the rule takes the counter's current value, and the next added rule
			// gets the one after it.
			ruleId = TriggerAutoAnnoTable.rowCounter++;
		}

		AutoAnnotation autoAnnotation = new AutoAnnotation(valueCondition, timeCondition, triggerAnnotation, ruleId);
		GroupChannelAnnotations groupChannelAnnotations = triggerAutoAnnoControl.getGroupChannelAnnotations(group, channel);
		if (groupChannelAnnotations == null)
		{
			groupChannelAnnotations = new GroupChannelAnnotations(group, channel);
			triggerAutoAnnoControl.addGroupChannelAnnotations(group, channel, groupChannelAnnotations);
		}
		groupChannelAnnotations.addAutoAnnotation(autoAnnotation);

		AutoAnnotationTableRowEntry row = autoAnnotation.toTableRow(group, channel);
		// rowIndex is -1 in ADD mode and when indexOf does not find the edited row, so both cases
		// append.
		if (rowIndex >= 0)
			triggerAutoAnnoTable.table.getItems().set(rowIndex, row);
		else
			triggerAutoAnnoTable.addRow(row);
		return true;
	}

	/**
	 * The group and channel watched, and how many times the rule may fire.
	 */
	private static class GroupChannelTitledPane extends ConditionTitledPane
	{
		final ChoiceBox<String> groupChoiceBox = new ChoiceBox<>();
		final ChoiceBox<String> channelChoiceBox = new ChoiceBox<>();
		final ChoiceBox<Types.CountType> countTypeChoiceBox = new ChoiceBox<>();
		final Spinner<Integer> countSpinner = new Spinner<>(1, 100000, 1);

		GroupChannelTitledPane(TriggerAutoAnnotationDialog dialog)
		{
			super(dialog);
			titledPaneType = Types.TitledPaneType.GROUP_CHANNEL;
			setText("Channel");
			setCollapsible(false);
			countTypeChoiceBox.getItems().addAll(Types.CountType.values());
			countTypeChoiceBox.setConverter(new StringConverter<>()
			{
				@Override
				public String toString(Types.CountType countType) { return countType == null ? "" : countType.getType(); }
				@Override
				public Types.CountType fromString(String string) { return null; }
			});
			countTypeChoiceBox.setValue(Types.CountType.ONCE);
			countSpinner.setEditable(true);
			// The spinner can be edited only while COUNT is chosen, but applyCount still copies
			// its value into every condition.
			countSpinner.disableProperty().bind(countTypeChoiceBox.valueProperty().isNotEqualTo(Types.CountType.COUNT));
			GridPane grid = new GridPane(10, 5);
			grid.addRow(0, new Label("Group"), groupChoiceBox);
			grid.addRow(1, new Label("Channel"), channelChoiceBox);
			grid.addRow(2, new Label("Repeat"), countTypeChoiceBox, countSpinner);
			setContent(new VBox(5, grid, validationLabel));
		}

		void fillGroups()
		{
			// Groups keep the channel manager's order. Selecting the first group fires the
			// listener set in show, which fills the channel box.
			groupChoiceBox.getItems().setAll(triggerAutoAnnotationDialog.channelManager.getOrderedGroupChannelMap().keySet());
			if (!groupChoiceBox.getItems().isEmpty())
				groupChoiceBox.getSelectionModel().selectFirst();
		}

		void fillChannels(String group)
		{
			// The old channels are cleared first, so a null group leaves the channel box empty and
			// validation then asks for a channel.
			channelChoiceBox.getItems().clear();
			if (group == null)
				return;
			channelChoiceBox.getItems().addAll(triggerAutoAnnotationDialog.triggerAutoAnnoControl.groupChannels(group));
			if (!channelChoiceBox.getItems().isEmpty())
				channelChoiceBox.getSelectionModel().selectFirst();
		}

		/**
		 * Sets the Repeat fields on the given condition and returns it, so apply can wrap
		 * getTriggerCondition in one call.
		 */
		TriggerCondition applyCount(TriggerCondition condition)
		{
			condition.setCountType(countTypeChoiceBox.getValue());
			condition.setCount(countSpinner.getValue());
			return condition;
		}

		@Override
		public TriggerCondition getTriggerCondition()
		{
			// This section holds no condition of its own; apply reads its boxes directly.
			return null;
		}

		@Override
		public boolean isSelected()
		{
			return true;
		}

		@Override
		public boolean validateUserInput()
		{
			boolean valid = groupChoiceBox.getValue() != null && channelChoiceBox.getValue() != null;
			validationLabel.setText(valid ? "" : "Select a group and a channel");
			validationLabel.setVisible(!valid);
			return valid;
		}
	}

	/**
	 * A condition on the channel's value: >=, <= or == a value, or a rising or falling edge for
	 * the Digital group.
	 */
	private static class ValueConditionTitledPane extends ConditionTitledPane
	{
		/**
		 * Ticking this box enables the condition box and value field through the bindings below,
		 * and makes apply include a value condition.
		 */
		final CheckBox enabled = new CheckBox("By value");
		final ChoiceBox<Types.ConditionType> conditionChoiceBox = new ChoiceBox<>();
		final TextField valueField = new TextField();
		final Label unitLabel = new Label();

		ValueConditionTitledPane(TriggerAutoAnnotationDialog dialog)
		{
			super(dialog);
			titledPaneType = Types.TitledPaneType.NON_DIGITAL_VALUE;
			setText("Value Condition");
			setCollapsible(false);
			conditionChoiceBox.setConverter(new StringConverter<>()
			{
				@Override
				public String toString(Types.ConditionType conditionType) { return conditionType == null ? "" : conditionType.getType(); }
				@Override
				public Types.ConditionType fromString(String string) { return null; }
			});
			conditionChoiceBox.disableProperty().bind(enabled.selectedProperty().not());
			valueField.disableProperty().bind(enabled.selectedProperty().not());
			GridPane grid = new GridPane(10, 5);
			grid.addRow(0, enabled);
			grid.addRow(1, new Label("Condition"), conditionChoiceBox);
			grid.addRow(2, new Label("Value"), valueField, unitLabel);
			setContent(new VBox(5, grid, validationLabel));
			setGroupChannel(null, null);
		}

		void setGroupChannel(String group, String channel)
		{
			// The Digital group, matched ignoring case, offers only edge conditions and hides the
			// value field. Every other group, and no group at all, offers >=, <= and ==.
			boolean digital = group != null && group.equalsIgnoreCase("Digital");
			titledPaneType = digital ? Types.TitledPaneType.DIGITAL_VALUE : Types.TitledPaneType.NON_DIGITAL_VALUE;
			Types.ConditionType selected = conditionChoiceBox.getValue();
			if (digital)
				conditionChoiceBox.getItems().setAll(Types.ConditionType.ON_RISING, Types.ConditionType.ON_FALLING);
			else
				conditionChoiceBox.getItems().setAll(Types.ConditionType.GREATER_THAN_EQUAL_TO, Types.ConditionType.LESS_THAN_EQUAL_TO, Types.ConditionType.EQUAL_TO);
			// The previous choice is kept when the new list contains it, so switching between two
			// non-digital channels keeps <=; otherwise the first item is chosen.
			conditionChoiceBox.setValue(conditionChoiceBox.getItems().contains(selected) ? selected : conditionChoiceBox.getItems().getFirst());
			valueField.setVisible(!digital);
			String units = (group == null || channel == null) ? null : triggerAutoAnnotationDialog.triggerAutoAnnoControl.groupBaseUnits(group, channel);
			// Units are looked up only once both group and channel are known, and are never shown
			// for Digital.
			unitLabel.setText(units == null || digital ? "" : units);
		}

		@Override
		public TriggerCondition getTriggerCondition()
		{
			ValueCondition valueCondition = new ValueCondition();
			valueCondition.setConditionType(conditionChoiceBox.getValue());
			// Digital edge conditions carry no value, so the field is parsed only for other
			// groups. apply validates the same trimmed text first.
			if (titledPaneType == Types.TitledPaneType.NON_DIGITAL_VALUE)
				valueCondition.setConditionValue(Double.parseDouble(valueField.getText().trim()));
			return valueCondition;
		}

		@Override
		public boolean isSelected()
		{
			return enabled.isSelected();
		}

		@Override
		public boolean validateUserInput()
		{
			if (titledPaneType == Types.TitledPaneType.NON_DIGITAL_VALUE)
			{
				try
				{
					// Any text that Double.parseDouble accepts, such as "2.5" or "1e-3", passes.
					Double.parseDouble(valueField.getText().trim());
				}
				catch (NumberFormatException e)
				{
					validationLabel.setText("The value must be a number");
					validationLabel.setVisible(true);
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * A condition on the time from the start of the recording.
	 */
	private static class TimeConditionTitledPane extends ConditionTitledPane
	{
		final CheckBox enabled = new CheckBox("By time");
		final ChoiceBox<Types.ConditionType> conditionChoiceBox = new ChoiceBox<>();
		final TextField timeField = new TextField();

		TimeConditionTitledPane(TriggerAutoAnnotationDialog dialog)
		{
			super(dialog);
			titledPaneType = Types.TitledPaneType.TIME;
			setText("Time Condition");
			setCollapsible(false);
			conditionChoiceBox.getItems().addAll(Types.ConditionType.GREATER_THAN_EQUAL_TO, Types.ConditionType.LESS_THAN_EQUAL_TO, Types.ConditionType.EQUAL_TO);
			conditionChoiceBox.setConverter(new StringConverter<>()
			{
				@Override
				public String toString(Types.ConditionType conditionType) { return conditionType == null ? "" : conditionType.getType(); }
				@Override
				public Types.ConditionType fromString(String string) { return null; }
			});
			conditionChoiceBox.setValue(Types.ConditionType.GREATER_THAN_EQUAL_TO);
			conditionChoiceBox.disableProperty().bind(enabled.selectedProperty().not());
			timeField.disableProperty().bind(enabled.selectedProperty().not());
			timeField.setPromptText("e.g. 10S, 250mS");
			GridPane grid = new GridPane(10, 5);
			grid.addRow(0, enabled);
			grid.addRow(1, new Label("Condition"), conditionChoiceBox);
			grid.addRow(2, new Label("Time"), timeField);
			setContent(new VBox(5, grid, validationLabel));
		}

		@Override
		public TriggerCondition getTriggerCondition()
		{
			TimeCondition timeCondition = new TimeCondition();
			timeCondition.setConditionType(conditionChoiceBox.getValue());
			// The result of setTime is ignored because validateUserInput has already checked the
			// same text with parseTime_nS, which setTime also uses.
			timeCondition.setTime(timeField.getText());
			return timeCondition;
		}

		@Override
		public boolean isSelected()
		{
			return enabled.isSelected();
		}

		@Override
		public boolean validateUserInput()
		{
			// A null or unparseable time fails. "250mS" and "250 ms" pass, and "10" passes as
			// seconds, while "250 ms x" does not.
			if (TimeCondition.parseTime_nS(timeField.getText()) == null)
			{
				validationLabel.setText("The time must be a number with unit nS, uS, mS or S");
				validationLabel.setVisible(true);
				return false;
			}
			return true;
		}
	}
}
