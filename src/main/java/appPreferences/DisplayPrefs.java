/*
 * Provides a "Display" preference pane whose controls write to the AppProperties singleton as soon
 * as they change, so edits apply immediately rather than on confirm. onShow snapshots the current
 * settings into fields and pushes them into the controls. onCancel writes those snapshots back to
 * both the properties and the controls, undoing edits made since the pane was shown, so it needs
 * onShow to have run first. At construction, one spinner is created per font id in the app fonts
 * map and kept in fontSpinners by id. onShow, onCancel and the reset button all look spinners up
 * there.
 */
package appPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import properties.AppProperties;

import utils.javafx.QTooltip;

public class DisplayPrefs extends PreferencePane {
	
	private double channelSummaryUpdateInterval;
	private boolean digitalsShowLabels;
	private boolean showStandardRMS;
	private Map<String, Integer> fontSizes;
	private String startupWindowBehaviour;
	
	/**
	 * These exact strings are stored as the property value. A stored value only shows as selected
	 * when it equals one of them, and onDefault selects the first by the same literal.
	 */
	private final List<String> STARTUP_WINDOW_BEHAVIOURS = List.of("Open in Full Screen", "Remember last window size and position");
	
	private final Spinner<Double>       spinnerChannelSummaryUpdateInterval = new Spinner<>();
	private final CheckBox              cbShowLabels                        = new CheckBox();
	private final CheckBox              cbShowStandardRMS                   = new CheckBox();
	private final ChoiceBox<String>     cbDefaultStartupWindowBehaviours    = new ChoiceBox<>();
	private final Map<String, Spinner<Integer>> fontSpinners                = new HashMap<>();
	private final Button                btnDefaultFontSizes                 = new Button("Reset All");
	
	public DisplayPrefs() {
		super("Display");
		initialize();
		addToolTips();
	}
	
