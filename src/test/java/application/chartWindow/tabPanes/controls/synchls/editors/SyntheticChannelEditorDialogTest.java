/*
 * Checks that SyntheticChannelEditorDialog's apply adds a channel to a ChannelFunctionsTable only
 * when its function arguments and name are valid, and returns whether it did. Entries come from
 * the table's generateNextEntry, which names them Synth followed by a number. Every dialog and
 * table call runs on the FX thread.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTable;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

class SyntheticChannelEditorDialogTest {
	/**
	 * The channels and groups the dialog is given to choose from.
	 */
	private static final List<String> CHANNELS = List.of("chan(Voltage,12V)", "chan(Current,12V)");
	private static final List<String> GROUPS = List.of("Voltage", "Current");

	/**
	 * Takes the table's next entry, sets the function and its arguments, and applies a dialog for
	 * it.
	 */
	private static boolean create(ChannelFunctionsTable table, String function, List<String> arguments) {
		ChannelFunctionsTableRowEntry entry = table.generateNextEntry();
		entry.setFunctionName(function);
		entry.setFunctionArguments(arguments);
		return new SyntheticChannelEditorDialog(table, entry, true, CHANNELS, GROUPS).apply();
	}

	@Test
	void channelIsCreatedFromAFunctionAndItsArguments() throws Exception {
		ChannelFunctionsTable table = Fx.call(ChannelFunctionsTable::new);
		assertTrue(Fx.call(() -> create(table, "multiplier", List.of("chan(Voltage,12V)", "milli", "2.5"))));
		assertTrue(Fx.call(() -> create(table, "multiplier", List.of("chan(Voltage,12V)", "chan(Current,12V)", "x"))));
		assertTrue(Fx.call(() -> create(table, "expression", List.of("chan(Voltage,12V)", "chan(Current,12V)", "exp=ch0*ch1"))));

		List<ChannelFunctionsTableRowEntry> rows = table.getTable().getItems();
		assertEquals(3, rows.size());
		// The magnitude milli is written as Milli in the command, which quotes the name and group
		// and puts the arguments in the function's brackets.
		assertEquals("stream synthetic create \"Synth 1\" \"Voltage\" multiplier(chan(Voltage,12V),Milli,2.5)", rows.get(0).getCommandExpression());
		// a multiplier without a magnitude gets "Auto", shown as the default magnitude "Unit"; the
		// operand is a channel
		assertEquals(List.of("chan(Voltage,12V)", "Unit", "chan(Current,12V)"), rows.get(1).getFunctionArguments());
		assertEquals(List.of("chan(Voltage,12V)", "chan(Current,12V)", "exp=ch0*ch1"), rows.get(2).getFunctionArguments());
		// Names keep counting, so the third entry created is Synth 3.
		assertEquals("Synth 3", rows.get(2).getChannelName());
	}

	@Test
	void invalidArgumentsOrADuplicateNameAreRefused() throws Exception {
		ChannelFunctionsTable table = Fx.call(ChannelFunctionsTable::new);
		// Refused here are a multiplier of two written as a word, a zero rms window, and an
		// expression given only a channel.
		assertFalse(Fx.call(() -> create(table, "multiplier", List.of("chan(Voltage,12V)", "Unit", "two"))));
		assertFalse(Fx.call(() -> create(table, "rms", List.of("chan(Voltage,12V)", "0mS"))));
		assertFalse(Fx.call(() -> create(table, "expression", List.of("chan(Voltage,12V)"))));
		assertTrue(Fx.call(() -> create(table, "rms", List.of("chan(Voltage,12V)", "20mS"))));
		// The name synth 1 differs from the existing Synth 1 only in case, yet it is refused as a
		// duplicate.
		assertFalse(Fx.call(() -> {
			ChannelFunctionsTableRowEntry duplicate = new ChannelFunctionsTableRowEntry();
			duplicate.setChannelName("synth 1");
			duplicate.setGroupName("Voltage");
			duplicate.setFunctionName("rms");
			duplicate.setFunctionArguments(List.of("chan(Current,12V)", "5mS"));
			return new SyntheticChannelEditorDialog(table, duplicate, true, CHANNELS, GROUPS).apply();
		}));
		// Only the one valid rms row was added; refused entries leave the table unchanged.
		assertEquals(1, table.getTable().getItems().size());
	}
}
