/*
 * Opens a small CSV-imported recording in a real ChartWindow inside a Stage and drives it on the
 * JavaFX thread through Fx.run and Fx.call. The tests cover channels, saving, CSV and statistics
 * export, key and mouse navigation, cursor and colour persistence, context menus and channels
 * added by automation. openRecording loads the main window's FXML and, by reflection, calls its
 * private initMenus and sets its private recordingDirectory. close shuts the chart window and
 * resets the Globals statics. Reading and drawing finish later than the calls that start them, so
 * the tests poll through waitFor.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cursorValues.XWidget;
import cursorValues.YWidget;

import chart.FXChart2d;

import annotations.AnnotationTypes;

import csvUtils.CSVOptions;
import csvUtils.CsvRecordings;

import dataSource.SourceDetails;
import dataSource.StreamSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocationManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppState;

import scale.Scale;
import scale.ScaleMode;

import testsupport.Fx;

/**
 * A recording written by the program's own writer (its CSV importer) opened in the chart window as
 * the program opens it: main window controller, ChartWindow, right-hand tabs, then the window lays out
 * its own tabs and reads the recording.
 */
class ChartWindowControllerTest
{
	/**
	 * A fresh folder per test holds the recording written by CsvRecordings and every exported
	 * file.
	 */
	@TempDir
	File dir;

	/**
	 * Tests that close and reopen a recording reassign rec and chartWindow, so close() shuts
	 * whichever window was opened last.
	 */
	private File rec;
	private Stage stage;
	private ChartWindowController chartWindow;

	@BeforeEach
	void openRecording() throws Exception
	{
		// SINGLE_RATE_CSV gives the 5-record recording with channels A and B that showRecording(5)
		// waits for. The exports below show its values 1.50..5.50 and 10.00..50.00 on records
		// 0..4.
		rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		Fx.run(() -> {
			try
			{
				stage = new Stage();
				// Globals.primaryStage and Globals.qpsMainController are set here and cleared in
				// close(), so each test gets its own main window.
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
				// Any FXML or reflection failure is rethrown unchecked, so setup fails instead of
				// going on with a half-built main window.
				throw new IllegalStateException(e);
			}
			// Archive view, as when a saved recording is shown rather than a live device.
			AppState.getInstance().setToArchiveView();
		});
		// Every test starts with the 5-record recording open.
		showRecording(5);
	}

	/**
	 * Builds a ChartWindow for rec with fresh persistent data, shows it in a 1200 by 700 scene,
	 * and sets up the right-hand tabs. records is the count the timeline's data set end must
	 * reach, so 5 records means an end of 5.
	 */
	private void showRecording(int records) throws Exception
	{
		Fx.run(() -> {
			ChartWindow window = new ChartWindow(new TreeFileEntry(rec.getAbsolutePath()), new ChartWindowPersistentData());
			stage.setScene(new Scene(new BorderPane(window.pane), 1200, 700));
			stage.show();
			chartWindow = window.getChartWindowController();
			chartWindow.initRHSTabs();
		});
		// the timeline has read the recording: its data set ends one past the last record
		waitFor(() -> chartWindow.getDatasetEndRecNo().get() == records, "the timeline did not read the recording");
	}

	@AfterEach
	void close() throws Exception
	{
		// The chart window shuts down before its stage closes, both on the FX thread.
		Fx.run(() -> {
			chartWindow.shutdown();
			stage.close();
		});
		// The stream source, chart window class, main controller and primary stage are static
		// Globals. Left set, they would carry this recording into the next test.
		Globals.STREAM_CONTROL_PROPERTIES.setStreamSource(null);
		Globals.chartWindowClass = null;
		Globals.qpsMainController = null;
		Globals.primaryStage = null;
	}

