/*
 * Reads the trigger level range from the device definition once, in the constructor, and then
 * checks each typed level against it. It returns the level reformatted by TriggerLevelParser, or
 * null. Both ends of the range go through the same parser as the input, so unit prefixes in the
 * definition, such as "250m", are read the same way.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.ParamList;
import device.deviceXML.XMLDeviceDefinition;

/**
 * Trigger level of a PPM threshold. The device definition's "TriggerLevel" triggering feature gives the
 * allowed range in its "Range" list (minimum, maximum); without it any level of zero or more is
 * accepted.
 */
public class PPMTriggerLevelTextFieldValidator implements TextFieldValidator {

    /**
     * Defaults used when no usable range is found: zero up to the largest double.
     */
    private double min = 0;
    private double max = Double.MAX_VALUE;

    public PPMTriggerLevelTextFieldValidator(XMLDeviceDefinition xmlDeviceDefinition) {
        Features triggering = xmlDeviceDefinition == null ? null : xmlDeviceDefinition.getTriggering();
        if (triggering == null || triggering.features == null)
            return;
        for (Feature feature : triggering.features) {
            if (!feature.getName().equals("TriggerLevel"))
                continue;
            for (ParamList paramList : feature.getParamList()) {
                List<String> values = paramList.getValueList();
                // Each matching Range list replaces any range found before it, so the last one
                // wins; values after the second are ignored.
                if (paramList.getName().equals("Range") && values.size() >= 2) {
                    Double rangeMin = TriggerLevelParser.parse(values.get(0));
                    Double rangeMax = TriggerLevelParser.parse(values.get(1));
                    // A range is applied only when both ends parse, so a bad entry leaves the
                    // earlier or default range in place.
                    if (rangeMin != null && rangeMax != null) {
                        min = rangeMin;
                        max = rangeMax;
                    }
                }
            }
        }
    }

    @Override
    public String validateUserInput(String userInput) {
        Double level = TriggerLevelParser.parse(userInput);
        // Both bounds are inclusive.
        if (level == null || level < min || level > max)
            return null;
        return TriggerLevelParser.format(level);
    }
}
