/*
 * Lets the user create or change a synthetic channel: its name, display group, channel function,
 * sub type, source channels and fixed arguments. The functions come from an XML resource that is
 * parsed once into FunctionDefinition records shared by every dialog. rebuildArguments replaces
 * both argument editors whenever the function or sub type changes, and fills them from arguments
 * in parameter order. collectArguments reads them back in that same order. apply then checks the
 * input, updates the entry, builds its create command and adds a new entry to the table.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTable;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.chartWindow.tabPanes.controls.synchls.validators.NameUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.xml.Parameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dialog that creates a synthetic channel, or edits one, from a channel function: its name and
 * display group, the function (and for a multiplier whether it multiplies by a value or a
 * channel), its source channels and its other arguments. The functions are described in
 * xml/ChannelFunctions.xml.
 */
public class SyntheticChannelEditorDialog
{
	private static final Logger LOGGER = Logger.getLogger(SyntheticChannelEditorDialog.class.getName());
	private static final String FUNCTIONS_RESOURCE = "/application/chartWindow/tabPanes/controls/synchls/xml/ChannelFunctions.xml";

	/**
	 * A channel function: its name, result type and arguments in order.
	 */
	public record FunctionDefinition(String name, String returnType, String description, List<Parameter> parameters)
	{
		/**
		 * True when any parameter belongs to one sub type only; this is what enables the Multiply
		 * by choice.
		 */
		public boolean hasSubTypes()
		{
			return parameters.stream().anyMatch(parameter -> parameter.getSubType() != null);
		}

		/**
		 * Parameters with no sub type belong to every variant. With a null subType only those are
		 * returned, because equals never matches null.
		 */
		public List<Parameter> parametersFor(String subType)
		{
			return parameters.stream().filter(parameter -> parameter.getSubType() == null || parameter.getSubType().equals(subType)).toList();
		}
	}

	/**
	 * Static cache shared by all dialogs and by getFunctionDefinition; the synchronized getter
	 * guards its first read.
	 */
	private static List<FunctionDefinition> functionDefinitions;

	private final ChannelFunctionsTable channelFunctionsTable;
	private final ChannelFunctionsTableRowEntry entry;
	private final boolean isNew;
	private final List<String> availableChannels;
	private final List<String> allGroups;

	private final Stage stage = new Stage();
	private final TextField nameField = new TextField();
	private final ComboBox<String> groupBox = new ComboBox<>();
	private final ComboBox<String> functionBox = new ComboBox<>();
	private final ComboBox<String> subTypeBox = new ComboBox<>();
	private final VBox argumentsBox = new VBox(5);
	private final Label validationLabel = new Label();
	private FixedValueListEditor fixedValueListEditor = new FixedValueListEditor();
	/**
	 * Placeholder editors with no rows, so the getters never return null if rebuildArguments
	 * returns early.
	 */
	private SourceChannelGrowableListEditor sourceChannelGrowableListEditor = new SourceChannelGrowableListEditor(List.of(), 0, 0);

	/**
	 * @param availableChannels the recording's channels as "chan(Group,Name)"
	 * @param allGroups the display groups a function of any result type may be shown in
	 */
	public SyntheticChannelEditorDialog(ChannelFunctionsTable channelFunctionsTable, ChannelFunctionsTableRowEntry entry, boolean isNew,
			List<String> availableChannels, List<String> allGroups)
	{
		this.channelFunctionsTable = channelFunctionsTable;
		this.entry = entry;
		this.isNew = isNew;
		this.availableChannels = availableChannels;
		this.allGroups = allGroups;
		buildUI();
	}

