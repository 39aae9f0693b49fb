/*
 * Builds TriggeringTabPane on the JavaFX thread over a fake PPM device whose definition gives two
 * trigger-out options and a 0 to 5 trigger-level range, and whose replies put the device on its
 * 3v3 output with a 1.5 V voltage trigger enabled. The test checks that these values are read into
 * the controls, that edits to the trigger table and to the trigger-out choice are sent as
 * commands, that an out-of-range level and a refused switch leave the table as it was, and that
 * the shown table follows the selected output. It ends by checking that the auto-annotation pane
 * follows the streamRunning property the controller hands out.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindowController;
import application.Globals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import device.virtualDevice.VirtualDevice;

class TriggeringTabPaneTest {

    /**
     * A device definition with a TriggerOut feature offering Off and High, and a TriggerLevel
     * feature whose range runs from 0 to 5.
     */
    private static final String PPM = "<Device><Identity><Class>PPM</Class></Identity><Triggering>"
            + "<Feature name=\"TriggerOut\"><ParamList name=\"TriggerOptions\"><Value>Off</Value><Value>High</Value></ParamList></Feature>"
            + "<Feature name=\"TriggerLevel\"><ParamList name=\"Range\"><Value>0</Value><Value>5</Value></ParamList></Feature>"
            + "</Triggering></Device>";

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void ppmTriggerSettingsAreReadAndSentToTheDevice() throws Exception {
        // The output mode reply 3v3 selects which threshold commands the tab issues, so every
        // query below is for the 3V3 table.
        FakeDevice device = new FakeDevice(PPM)
                .reply("conf:out:mode?", "3v3")
                .reply("TRIGger:OUT:MODE?", "High")
                .reply("TRIGger:THReshold:3V3:VOLTAGE:LEVel?", "1.5")
                .reply("TRIGger:THReshold:3V3:VOLTAGE:ENAble?", "ON");
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Shared with the tab through the controller, so the test can flip it later.
        SimpleBooleanProperty streamRunning = new SimpleBooleanProperty(false);
        Platform.runLater(() -> {
            try {
                // The shell gives the chart window its device before the tabs are laid out.
                ChartWindowController chartWindowController = new ChartWindowController() {
                    @Override
                    public VirtualDevice getVirtualDevice() {
                        return device;
                    }

                    @Override
                    public ReadOnlyBooleanProperty getIsStreamRunningProperty() {
                        return streamRunning;
                    }
                };
                // The controller is also placed in Globals before the tab is built.
                Globals.streamingInterfaceClass = chartWindowController;
                TriggeringTabPane tab = new TriggeringTabPane(chartWindowController, device);
                // Read from the "TRIGger:OUT:MODE?" reply.
                assertEquals("High", tab.getController().triggerOutActionCB.getValue());

                // The output in use decides which table is shown.
                TableView<TriggeringTable.TriggerRow> table = tab.getTriggeringTable().getTableViewControl().getTableView();
                assertTrue(table.isVisible());
                // The first row takes its level and enabled state from the 3V3 voltage replies.
                TriggeringTable.TriggerRow voltage = table.getItems().getFirst();
                assertEquals("Voltage", voltage.source.get());
                assertEquals("1.5", voltage.level.get());
                assertTrue(voltage.enabled.get());

                // Column 1 is the level column.
                TableColumn<TriggeringTable.TriggerRow, String> levelColumn = (TableColumn<TriggeringTable.TriggerRow, String>) table.getColumns().get(1);
                // Calls the commit handler directly with the text a user would type: "250m" is 250
                // × 0.001 = 0.25, sent as "0.25".
                levelColumn.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, levelColumn),
                        TableColumn.editCommitEvent(), "250m"));
                assertEquals(List.of("TRIGger:THReshold:3V3:VOLTAGE:LEVel 0.25"), device.commandsStartingWith("TRIGger:THReshold:3V3:VOLTAGE:LEVel "));
                assertEquals("0.25", voltage.level.get());
                // Above the device's 5 V range: nothing is sent and the level stays.
                levelColumn.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, levelColumn),
                        TableColumn.editCommitEvent(), "9"));
                // Still only the one level command sent earlier.
                assertEquals(1, device.commandsStartingWith("TRIGger:THReshold:3V3:VOLTAGE:LEVel ").size());
                assertEquals("0.25", voltage.level.get());

                // Row 1 is the current row; ticking it sends its enable command at once.
                table.getItems().get(1).enabled.set(true);
                assertEquals(List.of("TRIGger:THReshold:3V3:CURRENT:ENAble ON"), device.commandsStartingWith("TRIGger:THReshold:3V3:CURRENT:ENAble "));
                // A refused switch is undone.
                device.reply("TRIGger:THReshold:3V3:CURRENT:ENAble OFF", "FAIL");
                // The OFF command now answers "FAIL", so the box springs back to ticked.
                table.getItems().get(1).enabled.set(false);
                assertTrue(table.getItems().get(1).enabled.get());

                tab.getController().triggerOutActionCB.setValue("Off");
                assertTrue(device.commands.contains("TRIGger:OUT:MODE Off"));

                // Switching to the 5v output hides the 3v3 table; the table now returned by the
                // tab is a different one, and it is shown.
                tab.setVisible("5v");
                assertFalse(table.isVisible());
                assertTrue(tab.getTriggeringTable().getTableViewControl().getTableView().isVisible());

                // Counted first so the check below sees exactly one extra query.
                int queries = device.commandsStartingWith("TRIGger:THReshold:5V:VOLTAGE:LEVel?").size();
                // Resetting to the default state reads the 5V voltage level from the device once
                // more.
                tab.onSetToDefaultState();
                assertEquals(queries + 1, device.commandsStartingWith("TRIGger:THReshold:5V:VOLTAGE:LEVel?").size());

                // Auto-annotation rules are locked while a stream runs.
                streamRunning.set(true);
                // The pane tracks the property both ways: disabled while it is true and enabled
                // again once it is false.
                assertTrue(tab.getTriggeringTabPaneUI().getAutoAnnoTitledPane().isDisabled());
                streamRunning.set(false);
                assertFalse(tab.getTriggeringTabPaneUI().getAutoAnnoTitledPane().isDisabled());
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }
}
