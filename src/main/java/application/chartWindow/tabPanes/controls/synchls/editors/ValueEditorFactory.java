/*
 * Maps a parameter's declared type to an editor: choice lists for magnitudes and filters,
 * validated text fields for time windows, numbers and names, and a button for actions. The name
 * and type are trimmed and the type is lower-cased, so "Decimal " selects the number editor. Any
 * unrecognised type gets the name-validated text editor.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.editors.expeditor.ActionEditor;
import application.chartWindow.tabPanes.controls.synchls.validators.NameUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.validators.TimeUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.validators.ValueUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.xml.Parameter;

import com.quarch.qc.utils.Magnitude;
import com.quarch.qc.utils.Utilities;

import java.util.List;

import properties.AppProperties;

public class ValueEditorFactory
{

	/**
	 * The private constructor leaves the static factory method as the only way in.
	 */
	private ValueEditorFactory()
	{}

	public static ValueEditor createEditor(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String selectedSubType, Parameter parameter)
	{
		String parameterName = Utilities.capitaliseFirstLetter(parameter.getName().trim());
		String parameterType = parameter.getType().toLowerCase().trim();
		String helpText = parameter.getDescription();
		
		switch (parameterType)
		{
			case "magnitude":
				List<String> magEditorValues = ChannelFunction.getPermittedMagnitudeEditorValuesWithoutAuto();
				String defaultValue = Magnitude.UNIT.getDisplayName();
				// A "channel" sub-type, matched in any letter case, sets the default to "Unit"
				// instead of the magnitude's display name.
				if (selectedSubType != null && selectedSubType.equalsIgnoreCase("channel"))
				{
					defaultValue = "Unit";
				}
				return new ChoiceValueEditor(parameterName,
											magEditorValues, 
											defaultValue, 
											ChannelFunction::getMagnitudeEditorValue, 
											helpText);
			case "timewindow":
				return new TextValueEditor(parameterName, new TimeUserInputValidator(), helpText);
			case "decimal":
			case "int":
				return new TextValueEditor(parameterName, new ValueUserInputValidator(), helpText);
			case "filter":
				// Filter names are populated before the choice editor is built, so its list
				// supplier sees the current filters.
				AppProperties.getInstance().populateFilterNames();
				return new ChoiceValueEditor(parameterName, 
						ChannelFunction::getPermittedFilterEditorValues, 
						"test", 
						ChannelFunction::getFilterHeaderValue,
						helpText);
			case "action":
				// Only the action editor needs the owning dialog, because it opens the expression
				// editor from it.
				return new ActionEditor(syntheticChannelEditorDialog, parameterName, helpText);
			case "string":
			default:
				return new TextValueEditor(parameterName, new NameUserInputValidator(true), helpText);
		}
	}
}
