package application.chartWindow.tabPanes.controls.synchls;

import Channels.ChannelInfoRecord;

import command.DeviceResponseObject;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;

import com.quarch.qc.channelFunctions.ChannelFunctionIF;

import fixtures.Fixture;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import properties.AppProperties;

import device.virtualDevice.ArchivedDevice;
import device.virtualDevice.VirtualDevice;

/**
 * The Synthetic Channels section: a table of channels made from channel functions, with Add,
 * Edit and Delete, loading and saving .scf files, and Apply, which creates the channels on the
 * instrument server. For an archive the recording's synthfuncs.scf is shown. When a stream starts
 * the functions are stored with the recording.
 */
public class SyntheticChannelsControl
{
	protected final ChannelFunctionsTable channelFunctionsTable = new ChannelFunctionsTable();
	private final ChartWindowController chartWindowController;
	private final VirtualDevice virtualDevice;
	private final FileHandler fileHandler = new FileHandler(this);
	private final TitledPane titledPane;

	public SyntheticChannelsControl(ChartWindowController chartWindowController, VirtualDevice virtualDevice)
	{
		this.chartWindowController = chartWindowController;
		this.virtualDevice = virtualDevice;
		boolean live = virtualDevice.isDeviceResponding();

		Button addButton = new Button("Add...");
		addButton.setOnAction(event -> new SyntheticChannelEditorDialog(channelFunctionsTable, channelFunctionsTable.generateNextEntry(), true,
				availableChannels(), allGroups()).show());
		Button editButton = new Button("Edit...");
		editButton.setOnAction(event -> {
			ChannelFunctionsTableRowEntry selected = channelFunctionsTable.getTable().getSelectionModel().getSelectedItem();
			if (selected != null)
				new SyntheticChannelEditorDialog(channelFunctionsTable, selected, false, availableChannels(), allGroups()).show();
		});
		Button deleteButton = new Button("Delete");
		deleteButton.setOnAction(event -> channelFunctionsTable.getTable().getItems().remove(channelFunctionsTable.getTable().getSelectionModel().getSelectedItem()));
		Button loadButton = new Button("Load...");
		loadButton.setOnAction(event -> load());
		Button saveButton = new Button("Save...");
		saveButton.setOnAction(event -> fileHandler.saveFunctions(false));
		Button applyButton = new Button("Apply");
		applyButton.setOnAction(event -> apply());

		// six buttons do not fit the tab's width on one line, so they wrap
		FlowPane buttons = new FlowPane(5, 5, addButton, editButton, deleteButton, loadButton, saveButton, applyButton);
		titledPane = new TitledPane("Synthetic Channels", new VBox(5, channelFunctionsTable.getTable(), buttons));
		titledPane.setAnimated(false);

		if (live)
		{
			// Stored with the recording each time a stream starts; no changes while it runs.
			chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, running) -> {
				buttons.setDisable(running);
				if (running && !channelFunctionsTable.getTable().getItems().isEmpty())
					fileHandler.saveFunctions(true);
			});
		}
		else
		{
			buttons.getChildren().removeAll(addButton, editButton, deleteButton, loadButton, applyButton);
			if (virtualDevice instanceof ArchivedDevice archivedDevice
					&& new File(Paths.get(archivedDevice.getArchiveConfig().getRecordingDir(), "synthfuncs.scf").toString()).exists())
				fileHandler.loadFunctions(null);
		}
	}

	public Node getNode()
	{
		return titledPane;
	}

	/**
	 * The fixture decides the channels, so each row is checked again: a row is valid when every
	 * channel argument is still a channel of the recording (and its filter, if any, is known).
	 */
	public void fixtureChange(Fixture fixture)
	{
		List<String> channels = availableChannels();
		for (ChannelFunctionsTableRowEntry entry : channelFunctionsTable.getTable().getItems())
		{
			boolean channelsKnown = entry.getFunctionArguments().stream()
					.filter(argument -> ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(argument).matches())
					.allMatch(channels::contains);
			entry.setValid(channelFunctionsTable.filterInputValidator.isValid(entry) && channelsKnown);
		}
		channelFunctionsTable.getTable().refresh();
	}

	/**
	 * The recording's channels as channel function arguments, "chan(Group,Name)".
	 */
	private List<String> availableChannels()
	{
		List<String> channels = new ArrayList<>();
		for (Map.Entry<String, List<ChannelInfoRecord>> group : chartWindowController.getChannelManager().getOrderedGroupChannelMap().entrySet())
		{
			for (ChannelInfoRecord channel : group.getValue())
				channels.add("chan(" + group.getKey() + "," + channel.getName() + ")");
		}
		return channels;
	}

	private List<String> allGroups()
	{
		return new ArrayList<>(chartWindowController.getChannelManager().getOrderedGroupChannelMap().keySet());
	}

	private void load()
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Synthetic Functions");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Synthetic Ch. Functions (.scf)", "*.scf"));
		String directory = AppProperties.getInstance().getPreviousUserDirectory();
		if (directory != null && new File(directory).isDirectory())
			fileChooser.setInitialDirectory(new File(directory));
		File file = fileChooser.showOpenDialog(Globals.primaryStage);
		if (file != null)
		{
			AppProperties.getInstance().populateFilterNames();
			fileHandler.loadFunctions(file.getAbsolutePath());
		}
	}

	/**
	 * Sends each channel's create command to the instrument server, reporting the ones refused.
	 */
	private void apply()
	{
		List<String> failures = new ArrayList<>();
		for (ChannelFunctionsTableRowEntry entry : channelFunctionsTable.getTable().getItems())
		{
			DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, entry.getCommandExpression());
			if (!response.isSUCCESS)
				failures.add(entry.getChannelName() + ": " + response.responseString);
		}
		Alert alert = new Alert(failures.isEmpty() ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Synthetic Channels");
		alert.setHeaderText(failures.isEmpty() ? "The synthetic channels were created" : "Some synthetic channels were not created");
		alert.setContentText(String.join("\n", failures));
		alert.show();
	}
}
