package application.chartWindow.tabPanes;

import java.util.List;

/**
 * PAM digital-input triggers. Their "level" is the edge or state that fires: RISING, FALLING,
 * HIGH or LOW.
 */
public class TriggeringTablePAM_Digitals extends TriggeringTable {

    private static final List<String> MODES = List.of("RISING", "FALLING", "HIGH", "LOW");

    public TriggeringTablePAM_Digitals(TriggeringTabPane triggeringTabPane) {
        super(triggeringTabPane, userInput -> {
            String mode = userInput == null ? "" : userInput.trim().toUpperCase();
            return MODES.contains(mode) ? mode : null;
        }, "Mode");
        addTableRows();
    }

    @Override
    protected List<String> sources() {
        return List.of("DIG1", "DIG2");
    }

    @Override
    protected String commandPrefix() {
        return "TRIGger:DIGital";
    }
}
