package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import java.util.List;

/**
 * PPM threshold triggers on one output ("3v3" or "5v"); the Triggering tab shows the table of the
 * output in use.
 */
public class TriggeringTablePPM extends TriggeringTable {

    private final String outputMode;

    public TriggeringTablePPM(TriggeringTabPane triggeringTabPane, TextFieldValidator levelValidator, String outputMode) {
        super(triggeringTabPane, levelValidator, outputMode + " Level");
        this.outputMode = outputMode;
        addTableRows();
    }

    @Override
    protected List<String> sources() {
        return List.of("Voltage", "Current");
    }

    @Override
    protected String commandPrefix() {
        return "TRIGger:THReshold:" + outputMode.toUpperCase();
    }
}
