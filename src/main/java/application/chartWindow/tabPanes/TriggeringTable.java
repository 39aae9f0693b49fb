/*
 * Shows a device's trigger sources as editable table rows and writes each edit straight to the
 * device. The base constructor builds the three columns, and each subclass supplies the source
 * names and the command prefix. Each subclass calls addTableRows itself once its own fields are
 * set, since sources and commandPrefix may read them. addTableRows queries every source's level
 * and enable state. Per-row listeners and the level commit handler send changes through
 * ExecuteCommand, and a refused or invalid change puts the previous value back.
 */
package application.chartWindow.tabPanes;

import command.DeviceResponseObject;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

import device.virtualDevice.VirtualDevice;

/**
 * Threshold-trigger table of the Triggering tab. Each row is one trigger source with a level and an
 * enable switch; the device holds them under "<commandPrefix>:<source>:LEVel" and ":ENAble".
 * Editing a cell sends the new setting, and addTableRows re-reads every row from the device;
 * each subclass calls it once its own fields are set.
 */
public abstract class TriggeringTable {

    protected final TriggeringTabPane triggeringTabPane;
    private final TextFieldValidator levelValidator;
    /**
     * Holds the TableView that buildColumns configures and addTableRows fills; callers place its
     * view in the tab.
     */
    private final TableViewControl tableViewControl = new TableViewControl();

    protected TriggeringTable(TriggeringTabPane triggeringTabPane, TextFieldValidator levelValidator, String levelTitle) {
        this.triggeringTabPane = triggeringTabPane;
        this.levelValidator = levelValidator;
        buildColumns(levelTitle);
    }

    /**
     * The trigger sources shown as rows, in order.
     */
    protected abstract List<String> sources();

    /**
     * Command prefix of this table's settings, e.g. "TRIGger:THReshold".
     */
    protected abstract String commandPrefix();

    public TableViewControl getTableViewControl() {
        return tableViewControl;
    }

    /**
     * Rebuilds the rows from the device's current settings.
     */
    public void addTableRows() {
        TableView<TriggerRow> tableView = tableViewControl.getTableView();
        tableView.getItems().clear();
        VirtualDevice virtualDevice = triggeringTabPane.getVirtualDevice();
        // Checked once per rebuild: if the device is not responding, no queries are sent and each
        // row shows an empty level and is disabled.
        boolean responding = virtualDevice.isDeviceResponding();
        for (String source : sources()) {
            String level = responding ? query(virtualDevice, source, "LEVel") : "";
            boolean enabled = responding && "ON".equalsIgnoreCase(query(virtualDevice, source, "ENAble"));
            TriggerRow row = new TriggerRow(source, level, enabled);
            // A one-element array, because the listener lambda can capture only effectively final
            // locals yet must flip this flag.
            boolean[] reverting = {false};
            row.enabled.addListener((observable, oldValue, newValue) -> {
                // Putting the old value back fires this listener again, and the flag stops that
                // second change from being sent to the device.
                if (reverting[0])
                    return;
                // A refused switch leaves the previous state showing.
                if (!send(row, "ENAble", newValue ? "ON" : "OFF")) {
                    reverting[0] = true;
                    row.enabled.set(oldValue);
                    reverting[0] = false;
                }
            });
            tableView.getItems().add(row);
        }
    }

    String command(String source, String setting) {
        // Example: prefix "TRIGger:THReshold", source "Voltage" and setting "LEVel" give
        // "TRIGger:THReshold:VOLTAGE:LEVel". query appends "?", and send appends a space and the
        // value.
        return commandPrefix() + ":" + source.toUpperCase() + ":" + setting;
    }

    private String query(VirtualDevice virtualDevice, String source, String setting) {
        DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command(source, setting) + "?");
        // A failed command or a null response reads as "", which addTableRows shows as an empty
        // level or as disabled.
        return response.isSUCCESS && response.responseString != null ? response.responseString.trim() : "";
    }

    private boolean send(TriggerRow row, String setting, String value) {
        DeviceResponseObject response = ExecuteCommand.executeCommand(triggeringTabPane.getVirtualDevice(),
                command(row.source.get(), setting) + " " + value);
        return response.isSUCCESS;
    }

    private void buildColumns(String levelTitle) {
        TableView<TriggerRow> tableView = tableViewControl.getTableView();
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setFixedCellSize(26);
        // The height tracks the row count: 26 px per row plus 1.2 rows for the header. Three rows
        // give 26 × 4.2 = 109.2 px.
        tableView.prefHeightProperty().bind(tableView.fixedCellSizeProperty().multiply(javafx.beans.binding.Bindings.size(tableView.getItems()).add(1.2)));

        TableColumn<TriggerRow, String> sourceColumn = new TableColumn<>("Source");
        sourceColumn.setCellValueFactory(cell -> cell.getValue().source);
        sourceColumn.setEditable(false);

        TableColumn<TriggerRow, String> levelColumn = new TableColumn<>(levelTitle);
        levelColumn.setCellValueFactory(cell -> cell.getValue().level);
        levelColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        levelColumn.setOnEditCommit(event -> {
            TriggerRow row = event.getRowValue();
            // The validator returns the text to send, or null when the input is not acceptable.
            String level = levelValidator.validateUserInput(event.getNewValue());
            // An invalid or refused level leaves the previous one showing.
            if (level != null && send(row, "LEVel", level))
                row.level.set(level);
            else
                row.level.set(event.getOldValue());
            // When the old value is put back, the property already holds it and fires no change,
            // so the cell would keep the typed text; refresh redraws every cell from its row.
            tableView.refresh();
        });

        TableColumn<TriggerRow, Boolean> enableColumn = new TableColumn<>("Enable");
        enableColumn.setCellValueFactory(cell -> cell.getValue().enabled);
        // The check box cell writes straight into the row's enabled property, which reaches the
        // device through the listener added in addTableRows.
        enableColumn.setCellFactory(CheckBoxTableCell.forTableColumn(enableColumn));

        tableView.getColumns().add(sourceColumn);
        tableView.getColumns().add(levelColumn);
        tableView.getColumns().add(enableColumn);
    }

    /**
     * Holds the table's view.
     */
    public static final class TableViewControl {
        private final TableView<TriggerRow> tableView = new TableView<>();

        public TableView<TriggerRow> getTableView() {
            return tableView;
        }
    }

    /**
     * One trigger source and its settings.
     */
    public static final class TriggerRow {
        final StringProperty source;
        final StringProperty level;
        /**
         * Properties let the cells follow later changes, including values put back after a
         * refusal.
         */
        final BooleanProperty enabled;

        TriggerRow(String source, String level, boolean enabled) {
            this.source = new SimpleStringProperty(source);
            this.level = new SimpleStringProperty(level);
            this.enabled = new SimpleBooleanProperty(enabled);
        }
    }
}