	/**
	 * Polls the condition on the FX thread every 50 ms for up to 20 s, then asserts it once more
	 * so that a timeout fails with the message.
	 */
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
		// Two channels, one for each data column of the CSV. They are named A and B from the first
		// word of each column header.
		assertEquals(2, Fx.call(() -> chartWindow.getDeviceChannelsRef().size()));
		assertEquals(List.of("A", "B"), Fx.call(() -> chartWindow.getStreamSource().getDeviceChannels().stream().map(c -> c.getName()).toList()));
		assertEquals(0, chartWindow.getDatasetStartRecNo().get());
		// the recording's sample time stays on the toolbar (the live stream controls are removed)
		Field field = ChartWindowController.class.getDeclaredField("hboxSampleTime");
		field.setAccessible(true);
		HBox sampleTime = (HBox) field.get(chartWindow);
		ToolBar toolbar = Fx.call(() -> (ToolBar) stage.getScene().lookup("#mainToolbar"));
		// The sample time box passes if it is itself a toolbar item or a child of one, and it must
		// not be empty.
		assertTrue(Fx.call(() -> !sampleTime.getChildren().isEmpty() && toolbar.getItems().stream()
				.anyMatch(item -> item == sampleTime || item instanceof Parent parent && parent.getChildrenUnmodifiable().contains(sampleTime))),
				"no sample time on the toolbar");
	}

	@Test
	void windowAndAnnotationsAreSavedBackToTheRecording() throws Exception
	{
		Fx.run(() -> {
			// The window runs from 1 uS to 4 uS. Duration.ofNanos(1000) is written as PT0.000001S
			// in window.properties.
			chartWindow.getMainChartWindowLocationManager().setFixedLocation(Duration.ofNanos(1000), Duration.ofNanos(4000), VerticalBounds.MAXIMIZED_BOUNDS);
			chartWindow.getAnnotations().addAtTimeUS(AnnotationTypes.ANNOTATION, 2, List.of("marked"));
			// preSaveTidyUp writes window.properties and annotations.xml into the recording
			// folder, and the reads below check both.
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
		// Called with true, as a script calls it. The result string is "OK" on success.
		String result = chartWindow.exportToCSV(options, true);
		assertEquals("OK", result);
		List<String> lines = Files.readAllLines(options.csvFile.toPath());
		// A header plus one line per record, 0 to 4, with values printed to two decimals.
		assertEquals(6, lines.size(), lines.toString());
		assertTrue(lines.get(1).startsWith("0,1.50,10.00"), lines.get(1));
		assertTrue(lines.get(5).startsWith("4,5.50,50.00"), lines.get(5));

		// one line a file: one file per record, none left with only the header
		CSVOptions split = new CSVOptions();
		split.csvFile = new File(dir, "part.csv");
		// One record per file gives five files. The last numbered file is part5.csv and there is
		// no part6.csv, so no file holds only a header.
		split.linesPerFile = 1;
		assertEquals("OK", chartWindow.exportToCSV(split, true));
		assertTrue(new File(dir, "part5.csv").isFile());
		assertTrue(!new File(dir, "part6.csv").exists(), "a file past the last record");
	}

	@Test
	void selectionCsvExportWritesOnlyTheWindowsRecords() throws Exception
	{
		// Both methods are private and reached by reflection. getSourceDetailsForEnclosedRange
		// gives the selection covered by the current window.
		Method range = ChartWindowController.class.getDeclaredMethod("getSourceDetailsForEnclosedRange");
		Method export = ChartWindowController.class.getDeclaredMethod("exportRangeAsCSV", CSVOptions.class, SourceDetails[].class, boolean.class);
		range.setAccessible(true);
		export.setAccessible(true);
		// the default window of this 5 uS recording (shorter than the window) starts at its start, so its selection can be exported
		assertEquals(Duration.ZERO, Fx.call(() -> chartWindow.getMainChartWindowLocationManager().getCurrentWindowLocation().getStartTime()));
		assertTrue(Fx.call(() -> ((SourceDetails[]) range.invoke(chartWindow))[0].isRangeValid()));
		// Export Region to CSV / Current Selection as CSV, after the dialog: the window covers records 0 to 3 of 0 to 4
		Fx.run(() -> chartWindow.getMainChartWindowLocationManager().setFixedLocation(Duration.ofNanos(0), Duration.ofNanos(3000), VerticalBounds.MAXIMIZED_BOUNDS));
		SourceDetails[] sourceDetails = Fx.call(() -> (SourceDetails[]) range.invoke(chartWindow));
		CSVOptions options = new CSVOptions();
		options.csvFile = new File(dir, "window.csv");
		// Method.invoke returns an Object, which is compared with "OK".
		assertEquals("OK", export.invoke(chartWindow, options, sourceDetails, true));
		List<String> lines = Files.readAllLines(options.csvFile.toPath());
		assertEquals(5, lines.size(), lines.toString());
		assertTrue(lines.get(1).startsWith("0,1.50,10.00"), lines.get(1));
		assertTrue(lines.get(4).startsWith("3,4.50,40.00"), lines.get(4));
	}

	@Test
	void scriptedStatsGridExportWritesTheStatisticsOfTheRecording() throws Exception
	{
		File csv = new File(dir, "grid.csv");
		// The export goes to the given path. Its third line has an empty text column and records 0
		// to 4, so that row spans the whole recording.
		Fx.run(() -> chartWindow.exportStatsGridToCSV(csv.getAbsolutePath()));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith("Text,Start,End,"), lines.get(0));
		assertTrue(lines.get(2).startsWith(",0,4,"), lines.get(2));
	}

	@Test
	void keysWindowLengthFullAndTimelineClickMoveTheMainWindow() throws Exception
	{
		WindowLocationManager main = chartWindow.getMainChartWindowLocationManager();
		FXChart2d timeline = chartWindow.getTimelineCanvas();
		// Key handling is tried only after both charts have drawn their first data.
		waitFor(() -> timeline.firstDataDrawn && chartWindow.getMainChart2dCanvas().firstDataDrawn, "the charts did not draw");
		// the recording spans 0..4 uS; the window is at least 3 samples long
		Fx.run(() -> main.setFixedLocation(Duration.ofNanos(1000), Duration.ofNanos(4000), VerticalBounds.MAXIMIZED_BOUNDS));
		Node chartWin = Fx.call(() -> stage.getScene().lookup("#chartWin"));
		// left pans by 5 % of the window, - zooms out by 1/9 about the centre
		Fx.run(() -> chartWin.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.LEFT, false, false, false, false)));
		// The window 1000..4000 ns is 3000 ns long, and 5 % of it is 150 ns, so LEFT moves the
		// start from 1000 to 850.
		assertEquals(Duration.ofNanos(850), main.getCurrentWindowLocation().getStartTime());
		Fx.run(() -> chartWin.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.MINUS, false, false, false, false)));
		// Zooming out by 1/9 gives 3000 × 10 / 9 = 3333 ns to the whole nanosecond.
		assertEquals(Duration.ofNanos(3333), main.getCurrentWindowLocation().getDuration());
		// the toolbar's window length, which Full then restores after a zoom
		ComboBox<?> windowLength = Fx.call(() -> (ComboBox<?>) chartWindow.zoomControlContainer.lookup(".combo-box"));
		// Choosing "3 uS" sets the window to 3000 ns. After another zoom out, Full brings back
		// that chosen 3000 ns and puts the timeline in MAXIMIZED mode.
		Fx.run(() -> ((ComboBox<String>) windowLength).setValue("3 uS"));
		assertEquals(Duration.ofNanos(3000), main.getCurrentWindowLocation().getDuration());
		Fx.run(() -> chartWin.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.MINUS, false, false, false, false)));
		// The Full button is found by its text among the buttons of the scale controls.
		Button full = Fx.call(() -> (Button) chartWindow.scaleControlContainer.lookupAll(".button").stream().filter(n -> ((Button) n).getText().equals("Full")).findFirst().get());
		Fx.run(full::fire);
		assertEquals(Duration.ofNanos(3000), main.getCurrentWindowLocation().getDuration());
		assertEquals(TimeLocationMode.MAXIMIZED, chartWindow.getTimelineWindowLocationManager().getLocationMode());
		// a click on the timeline centres the window there
		Fx.run(() -> {
			// The click is at time zero. The asserted start of 0 shows the window stays inside the
			// recording rather than starting at -1500 ns.
			double x = timeline.timeToX(Duration.ZERO);
			Point2D scene = timeline.getDataCanvas().localToScene(x, 10);
			timeline.getDataCanvas().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, x, 10, scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, true, null));
		});
		assertEquals(Duration.ofNanos(0), main.getCurrentWindowLocation().getStartTime());
	}

	@Test
	void cursorsAndTraceColoursComeBackWhenTheRecordingIsReopened() throws Exception
	{
		FXChart2d main = chartWindow.getMainChart2dCanvas();
		waitFor(() -> main.firstDataDrawn && chartWindow.getTimelineCanvas().firstDataDrawn, "the charts did not draw");
		Fx.run(() -> chartWindow.getMainChartWindowLocationManager().setFixedLocation(Duration.ZERO, Duration.ofNanos(4000), VerticalBounds.MAXIMIZED_BOUNDS));
		// Waits until the main chart has drawn the 0..4000 ns window, so the cursor positions
		// below are measured against it.
		waitFor(() -> main.getLastLocation() != null && main.getLastLocation().getEndTime().equals(Duration.ofNanos(4000)), "the window did not move");
		// cursor A dragged to record 2, cursor C to a quarter of the height, a trace recoloured
		double valueC = Fx.call(() -> {
			XWidget cursorA = main.getXYCursors().getXCursors().get(0);
			// Moves cursor A by the pixel distance from its current position to the x of record 2.
			drag(cursorA, main.xFromRecNumber(2) - cursorA.getPosition(), 0);
			YWidget cursorC = main.getXYCursors().getYCursors().get(0);
			// Cursor C goes to a quarter of the inner chart height. Its value on the current axis
			// is returned so it can be compared after reopening.
			drag(cursorC, 0, main.getChart2dInnerRect().getHeight() / 4 - cursorC.getPosition());
			// Recolours the trace of channel A in group current.
			main.getColorPropertyProvider().getChannelColorAsProperty("current", "A").set(Color.web("#123456"));
			return cursorC.getAxisValue("current").orElseThrow();
		});
		assertEquals(2, main.getXYCursors().getXCursors().get(0).getCalculatedRecNumber());

		// closed as the program closes it, then opened again
		Fx.run(() -> chartWindow.shutdown());
		showRecording(5);
		FXChart2d reopened = chartWindow.getMainChart2dCanvas();
		XWidget cursorA = reopened.getXYCursors().getXCursors().get(0);
		// The restored cursor leaves its parked state only once it is placed, so the test waits
		// for that before reading its record.
		waitFor(() -> !cursorA.isParked(), "cursor A was not restored");
		assertEquals(2, cursorA.getCalculatedRecNumber());
		assertEquals(Duration.ofNanos(4000), chartWindow.getMainChartWindowLocationManager().getCurrentWindowLocation().getEndTime());
		// The tolerance is relative to the value: one part in a billion.
		assertEquals(valueC, reopened.getXYCursors().getYCursors().get(0).getAxisValue("current").orElseThrow(), Math.abs(valueC) * 1e-9);
		assertEquals(Color.web("#123456"), reopened.getColorPropertyProvider().getChannelColorAsProperty("current", "A").get());
	}

	/** A mouse drag of a cursor handle from scene point (100, 100) by (dx, dy). */
	private static void drag(Node handle, double dx, double dy)
	{
		// Presses at (100, 100), then drags and releases at (100 + dx, 100 + dy), using the same
		// numbers for local and scene coordinates. Only the difference moves the handle.
		for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED))
		{
			double x = type == MouseEvent.MOUSE_PRESSED ? 100 : 100 + dx;
			double y = type == MouseEvent.MOUSE_PRESSED ? 100 : 100 + dy;
			handle.fireEvent(new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
		}
	}

	@Test
	void contextMenuScalesToTheWindowAndShowsTheWindowBetweenTimes() throws Exception
	{
		// a 20 uS recording, current 1.5, 2.5, ... mA
		Fx.run(() -> chartWindow.shutdown());
		StringBuilder csv = new StringBuilder("Time uS,A current mA,B voltage mV\n");
		for (int i = 0; i < 20; i++)
			csv.append(i).append(',').append(i + 1.5).append(',').append(10 * i + 10).append('\n');
		rec = CsvRecordings.recording(dir, "rec20", csv.toString());
		showRecording(20);
		FXChart2d main = chartWindow.getMainChart2dCanvas();
		waitFor(() -> main.firstDataDrawn && chartWindow.getTimelineCanvas().firstDataDrawn, "the charts did not draw");
		WindowLocationManager location = chartWindow.getMainChartWindowLocationManager();
		Fx.run(() -> location.setFixedLocation(Duration.ZERO, Duration.ofNanos(3000), VerticalBounds.MAXIMIZED_BOUNDS));
		waitFor(() -> main.getLastLocation() != null && main.getLastLocation().getEndTime().equals(Duration.ofNanos(3000)), "the window did not move");
		// The current axis maximum before fitting, when the scale covers values up to 20.5 mA.
		double allTimeMaximum = Fx.call(() -> main.yAxisList.getAxis("current").getScale().getScaleMaximum());

		YWidget cursorC = main.getXYCursors().getYCursors().get(0);
		// Cursor C is moved off its parked place to half the chart height, so the parking caused
		// by the rescale can be seen.
		Fx.run(() -> drag(cursorC, 0, main.getChart2dInnerRect().getHeight() / 2 - cursorC.getPosition()));
		assertTrue(!cursorC.isParked());

		// "Scale To Window Limits": the current axis no longer reaches 20.5 mA, the value cursors are parked
		menuItem(main, "Scale To Window Limits").fire();
		assertEquals(ScaleMode.FIT_TO_LOCAL_LIMITS, chartWindow.getScaleManager().getScaleMode());
		assertTrue(cursorC.isParked());
		waitFor(() -> main.yAxisList.getAxis("current").getScale().getScaleMaximum() < allTimeMaximum, "the scale did not fit the window");

		// "Show Between Times..." on the timeline, in uS; an end past the recording is refused
		Platform.runLater(() -> menuItem(chartWindow.getTimelineCanvas(), "Show Between Times...").fire());
		waitFor(() -> betweenTimesDialog() != null, "the between times dialog did not open");
		Fx.run(() -> {
			Parent dialog = betweenTimesDialog().getScene().getRoot();
			((ChoiceBox<String>) dialog.lookup("#cbTimeFormat")).setValue("uS");
			((TextField) dialog.lookup("#tfStartTime")).setText("1");
			((TextField) dialog.lookup("#tfEndTime")).setText("25");
			((Button) dialog.lookup("#btnOK")).fire();
		});
		// An end of 25 uS lies past the 20 uS recording, so the dialog stays open.
		assertTrue(Fx.call(() -> betweenTimesDialog() != null), "an end past the recording was accepted");
		// Only the end time changes, to 5.5. The window becomes 1000..5500 ns and the dialog
		// closes.
		Fx.run(() -> {
			Parent dialog = betweenTimesDialog().getScene().getRoot();
			((TextField) dialog.lookup("#tfEndTime")).setText("5.5");
			((Button) dialog.lookup("#btnOK")).fire();
		});
		waitFor(() -> betweenTimesDialog() == null, "the between times dialog did not close");
		assertEquals(Duration.ofNanos(1000), location.getCurrentWindowLocation().getStartTime());
		assertEquals(Duration.ofNanos(5500), location.getCurrentWindowLocation().getEndTime());

		// a drag across the main chart makes the dragged times the window
		waitFor(() -> main.getLastLocation().getEndTime().equals(Duration.ofNanos(5500)), "the window did not move");
		Fx.run(() -> {
			double y = main.getDataCanvas().getHeight() / 2;
			for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED))
			{
				// Presses at 1500 ns, then drags and releases at 5000 ns, each converted to scene
				// coordinates of the data canvas.
				Point2D at = main.getDataCanvas().localToScene(main.timeToX(Duration.ofNanos(type == MouseEvent.MOUSE_PRESSED ? 1500 : 5000)), y);
				main.getDataCanvas().fireEvent(new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
			}
		});
		// A 20 ns tolerance allows for pixel rounding when times go to x and back.
		assertEquals(1500, location.getCurrentWindowLocation().getStartTime().toNanos(), 20);
		assertEquals(5000, location.getCurrentWindowLocation().getEndTime().toNanos(), 20);
	}

	/** The item of a chart's context menu, after a right click on its data area. */
	private static MenuItem menuItem(FXChart2d chart, String text)
	{
		// Requests the context menu at (10, 10) and takes the last ContextMenu window open. It
		// hides the menu and returns the item with the matching text; orElseThrow fails if there
		// is none.
		try
		{
			return Fx.call(() -> {
				chart.getDataCanvas().fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 10, 10, 10, 10, false, null));
				ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).reduce((a, b) -> b).orElseThrow();
				menu.hide();
				return menu.getItems().stream().filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
			});
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Stage betweenTimesDialog()
	{
		// Returns null when no stage titled "Time Range Selection" is open, so waitFor can use it
		// to check both opening and closing.
		return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage stage && "Time Range Selection".equals(stage.getTitle())).findFirst().orElse(null);
	}

	@Test
	void statsGridWindowRowGoesToItsRecord() throws Exception
	{
		WindowLocationManager location = chartWindow.getMainChartWindowLocationManager();
		Fx.run(() -> {
			// A 0..3000 ns window and an annotation at record 2. The statistics grid then has one
			// row: "marked", from 2 to 4.
			location.setFixedLocation(Duration.ZERO, Duration.ofNanos(3000), VerticalBounds.MAXIMIZED_BOUNDS);
			chartWindow.getAnnotations().addAtTimeUS(AnnotationTypes.ANNOTATION, 2, List.of("marked"));
			Globals.mnuStatsGridWin.fire();
		});
		// The statistics window is found by its title.
		Stage grid = Fx.call(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage stage && "Statistics".equals(stage.getTitle())).findFirst().orElseThrow());
		TableView<List<String>> table = Fx.call(() -> (TableView<List<String>>) grid.getScene().lookup("#statsTable"));
		waitFor(() -> table.getItems().size() == 1, "the statistics grid was not filled");
		assertEquals(List.of("marked", "2", "4"), table.getItems().get(0).subList(0, 3));
		// a click on the row centres the main chart on the record it starts at
		Fx.run(() -> {
			// layout() makes the table create its row cells before they are looked up.
			table.layout();
			Node row = table.lookupAll(".table-row-cell").stream().filter(n -> !((TableRow<?>) n).isEmpty()).findFirst().orElseThrow();
			row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, true, null));
		});
		// Centring the 3000 ns window on record 2, at 2000 ns, gives a start of 2000 - 1500 = 500
		// ns.
		assertEquals(Duration.ofNanos(500), location.getCurrentWindowLocation().getStartTime());
	}

	@Test
	void aChannelCreatedByTheAutomationIsDrawnWithoutReopening() throws Exception
	{
		FXChart2d main = chartWindow.getMainChart2dCanvas();
		waitFor(() -> main.firstDataDrawn, "the main chart did not draw");
		Fx.run(() -> chartWindow.getMainChartWindowLocationManager().setFixedLocation(Duration.ZERO, Duration.ofNanos(4000), VerticalBounds.MAXIMIZED_BOUNDS));
		waitFor(() -> main.getLastLocation() != null && main.getLastLocation().getEndTime().equals(Duration.ofNanos(4000)), "the window did not move");
		Thread.sleep(1000);
		// what the automation's $create channel and $log do
		assertTrue(chartWindow.getStreamSource().createSparseChannel("Marker", "Events", "V", "no"));
		assertTrue(chartWindow.getStreamSource().logValueAt_nS(chartWindow.getStreamSource().getDeviceChannels().getByGroupAndName("Events", "Marker"), 2000, 7.0));
		waitFor(() -> main.yAxisList.getyAxisList().stream().anyMatch(axis -> axis.getGroupName().equals("Events")), "the new channel is not drawn");
	}

	@Test
	void aCustomChannelWithNoValueOverMostOfTheRecordingIsScaledToItsValues() throws Exception
	{
		// 20000 records: the timeline draws pixel stripes; the custom channel has a value from record 15000 on
		Fx.run(() -> chartWindow.shutdown());
		StringBuilder csv = new StringBuilder("Time uS,A current mA,B voltage mV\n");
		for (int i = 0; i < 20000; i++)
			csv.append(i).append(",1.5,10\n");
		rec = CsvRecordings.recording(dir, "rec20000", csv.toString());
		StreamSource source = new StreamSource(null, rec.getAbsolutePath());
		assertTrue(source.createSparseChannel("Marker", "Events", "V", "no"));
		assertTrue(source.logValueAt_nS(source.getDeviceChannels().getByGroupAndName("Events", "Marker"), 15_000_000, 7.0));
		// The separate source is shut down before the window opens the recording, so the window
		// reads what the source wrote.
		source.shutdown();
		showRecording(20000);
		FXChart2d timeline = chartWindow.getTimelineCanvas();
		waitFor(() -> timeline.firstDataDrawn && timeline.yAxisList.getAxis("Events") != null, "the custom channel is not drawn");
		Scale scale = Fx.call(() -> timeline.yAxisList.getAxis("Events").getScale());
		// The value shown is the scale maximum times the magnitude factor. Below 100 means the
		// axis is scaled to the logged 7.0.
		assertTrue(scale.getScaleMaximum() * scale.getMagnitudeScaleFactor() < 100, "Events axis up to " + scale.getScaleMaximum() * scale.getMagnitudeScaleFactor());
	}
}
