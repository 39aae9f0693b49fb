package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.AnnotationTypes;

import csvUtils.CSVOptions;
import csvUtils.CsvRecordings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import location.VerticalBounds;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppState;

import testsupport.Fx;

/**
 * A recording written by the program's own writer (its CSV importer) opened in the chart window as
 * the program opens it: main window controller, ChartWindow, right-hand tabs, then the window lays out
 * its own tabs and reads the recording.
 */
class ChartWindowControllerTest
{
	@TempDir
	File dir;

	private File rec;
	private Stage stage;
	private ChartWindowController chartWindow;

	@BeforeEach
	void openRecording() throws Exception
	{
		rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		Fx.run(() -> {
			try
			{
				stage = new Stage();
				Globals.primaryStage = stage;
				FXMLLoader mainLoader = new FXMLLoader(qpsMainLaunch.class.getResource("qpsMain.fxml"));
				mainLoader.load();
				Globals.qpsMainController = mainLoader.getController();
				// the menus the chart window hooks into (set up by the main window's initialise)
				Method initMenus = qpsMainController.class.getDeclaredMethod("initMenus");
				initMenus.setAccessible(true);
				initMenus.invoke(Globals.qpsMainController);
				Field recordingDirectory = qpsMainController.class.getDeclaredField("recordingDirectory");
				recordingDirectory.setAccessible(true);
				recordingDirectory.set(Globals.qpsMainController, rec.getAbsolutePath());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			AppState.getInstance().setToArchiveView();
			ChartWindow window = new ChartWindow(new TreeFileEntry(rec.getAbsolutePath()), new ChartWindowPersistentData());
			stage.setScene(new Scene(new BorderPane(window.pane), 1200, 700));
			stage.show();
			chartWindow = window.getChartWindowController();
			chartWindow.initRHSTabs();
		});
		// the timeline has read the recording: its data set ends one past the last record
		waitFor(() -> chartWindow.getDatasetEndRecNo().get() == 5, "the timeline did not read the recording");
	}

	@AfterEach
	void close() throws Exception
	{
		Fx.run(() -> {
			chartWindow.shutdown();
			stage.close();
		});
		Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(null);
		Globals.chartWindowClass = null;
		Globals.qpsMainController = null;
		Globals.primaryStage = null;
	}

	private static void waitFor(BooleanSupplier condition, String message) throws Exception
	{
		long deadline = System.currentTimeMillis() + 20_000;
		while (!Fx.call(condition::getAsBoolean) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(Fx.call(condition::getAsBoolean), message);
	}

	@Test
	void opensTheRecordingAndReadsItsChannels() throws Exception
	{
		assertEquals(2, Fx.call(() -> chartWindow.getDeviceChannelsRef().size()));
		assertEquals(List.of("A", "B"), Fx.call(() -> chartWindow.getStreamSource().getDeviceChannels().stream().map(c -> c.getName()).toList()));
		assertEquals(0, chartWindow.getDatasetStartRecNo().get());
	}

	@Test
	void windowAndAnnotationsAreSavedBackToTheRecording() throws Exception
	{
		Fx.run(() -> {
			chartWindow.getMainChartWindowLocationManager().setFixedLocation(Duration.ofNanos(1000), Duration.ofNanos(4000), VerticalBounds.MAXIMIZED_BOUNDS);
			chartWindow.getAnnotations().addAtTimeUS(AnnotationTypes.ANNOTATION, 2, List.of("marked"));
			chartWindow.preSaveTidyUp();
		});
		String window = Files.readString(new File(rec, "window.properties").toPath());
		assertTrue(window.contains("window.start=PT0.000001S"), window);
		assertTrue(window.contains("window.end=PT0.000004S"), window);
		String annotations = Files.readString(new File(rec, "annotations.xml").toPath());
		assertTrue(annotations.contains("<text>marked</text>"), annotations);
		assertTrue(annotations.contains("<startRecordNumber>2</startRecordNumber>"), annotations);
	}

	@Test
	void scriptedCsvExportWritesTheWholeRecording() throws Exception
	{
		CSVOptions options = new CSVOptions();
		options.csvFile = new File(dir, "out.csv");
		String result = chartWindow.exportToCSV(options, true);
		assertEquals("OK", result);
		List<String> lines = Files.readAllLines(options.csvFile.toPath());
		assertEquals(6, lines.size(), lines.toString());
		assertTrue(lines.get(1).startsWith("0,1.50,10.00"), lines.get(1));
		assertTrue(lines.get(5).startsWith("4,5.50,50.00"), lines.get(5));
	}
}