	/**
	 * The functions described in ChannelFunctions.xml, read once.
	 */
	public static synchronized List<FunctionDefinition> getFunctionDefinitions()
	{
		if (functionDefinitions == null)
		{
			// The list is assigned before parsing. If reading fails, whatever was read so far
			// (possibly nothing) stays cached and the file is not read again.
			functionDefinitions = new ArrayList<>();
			try (InputStream is = SyntheticChannelEditorDialog.class.getResourceAsStream(FUNCTIONS_RESOURCE))
			{
				NodeList functions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("Function");
				for (int i = 0; i < functions.getLength(); i++)
				{
					Element function = (Element) functions.item(i);
					List<Parameter> parameters = new ArrayList<>();
					// Parameters are collected in document order, and that order is the order of
					// the function's arguments everywhere in this dialog.
					NodeList parameterNodes = function.getElementsByTagName("Parameter");
					for (int j = 0; j < parameterNodes.getLength(); j++)
					{
						Element parameter = (Element) parameterNodes.item(j);
						// An absent subType attribute reads as an empty string and is stored as
						// null, meaning the parameter applies to every sub type.
						String subType = parameter.getAttribute("subType");
						parameters.add(new Parameter(parameter.getAttribute("name"), parameter.getAttribute("type"),
								parameter.getAttribute("description"), subType.isEmpty() ? null : subType));
					}
					functionDefinitions.add(new FunctionDefinition(function.getAttribute("name"), function.getAttribute("returnType"),
							function.getAttribute("description"), parameters));
				}
			}
			catch (Exception e)
			{
				LOGGER.severe("Failed to read the channel function descriptions: " + e.getMessage());
			}
		}
		return functionDefinitions;
	}

	public static FunctionDefinition getFunctionDefinition(String functionName)
	{
		// Matches ignoring case and takes the first match. Returns null for an unknown or null
		// name.
		return getFunctionDefinitions().stream().filter(definition -> definition.name().equalsIgnoreCase(functionName)).findFirst().orElse(null);
	}

	private void buildUI()
	{
		functionBox.getItems().setAll(getFunctionDefinitions().stream().map(FunctionDefinition::name).toList());
		subTypeBox.getItems().setAll("scalar", "channel");
		nameField.setText(entry.getChannelName());

		GridPane grid = new GridPane(10, 5);
		grid.addRow(0, new Label("Name"), nameField);
		grid.addRow(1, new Label("Function"), functionBox);
		grid.addRow(2, new Label("Multiply by"), subTypeBox);
		grid.addRow(3, new Label("Display group"), groupBox);

		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		okButton.setOnAction(event -> {
			if (apply())
				stage.close();
		});
		Button cancelButton = new Button("Cancel");
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(event -> stage.close());
		ButtonBar buttonBar = new ButtonBar();
		buttonBar.getButtons().addAll(okButton, cancelButton);
		validationLabel.setStyle("-fx-text-fill: red;");
		validationLabel.setWrapText(true);

		VBox content = new VBox(10, grid, argumentsBox, validationLabel, buttonBar);
		content.setPadding(new Insets(10));
		content.setPrefWidth(480);
		Scene scene = new Scene(content);
		stage.setScene(scene);
		stage.setTitle(isNew ? "Add Synthetic Channel" : "Edit Synthetic Channel");
		if (Globals.primaryStage != null)
			stage.initOwner(Globals.primaryStage);
		stage.initModality(Modality.WINDOW_MODAL);

		List<String> arguments = entry.getFunctionArguments() == null ? List.of()
				: ChannelFunction.reifyOptionalArguments(String.valueOf(entry.getFunctionName()), entry.getFunctionArguments());
		String subType = ChannelFunction.getSubType(String.valueOf(entry.getFunctionName()), arguments);
		// The sub type is set before the function so that the first rebuildArguments picks the
		// right parameter variant; it falls back to scalar.
		subTypeBox.setValue(subType == null ? "scalar" : subType);
		FunctionDefinition definition = getFunctionDefinition(entry.getFunctionName());
		// An unknown stored function shows the first function instead, and that function is built
		// with no arguments, because the stored ones belong to another function.
		functionBox.setValue(definition == null ? functionBox.getItems().getFirst() : definition.name());
		rebuildArguments(definition == null ? List.of() : arguments);
		if (entry.getGroupName() != null)
			groupBox.setValue(entry.getGroupName());

		// These listeners are added only after the initial values are set, so loading an entry
		// does not wipe its arguments. Any later change of function or sub type rebuilds the
		// editors empty.
		functionBox.valueProperty().addListener((observable, oldValue, newValue) -> rebuildArguments(List.of()));
		subTypeBox.valueProperty().addListener((observable, oldValue, newValue) -> rebuildArguments(List.of()));
	}

