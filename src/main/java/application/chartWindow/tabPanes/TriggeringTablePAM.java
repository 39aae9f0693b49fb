/*
 * Three threshold rows, Voltage, Current and Power, under the prefix "TRIGger:THReshold", as in
 * "TRIGger:THReshold:POWER:ENAble".
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import java.util.List;

/**
 * PAM threshold triggers on the measured voltage, current and power.
 */
public class TriggeringTablePAM extends TriggeringTable {

    public TriggeringTablePAM(TriggeringTabPane triggeringTabPane, TextFieldValidator levelValidator) {
        super(triggeringTabPane, levelValidator, "Level");
        // Rows are read from the device here, because the base constructor leaves that step to
        // subclasses.
        addTableRows();
    }

    @Override
    protected List<String> sources() {
        return List.of("Voltage", "Current", "Power");
    }

    @Override
    protected String commandPrefix() {
        return "TRIGger:THReshold";
    }
}