	protected void initialize() {
		
		addTitleRow("Window Behaviour", false);
		
		cbDefaultStartupWindowBehaviours.setItems(FXCollections.observableList(STARTUP_WINDOW_BEHAVIOURS));
		cbDefaultStartupWindowBehaviours.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// newValue is null when the selection is cleared. Skipping it stops null being stored
			// as the startup behaviour.
			if (newValue != null) setDefaultStartupWindowBehaviour(newValue);
		});
		addComponentRow("On start-up", new HBox(10, cbDefaultStartupWindowBehaviours));
		
		addTitleRow("Display Values", true);
		
		double dminValue  = 0.1;
		double dmaxValue  = 5.0;
		double dinitValue = AppProperties.getInstance().getDisplayUpdateInterval();
		double dincValue  = 0.1;
		
		// The interval runs from 0.1 to 5.0 seconds in steps of 0.1. For example, stepping up from
		// 1.0 gives 1.1. The starting value is the stored interval.
		SpinnerValueFactory.DoubleSpinnerValueFactory updateSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(dminValue, dmaxValue, dinitValue);
		updateSpinnerValueFactory.setAmountToStepBy(dincValue);
		spinnerChannelSummaryUpdateInterval.setValueFactory(updateSpinnerValueFactory);
		spinnerChannelSummaryUpdateInterval.setEditable(true);
		// This fires on every change, including the programmatic ones in onShow and onCancel, so
		// those calls also write the value back to the properties.
		spinnerChannelSummaryUpdateInterval.valueProperty().addListener((observable, oldValue, newValue) ->
				AppProperties.getInstance().setDisplayUpdateInterval(newValue));
		
		spinnerChannelSummaryUpdateInterval.setPrefWidth(100);
		
		// Display in a HBox with extra description
		HBox summaryUpdateContainer = new HBox(5, spinnerChannelSummaryUpdateInterval, new Label(" seconds"));
		summaryUpdateContainer.setAlignment(Pos.CENTER_LEFT);
		
		addComponentRow("Refresh stats and summary every", summaryUpdateContainer);

		// TODO - consider GUI button to push an update right-this-minute (ie a forced update happens when the user activates the control)
		
		cbShowLabels.setSelected(AppProperties.getInstance().getDigitalsShowLabels());
		cbShowLabels.selectedProperty().addListener((observable, oldValue, newValue) ->
				AppProperties.getInstance().setDigitalsShowLabels(newValue));
		addComponentRow("Show digital channel names in chart", cbShowLabels);

		cbShowStandardRMS.setSelected(AppProperties.getInstance().getShowStandardRMS());
		cbShowStandardRMS.selectedProperty().addListener((observable, oldValue, newValue) ->
				AppProperties.getInstance().setShowStandardRMS(newValue));
		addComponentRow("Show standard RMS in Stats", cbShowStandardRMS);
		
		addTitleRow("Font Sizes", true);
		
		// Rows are ordered case-insensitively, so "axis" comes before "Chart" even though plain
		// String ordering would put uppercase first.
		AppProperties.getInstance().getAppFonts().getAppFonts().keySet().stream()
				.sorted(String::compareToIgnoreCase)
				.forEach(this::addFontSizeSpinner);
		
		// Defaults are applied to the properties first, then each spinner is set to its id's
		// default. Each spinner's own listener then writes that same size again.
		btnDefaultFontSizes.setOnAction(event -> {
			AppProperties.getInstance().getAppFonts().setToDefaults();
			fontSpinners.forEach((fontId, integerSpinner) -> {
				int defaultFontSize = AppProperties.getInstance().getAppFonts().getDefaultFontSize(fontId);
				integerSpinner.getValueFactory().setValue(defaultFontSize);
			});
		});
		
		addSpanningComponentRow(btnDefaultFontSizes);
	}
	
	private void addFontSizeSpinner(String fontId) {
		// Font sizes are limited to 8 through 14, starting from the currently stored size for this
		// id.
		int minValue  = 8;
		int maxValue  = 14;
		int initValue = AppProperties.getInstance().getAppFonts().getFontSize(fontId);
		
		Spinner<Integer> spinnerFontSize = new Spinner<>();
		SpinnerValueFactory<Integer> fontSizeSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(minValue, maxValue, initValue);
		spinnerFontSize.setValueFactory(fontSizeSpinnerValueFactory);
		spinnerFontSize.setEditable(true);
		spinnerFontSize.valueProperty().addListener((observable, oldValue, newValue) ->
				AppProperties.getInstance().getAppFonts().setFontSize(fontId, newValue));
		spinnerFontSize.setPrefWidth(100);
		
		// Keys come from the font map's key set, so each id gets exactly one spinner. Later
		// lookups by id depend on this entry.
		fontSpinners.put(fontId, spinnerFontSize);
		
		addComponentRow(fontId, spinnerFontSize);
	}
	
	private void setDefaultStartupWindowBehaviour(String behaviour) {
		AppProperties.getInstance().setWindowBehaviourOnStartup(behaviour);
	}
	
	private void addToolTips() {
		spinnerChannelSummaryUpdateInterval.setTooltip(new QTooltip("Summary/Statistics Display refresh interval"));
		cbShowLabels.setTooltip(new QTooltip("Show/hide digital channel labels"));
		cbShowStandardRMS.setTooltip(new QTooltip("Show/hide standard RMS"));
		btnDefaultFontSizes.setTooltip(new QTooltip("Resets all font sizes to their default values"));
	}
	
	@Override
	public void onShow() {
		// Startup window behaviour
		startupWindowBehaviour = AppProperties.getInstance().getWindowBehaviourOnStartup();
		// Selecting the stored string fires the selection listener, which writes the same value
		// back to the properties.
		cbDefaultStartupWindowBehaviours.getSelectionModel().select(startupWindowBehaviour);
		
		// Channel summary update interval
		channelSummaryUpdateInterval = AppProperties.getInstance().getDisplayUpdateInterval();
		spinnerChannelSummaryUpdateInterval.getValueFactory().setValue(channelSummaryUpdateInterval);
		
		// Digital display
		digitalsShowLabels = AppProperties.getInstance().getDigitalsShowLabels();
		cbShowLabels.setSelected(AppProperties.getInstance().getDigitalsShowLabels());

		showStandardRMS = AppProperties.getInstance().getShowStandardRMS();
		cbShowStandardRMS.setSelected(AppProperties.getInstance().getShowStandardRMS());
		
		// Font sizes
		fontSizes = new HashMap<>();
		// The cast truncates fractional sizes, so a 12.7 font is recorded and shown as 12. Every
		// font id here must have had a spinner created at construction, or the get returns null.
		for (Map.Entry<String, Font> entry : AppProperties.getInstance().getAppFonts().getAppFonts().entrySet()) {
			fontSizes.put(entry.getKey(), (int) entry.getValue().getSize());
			fontSpinners.get(entry.getKey()).getValueFactory().setValue((int) entry.getValue().getSize());
		}
	}
	
	@Override
	public void onCancel() {
		// Every field used here is assigned only in onShow. fontSizes in particular is null until
		// onShow has run, so the loop below needs that call first.
		AppProperties.getInstance().setWindowBehaviourOnStartup(startupWindowBehaviour);
		AppProperties.getInstance().setDisplayUpdateInterval(channelSummaryUpdateInterval);
		// Restoring the spinner also triggers its listener, which repeats the property write from
		// the line above.
		spinnerChannelSummaryUpdateInterval.getValueFactory().setValue(channelSummaryUpdateInterval);
		AppProperties.getInstance().setDigitalsShowLabels(digitalsShowLabels);
		AppProperties.getInstance().setShowStandardRMS(showStandardRMS);
		for (Map.Entry<String, Integer> entry : fontSizes.entrySet()) {
			AppProperties.getInstance().getAppFonts().setFontSize(entry.getKey(), entry.getValue());
			fontSpinners.get(entry.getKey()).getValueFactory().setValue(entry.getValue());
		}
	}

	@Override
	public boolean onClose() {
		// Closing is always allowed because changes are already applied as they are made and
		// nothing needs validating.
		return true;
	}
	
	@Override
	public void onDefault() {
		// Only the startup behaviour is reset. Its selection listener stores the new value, and
		// the other display settings are left as they are.
		cbDefaultStartupWindowBehaviours.getSelectionModel().select("Open in Full Screen");	
	}
}
