package application.chartWindow.tabPanes.controls.synchls;

import com.quarch.qc.channelFunctions.ChannelFunctionIF;
import com.quarch.qc.utils.Magnitude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import properties.AppProperties;

/**
 * Helper class to specify properties of specific channel functions
 */
public class ChannelFunction {
    /**
     * Stored as the explicit magnitude when a multiplier omits one; editor input in any case is
     * normalised to this exact spelling.
     */
    public static final String AUTO_MAGNITUDE_VALUE = "Auto";
    /**
     * Insertion order is kept, and several channel types share one group, e.g. chanPower,
     * chanApparentPower and chanInstantaneousPower all map to "VA".
     */
    public static final Map<String, String> CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP = new LinkedHashMap<>();

    static {
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanVoltage", "Voltage");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanCurrent", "Current");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanFrequency", "Freq");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanRMSVoltage", "Voltage");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanRMSCurrent", "Current");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanPower", "VA");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanApparentPower", "VA");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanActivePower", "Power");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanInstantaneousPower", "VA");
    }

    /**
     * Determine the channel groups to display a provided synthetic channel function return type
     * @param functionReturnType The channel function return type as defined in {@link ChannelFunctionIF}
     * @param allGroups Groups to use when the return type has no specific group
     * @return List of synthetic channel display groups
     */
    public static List<String> getDisplayGroups(String functionReturnType, List<String> allGroups) {

        List<String> displayGroups = new ArrayList<>();

        // Matching is case-insensitive, so "ActivePower" and "activepower" both select "Power".
        String returnType = functionReturnType.toLowerCase();
        switch (returnType) {
            case ("frequency") -> displayGroups.add("Freq");
            case ("phase") -> displayGroups.add("Phase");
            case ("instantaneouspower"), ("apparentpower") -> displayGroups.add("VA");
            case ("activepower") -> displayGroups.add("Power");
            case ("reactivepower") -> displayGroups.add("VAR");
            // A percentage result can be shown in either of two groups.
            case ("int%") -> {
                displayGroups.add("PF%");
                displayGroups.add("THD%");
            }
            // Unrecognised return types may be shown in every supplied group. A fresh list is
            // returned, so the caller's allGroups is never changed.
            default -> displayGroups.addAll(allGroups);
        }
        return displayGroups;

    }

    /**
     * Derive the type of value a particular argument index represents based on the functionName
     * @param functionName The name of the channel function
     * @param arguments Argument list of the channel function
     * @return One of scalar, channel, or null if not applicable
     */
    public static String getSubType(String functionName, List<String> arguments) {

        // Only multipliers with more than two arguments have a subtype. Argument 0 is the channel
        // and argument 1 may be a magnitude.
        if (functionName.equalsIgnoreCase("multiplier") && arguments.size() > 2) {
            int testArgumentIndex = 1;
            Optional<String> magnitudeOptional = getMagnitudeEditorValue(arguments.get(testArgumentIndex));
            // With a magnitude at index 1, the operand moves to index 2. The size check above
            // guarantees index 2 exists.
            if (magnitudeOptional.isPresent()) {
                testArgumentIndex ++;
            }

            String testString = arguments.get(testArgumentIndex);
            if (ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(testString).matches()) {
                return "channel";
            } else {
                try {
                    Double.parseDouble(testString);
                    return "scalar";
                } catch (NumberFormatException e) {
                    // Neither a scalar nor channel
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Make any default arguments that were auto populated explicit
     *
     * @param functionName The name of the channel function
     * @param rawArguments Argument list of the channel function
     * @return Changed argument list
     */
    public static List<String> reifyOptionalArguments(String functionName, List<String> rawArguments) {
        // A multiplier whose second argument is not a magnitude gets "Auto" inserted, e.g. [ch,
        // 2.5, x] becomes [ch, Auto, 2.5, x]. This keeps the operand index the same as in
        // getSubType.
        if (functionName.equalsIgnoreCase("multiplier") && rawArguments.size() > 2) {

            Optional<String> magnitudeOptional = getMagnitudeEditorValue(rawArguments.get(1));
            if (magnitudeOptional.isEmpty()) {
                List<String> arguments = new ArrayList<>();
                arguments.add(rawArguments.getFirst());  // Channel Name
                arguments.add(AUTO_MAGNITUDE_VALUE);  // Magnitude
                arguments.addAll(rawArguments.subList(1, rawArguments.size()));  // Remaining arguments
                return arguments;
            }
        }
        // Unchanged input is returned as the same list, not a copy.
        return rawArguments;
    }

    /**
     * Editors require value/displayValue pairs of {@link String}s. This method is
     * for Optional magnitudes. If the input is blank the value will be empty; "Auto" maps to
     * {@link #AUTO_MAGNITUDE_VALUE}. Otherwise the provided displayString will map to the correct value
     * @param inputValue from an editor, to map to a value
     * @return Optional String magnitude value
     */
    public static Optional<String> getMagnitudeEditorValue(String inputValue) {
        if (inputValue == null || inputValue.trim().isEmpty()) {
            return Optional.empty();
        }

        // Checked before Magnitude parsing, so "auto" in any case yields the canonical "Auto".
        if (AUTO_MAGNITUDE_VALUE.equalsIgnoreCase(inputValue)) {
            return Optional.of(AUTO_MAGNITUDE_VALUE);
        }

        // Unrecognised text gives an empty result, the same as blank input.
        return Magnitude.fromParameter(inputValue).map(Magnitude::getDisplayName);
    }

    /**
     * The order displayValues appear in the editor
     * @return List of displayValues as written in a .scf file
     */
    public static List<String> getPermittedMagnitudeEditorValues() {
        List<String> displayValues = new ArrayList<>();
        displayValues.add(AUTO_MAGNITUDE_VALUE);
        displayValues.addAll(getPermittedMagnitudeEditorValuesWithoutAuto());
        return displayValues;
    }

    /**
     * Permitted explicit magnitude values, excluding "Auto"
     * @return List of displayValues as written in a .scf file
     */
    public static List<String> getPermittedMagnitudeEditorValuesWithoutAuto() {
        // toList() is unmodifiable, so it is wrapped so callers can add entries such as "Auto".
        // The order runs from largest to smallest magnitude.
        return new ArrayList<>(Stream.of(
                Magnitude.MEGA, Magnitude.KILO, Magnitude.UNIT,
                Magnitude.MILLI, Magnitude.MICRO, Magnitude.NANO).map(Magnitude::getDisplayName).toList());
    }

    /**
     * Editors require value/displayValue pairs of {@link String}s.
     * If the inputValue matches a filter name, this method will return the inputValue.
     * @param inputValue from an editor, to map to a value
     * @return Optional String filter name
     */
    public static Optional<String> getFilterHeaderValue(String inputValue) {
        if (inputValue == null || inputValue.trim().isEmpty()) {
            return Optional.empty();
        }

        List<String> filterNames = AppProperties.getInstance().getFilterNames();
        // Matching is exact and case-sensitive; trimming applies only to the blank check.
        if (filterNames.contains(inputValue)) {
            int index = filterNames.indexOf(inputValue);
            return Optional.of(filterNames.get(index));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The order displayValues appear in the editor
     * @return List of displayValues as written in a .scf file
     */
    public static List<String> getPermittedFilterEditorValues() {
        // A copy, so editing the returned list does not alter the application's filter names.
        return new ArrayList<>(AppProperties.getInstance().getFilterNames());
    }

}
