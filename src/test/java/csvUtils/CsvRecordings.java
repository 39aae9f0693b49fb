package csvUtils;

import application.ChartWindowController;
import application.Globals;

import csvUtils.importer.recording.CSVConfig;
import csvUtils.importer.recording.CSVToRecording;

import dataSource.StreamSource;

import deviceUI.ChartMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import testsupport.Fx;

import device.virtualDevice.ArchivedDevice;

/**
 * Test helper: writes a small CSV file and turns it into a recording with the program's CSV importer.
 */
public final class CsvRecordings
{
	/** Two channels at 1 uS: "A current mA" = 1.5, 2.5, ... and "B voltage mV" = 10, 20, ... */
	public static final String SINGLE_RATE_CSV = "Time uS,A current mA,B voltage mV\n"
			+ "0,1.5,10\n1,2.5,20\n2,3.5,30\n3,4.5,40\n4,5.5,50\n";

	private CsvRecordings()
	{
	}

	public static File writeCsv(File dir, String name, String text) throws IOException
	{
		File csv = new File(dir, name);
		Files.writeString(csv.toPath(), text);
		return csv;
	}

	/** The recording directory &lt;parent&gt;/&lt;name&gt; made from the CSV text (all channels). */
	public static File recording(File parent, String name, String csvText) throws IOException
	{
		Fx.start();
		File csv = writeCsv(parent, name + ".csv", csvText);
		CSVConfig config = new CSVConfig(csv, List.of(), parent, name);
		if (!config.build())
			throw new IOException(config.errorMsg);
		config.selectedChannels = config.csvHeader.getAllowedChannels();
		CSVToRecording toRecording = new CSVToRecording(null, config);
		if (!toRecording.generateRecording())
			throw new IOException(toRecording.getErrorMessage());
		return new File(parent, name);
	}

	/**
	 * Opens the recording as the program's current source, behind a bare chart window (data reads ask
	 * the chart window's device whether it is live): the window's device is the recording's
	 * ArchivedDevice, set directly since the window has no view to lay out.
	 */
	public static StreamSource openInChart(File rec) throws Exception
	{
		ChartWindowController chartWindow = Fx.call(ChartWindowController::new);
		Field virtualDevice = ChartWindowController.class.getDeclaredField("virtualDevice");
		virtualDevice.setAccessible(true);
		virtualDevice.set(chartWindow, new ArchivedDevice(rec.getAbsolutePath(), ChartMode.Archive));
		Globals.chartWindowClass = chartWindow;
		StreamSource source = new StreamSource(null, rec.getAbsolutePath());
		Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(source);
		return source;
	}

	/** Undoes openInChart. */
	public static void close()
	{
		Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(null);
		Globals.chartWindowClass = null;
	}
}
