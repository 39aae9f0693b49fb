/*
 * Checks that synthetic channel definitions saved as an scf file in a recording folder are loaded
 * again when a SyntheticChannelsControl is built for that recording. A ChartWindowController gets
 * its private virtualDevice field set by reflection to an ArchivedDevice on a temporary folder and
 * becomes the global chart window. The test saves through the private saveSelectedFileXML method
 * and then builds a second control. All of this runs on the FX thread.
 */
package application.chartWindow.tabPanes.controls.synchls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindowController;
import application.Globals;

import deviceUI.ChartMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fx;

import device.virtualDevice.ArchivedDevice;

class FileHandlerTest {
	@TempDir
	Path recordingDir;

	/**
	 * Builds one table row from a channel name, a group, a function name and its argument list.
	 */
	private static ChannelFunctionsTableRowEntry row(String name, String group, String function, List<String> arguments) {
		ChannelFunctionsTableRowEntry entry = new ChannelFunctionsTableRowEntry();
		entry.setChannelName(name);
		entry.setGroupName(group);
		entry.setFunctionName(function);
		entry.setFunctionArguments(arguments);
		return entry;
	}

	@Test
	void scfFileSavedWithTheRecordingLoadsBack() throws Exception {
		List<ChannelFunctionsTableRowEntry> rows = Fx.call(() -> {
			// an opened recording: the chart window of an archived device
			ChartWindowController chartWindowController = new ChartWindowController();
			ArchivedDevice archivedDevice = new ArchivedDevice(recordingDir.toString(), ChartMode.Archive);
			Field deviceField = ChartWindowController.class.getDeclaredField("virtualDevice");
			deviceField.setAccessible(true);
			deviceField.set(chartWindowController, archivedDevice);
			// The global chart window is set here and is not put back after the test.
			Globals.chartWindowClass = chartWindowController;

			SyntheticChannelsControl control = new SyntheticChannelsControl(chartWindowController, archivedDevice);
			// Twelve channel arguments, chan(Voltage,V0) to chan(Voltage,V11), plus the
			// expression, so the reloaded row must keep 13 arguments in order, with V10 at index
			// 10 and the expression last.
			List<String> manyChannels = IntStream.range(0, 12).mapToObj(i -> "chan(Voltage,V" + i + ")").toList();
			control.channelFunctionsTable.addRow(row("Sum", "Voltage", "expression",
					Stream.concat(manyChannels.stream(), Stream.of("exp=ch0+ch11")).toList()));
			// The row naming noSuchFilter is still saved and reloaded with its arguments, but it
			// is reported invalid.
			control.channelFunctionsTable.addRow(row("Smooth", "Current", "firFilter", List.of("chan(Current,12V)", "noSuchFilter")));

			FileHandler fileHandler = new FileHandler(control);
			Method save = FileHandler.class.getDeclaredMethod("saveSelectedFileXML", boolean.class, String.class);
			save.setAccessible(true);
			// The file is written into the recording folder itself, where the control built next
			// finds it.
			save.invoke(fileHandler, false, recordingDir.resolve("synthfuncs.scf").toString());

			// opening the recording again shows its synthetic channels
			SyntheticChannelsControl reopened = new SyntheticChannelsControl(chartWindowController, archivedDevice);
			// The items are copied so the list can be read after leaving the FX thread.
			return List.copyOf(reopened.channelFunctionsTable.getTable().getItems());
		});

		assertEquals(2, rows.size());
		assertEquals("Sum", rows.get(0).getChannelName());
		assertEquals(13, rows.get(0).getFunctionArguments().size());
		assertEquals("chan(Voltage,V10)", rows.get(0).getFunctionArguments().get(10));
		assertEquals("exp=ch0+ch11", rows.get(0).getFunctionArguments().get(12));
		// The rebuilt command gives the quoted name and group, then the function with its
		// arguments in brackets, starting with the first channel.
		assertTrue(rows.get(0).getCommandExpression().startsWith("stream synthetic create \"Sum\" \"Voltage\" expression(chan(Voltage,V0),"));
		assertTrue(rows.get(0).isValid());
		assertEquals(List.of("chan(Current,12V)", "noSuchFilter"), rows.get(1).getFunctionArguments());
		assertFalse(rows.get(1).isValid());
	}
}