	/**
	 * Builds the editors for the chosen function and fills them from the given arguments.
	 */
	private void rebuildArguments(List<String> arguments)
	{
		FunctionDefinition definition = getFunctionDefinition(functionBox.getValue());
		if (definition == null)
			return;
		// Without sub-typed parameters the sub type value has no effect on parametersFor, so the
		// box is disabled.
		subTypeBox.setDisable(!definition.hasSubTypes());
		String selectedGroup = groupBox.getValue();
		groupBox.getItems().setAll(ChannelFunction.getDisplayGroups(definition.returnType(), allGroups));
		// The previous group is kept if the new result type still offers it, otherwise the first
		// offered group is used. With no offers the value is null, and apply then refuses with
		// "Choose a display group".
		groupBox.setValue(groupBox.getItems().contains(selectedGroup) ? selectedGroup : groupBox.getItems().isEmpty() ? null : groupBox.getItems().getFirst());

		List<Parameter> parameters = definition.parametersFor(subTypeBox.getValue());
		// Each "channel" parameter needs exactly one source row, so min equals max and no +/-
		// buttons appear. A "channels" parameter makes the list grow from 1 to 16 rows instead.
		int channelCount = (int) parameters.stream().filter(parameter -> parameter.getType().equals("channel")).count();
		boolean growable = parameters.stream().anyMatch(parameter -> parameter.getType().equals("channels"));
		sourceChannelGrowableListEditor = new SourceChannelGrowableListEditor(availableChannels, growable ? 1 : channelCount, growable ? 16 : channelCount);
		fixedValueListEditor = new FixedValueListEditor();

		List<String> sourceValues = new ArrayList<>();
		// Arguments left for the fixed editors. For example, with parameters [channels, unit,
		// factor] and arguments [a, b, c, Unit, 2], the count is 3 - 0 - 1 = 2. The "channels"
		// loop then takes indexes 0 to 2 (a, b, c), and Unit and 2 go to the fixed editors.
		int fixedParameterCount = parameters.size() - channelCount - (growable ? 1 : 0);
		int argumentIndex = 0;
		for (Parameter parameter : parameters)
		{
			switch (parameter.getType())
			{
				case "channel" -> {
					// A missing argument leaves that source row empty, so the input stays invalid
					// until the user chooses a channel.
					if (argumentIndex < arguments.size())
						sourceValues.add(arguments.get(argumentIndex++));
				}
				case "channels" -> {
					while (argumentIndex < arguments.size() - fixedParameterCount)
						sourceValues.add(arguments.get(argumentIndex++));
				}
				default -> {
					// setCurrentValue also stores the raw value, and getCurrentValue returns it
					// whenever the editor outputs null or an empty string.
					fixedValueListEditor.addEditor(parameter.getName(), ValueEditorFactory.createEditor(this, subTypeBox.getValue(), parameter));
					if (argumentIndex < arguments.size())
						fixedValueListEditor.setCurrentValue(parameter.getName(), arguments.get(argumentIndex++));
				}
			}
		}
		sourceChannelGrowableListEditor.setValues(sourceValues);
		argumentsBox.getChildren().setAll(new Label(definition.description()), sourceChannelGrowableListEditor.getNode(), fixedValueListEditor.getNode());
		// Before the stage is shown it sizes itself on show. Afterwards it must be resized because
		// the argument editors change height.
		if (stage.isShowing())
			stage.sizeToScene();
	}

