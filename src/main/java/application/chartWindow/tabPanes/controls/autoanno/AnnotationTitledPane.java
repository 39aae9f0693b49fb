/*
 * Builds the always-expanded Annotation section of the trigger auto-annotation dialog and turns
 * its inputs into a TriggerAnnotation. buildUI lays out a grid with a title field and a live
 * length counter, an annotation-or-comment choice, a marker picker fed from the shared user-type
 * map, and a vertical position spinner. It then places the inherited validation label below the
 * grid. validateUserInput reports a blank title through that label. getTriggerCondition copies the
 * trimmed title, the chosen type, the marker (null for No Marker) and the vertical position as a
 * fraction.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationData;
import annotations.AnnotationIndicatorLabel;
import annotations.AnnotationTypes;
import annotations.Annotations;
import annotations.EditAnnotationMarkerDialog;
import annotations.UserTypeObject;
import annotations.UserTypes;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

import utils.javafx.LabelInCircle;

public class AnnotationTitledPane extends ConditionTitledPane
{
	protected VBox anchorPaneVBox;

	protected TextField annotationTextField;
	protected RadioButton annotationRadioButton;
	protected RadioButton commentRadioButton;

	/**
	 * Placeholder first entry in the marker list; getTriggerCondition maps it to a null marker.
	 */
	public static final String NO_MARKER = "No Marker";
	protected ComboBox<String> markerChoiceBox;
	// Held here so that the weak registration on the shared user-type map lives as long as this pane.
	private final MapChangeListener<String, UserTypeObject> userTypesListener = change -> refreshMarkerChoiceBoxOptions();

	protected Spinner<Double> verticalPositionSpinner;

	/***************************************************************************
	 *
	 * Constructor
	 *
	 **************************************************************************/

	public AnnotationTitledPane(TriggerAutoAnnotationDialog triggerAutoAnnotationDialog)
	{
		super(triggerAutoAnnotationDialog);

		titledPaneType = Types.TitledPaneType.ANNOTATION;
		initialise();
	}

	/***************************************************************************
	 *
	 * Initialisation
	 *
	 **************************************************************************/

	private void initialise()
	{
		setAnimated(false);
		setText("Annotation");
		setExpanded(true);
		// The section cannot be collapsed, so its inputs always stay visible.
		setCollapsible(false);

		buildUI();
	}

	/***************************************************************************
	 *
	 * Build the annotationPane UI
	 *
	 **************************************************************************/

	private void buildUI()
	{
		anchorPaneVBox = new VBox();
		anchorPaneVBox.setSpacing(5.0);
		anchorPaneVBox.setPadding(new Insets(10.0, 0.0, 0.0, 10.0));
		VBox.setVgrow(anchorPaneVBox, Priority.ALWAYS);
		setContent(anchorPaneVBox);

		GridPane gridPane = new GridPane(10, 10);
		int row = 0;

		// Text box
		var annotationLabel = new Label("Title");
		annotationTextField = new TextField("Annotation");
		annotationTextField.setPrefWidth(200);
		annotationTextField.setMinWidth(200);
		// The counter starts from the default text, so it reads 10/200 before any edit.
		Label  limitLabel = new Label(annotationTextField.getText().length() + "/200");
		// The label's starting fill is kept so that the counter goes back to the default colour
		// when a title shrinks below the orange threshold.
		Paint limitLabelDefaultTextColor = limitLabel.getTextFill();

		Color limitLabelOrangeTextColor = Color.ORANGE;
		Color limitLabelRedTextColor = Color.RED;

		annotationTextField.textProperty().addListener((observableValue, oldValue, newValue) ->
		{
			// Text longer than 200 characters is cut back to its first 200. The setText call
			// re-enters this listener, which then sees a legal length, so after a 250-character
			// paste the counter ends at 200/200 in red.
			if (newValue.length() > 200)
			{
				String trimmedValue = newValue.substring(0, 200);
				annotationTextField.setText(trimmedValue);
			}

			// Update label with character count
			Integer currentLength = annotationTextField.getText().length();
			limitLabel.setText(currentLength + "/200");

			// Change color based on length
			Paint fill = switch (currentLength)
			{
				// Thresholds are tested from the top down: 60 or more characters is red, 30 to 59
				// is orange, and anything below 30 uses the original fill. For example, 45
				// characters shows orange.
				case Integer i when i >= 60 -> limitLabelRedTextColor;
				case Integer i when i >= 30	-> limitLabelOrangeTextColor;
				default -> limitLabelDefaultTextColor;
			};

			limitLabel.setTextFill(fill);
		});

		String helpText = "Annotation text. " +
				"Options {COUNTER} and {VALUE} insert annotation counter and signal value. " +
				"Limit 200 characters";

		LabelInCircle helpLabel = new LabelInCircle(helpText);
		Node helpLabelNode = helpLabel.createNode();

		gridPane.addRow(row, annotationLabel, annotationTextField, limitLabel, helpLabelNode);

		row++;

		// Annotation type
		final MutableColorPropertyProvider colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();

		// Indicator graphics use the fallback colour set: the annotations colour for this button
		// and the comments colour for the comment button.
		final Label annotationIndicator = new AnnotationIndicatorLabel("",
				colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
				colorPropertyProvider.getElementColorAsProperty(ColoredElement.ANNOTATIONS),
				new SimpleObjectProperty<>(AnnotationTypes.ANNOTATION),
				true).getLabel();

		annotationRadioButton = new RadioButton("Annotation");
		annotationRadioButton.setGraphic(annotationIndicator);
		annotationRadioButton.setSelected(true);

		final Label commentIndicator = new AnnotationIndicatorLabel("",
				colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
				colorPropertyProvider.getElementColorAsProperty(ColoredElement.COMMENTS),
				new SimpleObjectProperty<>(AnnotationTypes.COMMENT),
				true).getLabel();

		commentRadioButton = new RadioButton("Comment");
		commentRadioButton.setGraphic(commentIndicator);

		ToggleGroup toggleGroup = new ToggleGroup();
		annotationRadioButton.setToggleGroup(toggleGroup);
		commentRadioButton.setToggleGroup(toggleGroup);

		// Mirrors the radio choice as a property, and every marker cell's indicator is given this
		// property as its type.
		ObjectProperty<AnnotationTypes> selectedType = new SimpleObjectProperty<>(AnnotationTypes.ANNOTATION);
		toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
		{
			// Any selected toggle other than the annotation button, including no selection at all,
			// yields COMMENT.
			if (newValue == annotationRadioButton)
				selectedType.set(AnnotationTypes.ANNOTATION);
			else
				selectedType.set(AnnotationTypes.COMMENT);
		});

		gridPane.addRow(row, new Label("Type"), annotationRadioButton);
		row++;
		gridPane.add(commentRadioButton, 1, row);

		row++;

		// Marker
		markerChoiceBox = new ComboBox<>();
		// Each cell looks up its marker name in the current user types. When a type exists, the
		// cell shows an indicator in that type's colour. Names with no matching type, and empty
		// cells, get no graphic.
		Callback<ListView<String>, ListCell<String>> markerBoxCellFactory = new Callback<>()
		{
			@Override
			public ListCell<String> call(ListView<String> param)
			{
				return new ListCell<>()
				{
					@Override
					protected void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						setText(item);
						if (item != null && !empty)
						{
							final UserTypes userTypes = AnnotationData.getInstance().userTypes;
							final UserTypeObject userType = userTypes.getSpecificType(item);
							if (userType != null)
							{
								final Color lineColor = Annotations.stringToColor(userType.getTypeColor());
								final Label indicator = new AnnotationIndicatorLabel("",
										colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
										new SimpleObjectProperty<>(lineColor), selectedType, true).getLabel();
								setGraphic(indicator);
							}
							else
							{
								setGraphic(null);
							}
						}
						else
						{
							setGraphic(null);
						}
					}
				};
			}
		};
		markerChoiceBox.setCellFactory(markerBoxCellFactory);
		// The closed combo box displays its value through a cell from the same factory, so the
		// selected marker carries its colour indicator too.
		markerChoiceBox.setButtonCell(markerBoxCellFactory.call(null));

		final AnnotationData annotationData = AnnotationData.getInstance();
		// The user-type map comes from AnnotationData.getInstance(), and any change to it rebuilds
		// this list.
		annotationData.userTypes.getUserTypeObjects().addListener(new WeakMapChangeListener<>(userTypesListener));
		markerChoiceBox.setTooltip(new Tooltip("Set a marker to change the colors of this annotation"));
		// This first refresh runs with no value selected, so it settles on NO_MARKER.
		refreshMarkerChoiceBoxOptions();
		markerChoiceBox.setValue(NO_MARKER);

		final EditAnnotationMarkerDialog markerDialog = new EditAnnotationMarkerDialog();
		final Button createMarkerButton = new Button("New...");
		// An empty result from the add dialog leaves the selection as it is; otherwise the
		// returned marker name is selected.
		createMarkerButton.setOnAction(event ->
		{
			final Optional<String> result = markerDialog.showAddDialog();
			result.ifPresent(s -> markerChoiceBox.getSelectionModel().select(s));
		});
		createMarkerButton.setTooltip(new Tooltip("Add a new marker"));

		final HBox markerControls = new HBox(5, markerChoiceBox, createMarkerButton);
		gridPane.addRow(row, new Label("Marker"), markerControls);

		row++;

		// The spinner ranges from 0 to 100 in steps of 1 and starts at 100; getTriggerCondition
		// divides its value by 100.
		verticalPositionSpinner = new Spinner<>(0.0, 100.0, 100.0, 1.0);
		verticalPositionSpinner.setEditable(true);
		verticalPositionSpinner.setTooltip(new Tooltip("Sets the vertical location of the annotation as a percentage of the screen height, with 100 being the top of the screen"));
		gridPane.addRow(row, new Label("Vertical (%)"), verticalPositionSpinner);

		anchorPaneVBox.getChildren().add(gridPane);
		anchorPaneVBox.getChildren().add(validationLabel);
	}

	private void refreshMarkerChoiceBoxOptions()
	{
		// The previous choice is restored only if the rebuilt list still holds it, so a removed
		// marker falls back to NO_MARKER.
		final String previousMarker = markerChoiceBox.getValue();
		markerChoiceBox.getItems().clear();
		markerChoiceBox.getItems().add(NO_MARKER);
		// Names are sorted so the list order does not depend on the map's iteration order.
		markerChoiceBox.getItems().addAll(AnnotationData.getInstance().userTypes.getUserTypeObjects().keySet().stream().sorted().toList());
		markerChoiceBox.setValue(markerChoiceBox.getItems().contains(previousMarker) ? previousMarker : NO_MARKER);
	}

	@Override
	public TriggerCondition getTriggerCondition()
	{
		TriggerAnnotation triggerAnnotation = new TriggerAnnotation();

		// The text is trimmed the same way validateUserInput trims it, so the stored text is the
		// text that was checked.
		triggerAnnotation.setAnnotation(annotationTextField.getText().trim());

		var annoType = AnnotationTypes.COMMENT;
		boolean isAnnotation = annotationRadioButton.isSelected();

		if (isAnnotation)
		{
			annoType = AnnotationTypes.ANNOTATION;
		}

		triggerAnnotation.setAnnotationType(annoType);

		final String marker = markerChoiceBox.getValue();
		if (!marker.equals(NO_MARKER))
			triggerAnnotation.setMarker(marker);
		else
			triggerAnnotation.setMarker(null);

		// Stored as a fraction of the height, so a spinner value of 75 gives 0.75.
		final double verticalPosition = verticalPositionSpinner.getValue() / 100.0;
		triggerAnnotation.setVerticalPosition(verticalPosition);

		return triggerAnnotation;
	}

	@Override
	public boolean isSelected()
	{
		// Always reports selected, in line with the section being non-collapsible.
		return true;
	}

	@Override
	public boolean validateUserInput()
	{
		String annotationString = annotationTextField.getText().trim();

		// A title made only of spaces trims to empty and is rejected here, with the message shown
		// in the inherited validation label.
		if (annotationString.isEmpty())
		{
			validationLabel.setText("No annotation text specified");
			validationLabel.setVisible(true);
			return false;
		}

		return true;
	}
}
