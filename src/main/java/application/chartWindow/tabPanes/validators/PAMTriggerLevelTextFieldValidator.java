package application.chartWindow.tabPanes.validators;

import device.virtualDevice.VirtualDevice;

/**
 * Trigger level of a PAM threshold: a value with an optional unit prefix and unit. Only AC
 * modules measure negative values, so other PAMs need a level of zero or more.
 */
public class PAMTriggerLevelTextFieldValidator implements TextFieldValidator {

    private final boolean allowNegative;

    public PAMTriggerLevelTextFieldValidator(VirtualDevice virtualDevice) {
        this.allowNegative = virtualDevice.getIdentity().isPAM_AC();
    }

    @Override
    public String validateUserInput(String userInput) {
        Double level = TriggerLevelParser.parse(userInput);
        if (level == null || (!allowNegative && level < 0))
            return null;
        return TriggerLevelParser.format(level);
    }
}