	/**
	 * The function's arguments in order, or null when any is missing or invalid.
	 */
	List<String> collectArguments()
	{
		FunctionDefinition definition = getFunctionDefinition(functionBox.getValue());
		// fixedValueListEditor.isValid also runs each editor's doValidate, marking invalid inputs.
		// Because || short-circuits, this marking happens only when the function is known and the
		// source channels are valid.
		if (definition == null || !sourceChannelGrowableListEditor.isValid() || !fixedValueListEditor.isValid())
			return null;
		List<String> sources = sourceChannelGrowableListEditor.getOutputValues();
		List<String> arguments = new ArrayList<>();
		int sourceIndex = 0;
		for (Parameter parameter : definition.parametersFor(subTypeBox.getValue()))
		{
			switch (parameter.getType())
			{
				// Source rows are consumed in parameter order, mirroring rebuildArguments, so a
				// saved entry reopens with each value in the same editor.
				case "channel" -> arguments.add(sources.get(sourceIndex++));
				case "channels" -> {
					while (sourceIndex < sources.size())
						arguments.add(sources.get(sourceIndex++));
				}
				default -> arguments.add(fixedValueListEditor.getCurrentValue(parameter.getName()));
			}
		}
		return arguments;
	}

	/**
	 * Checks the input and stores it in the table entry. Returns false with the reason shown when
	 * it is not valid.
	 */
	boolean apply()
	{
		NameUserInputValidator nameValidator = new NameUserInputValidator(true);
		String name = nameField.getText() == null ? "" : nameField.getText().trim();
		String group = groupBox.getValue();
		// Arguments are collected before the checks, so invalid argument editors are marked even
		// when the name is the reason shown.
		List<String> arguments = collectArguments();
		String reason = null;
		// Only the first failing check is reported, in the order name, group, arguments, duplicate
		// name in the group.
		if (!nameValidator.isValid(name))
			reason = nameValidator.getReason();
		else if (group == null)
			reason = "Choose a display group";
		else if (arguments == null)
			reason = "Complete every argument of the function";
		else if (channelFunctionsTable.isAlreadyTableDisplayNameGroup(name, group, entry))
			reason = "A synthetic channel with this name already exists in the group";
		if (reason != null)
		{
			validationLabel.setText(reason);
			return false;
		}
		// The entry is changed only after every check passes, so Cancel or a refused OK leaves it
		// as it was.
		entry.setChannelName(name);
		entry.setGroupName(group);
		entry.setFunctionName(functionBox.getValue());
		entry.setFunctionArguments(arguments);
		// Name Vx2, group Voltage, function multiplier and arguments [chan(Voltage,12V), Unit, 2]
		// give: stream synthetic create "Vx2" "Voltage" multiplier(chan(Voltage,12V),Unit,2).
		entry.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(name, group, functionBox.getValue(), arguments));
		// An edited entry is already a table row and is changed in place; the refresh below shows
		// the change.
		if (isNew)
			channelFunctionsTable.addRow(entry);
		channelFunctionsTable.filterInputValidator.isValid(entry);
		channelFunctionsTable.getTable().refresh();
		return true;
	}

	public void show()
	{
		// Returns at once. The window is modal to its owner, and the entry changes only when OK
		// passes apply.
		stage.show();
	}

	public Stage getStage()
	{
		return stage;
	}

	/**
	 * rebuildArguments replaces this editor on every change of function or sub type, so a
	 * reference kept from earlier may no longer be the one shown.
	 */
	public FixedValueListEditor getFixedValueListEditor()
	{
		return fixedValueListEditor;
	}

	public SourceChannelGrowableListEditor getSourceChannelGrowableChannelListEditor()
	{
		return sourceChannelGrowableListEditor;
	}
}
