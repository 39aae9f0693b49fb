/*
 * Exercises FXChart2d against a five-record CSV recording that is read the way the program reads
 * one. openRecording places an archived device in a chart window controller and publishes it
 * through Globals; chartWithData then builds the chart on the FX thread, fixes its window to
 * 0..4000 ns, reads that window through the source view and maps the data. The tests check scaling
 * against local and all-time limits by sampling pixel colours in canvas snapshots. They also check
 * the round trip of cursors through window properties, annotation markers and their click action,
 * and source details when a group has no data. Every call that touches the scene runs through
 * Fx.run or Fx.call.
 */
package chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;

import cursorValues.XWidget;
import cursorValues.YWidget;

import chartSeries.Chart2dSeries_double;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import csvUtils.CsvRecordings;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDetails;
import dataSource.StreamSource;

import deviceUI.ChartMode;

import eventCanvas.EcnAnnotation;

import FileIO.StoredCursorProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import location.VerticalBounds;
import location.WindowLocationManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scale.Scale;
import scale.ScaleManager;
import scale.ScaleMode;

import axis.ChAxis;
import axis.ChYAxis;

import testsupport.Fx;

import device.virtualDevice.ArchivedDevice;

class FXChart2dTest {
    /**
     * A fresh directory per test, so each recording and annotation folder starts empty.
     */
    @TempDir
    File dir;

    /**
     * The 5-record test recording opened as the program opens one: the file layer reads through the
     * chart window's archived device.
     */
    static StreamSource openRecording(File dir) throws Exception {
        File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
        ChartWindowController chartWindowController = Fx.call(ChartWindowController::new);
        Field deviceField = ChartWindowController.class.getDeclaredField("virtualDevice");
        deviceField.setAccessible(true);
        deviceField.set(chartWindowController, new ArchivedDevice(rec.getAbsolutePath(), ChartMode.Archive));
        // A static field: each call replaces whatever controller an earlier test left there.
        Globals.chartWindowClass = chartWindowController;
        return new StreamSource(null, rec.getAbsolutePath());
    }

    /**
     * One scale manager per test instance, shared by every chart the instance builds, so all-time
     * limits set on it reach the chart under test.
     */
    private final ScaleManager scaleManager = new ScaleManager(10);
    private final MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();

    /** A main chart over the 5-record test recording, window 0..4 uS, with its data read as the controller does. */
    private FXChart2d chartWithData(StreamSource source) throws Exception {
        return chartWithData(source, new FXChart2dOptions(), annotation -> { });
    }

    private FXChart2d chartWithData(StreamSource source, FXChart2dOptions options, Consumer<Annotation> onGoToAnnotation) throws Exception {
        // Built with null, then tied to the chart once the chart exists; the fixed location below
        // sets the window the chart shows.
        WindowLocationManager locations = new WindowLocationManager(null);
        FXChart2d chart = Fx.call(() -> {
            Pane pane = new Pane();
            FXChart2d newChart = FXChart2d.builder().withOwner("MainChart").withPane(pane)
                    .withFXChart2dOptions(options).withOnGoToAnnotation(onGoToAnnotation).withScaleManager(scaleManager)
                    .withColorPropertyProvider(colors).withWindowLocationManager(locations).build();
            pane.getChildren().add(newChart);
            // Sized so the chart has a data area whose width sizes the read below.
            pane.resize(600, 300);
            locations.setWindow(newChart);
            return newChart;
        });
        // 4000 ns is both the full extent and the fixed window, i.e. 0..4 µs; the position checks
        // later treat this as records 0 to 4 spread across the width.
        locations.setMaximumTimeExtent(Duration.ofNanos(4000));
        locations.setFixedLocation(Duration.ZERO, Duration.ofNanos(4000), VerticalBounds.MAXIMIZED_BOUNDS);

        chart.mainView = source.createView(0);
        LinkedBlockingQueue<GroupedSourceDataBufferLists> replies = new LinkedBlockingQueue<>();
        DeviceChannels channels = source.getDeviceChannels();
        double width = chart.getDataAreaWidth();
        // The request is sized to the data area: (int) width points and a step of 4/width, e.g.
        // 0.01 for 400 pixels; the reply arrives on the replies queue.
        chart.mainView.readData(new ReadRequestBlock(replies, (int) width, 4 / width, channels, 0, 4,
                BufferDataStats.makeArrayBufferDataStatsFull(channels.size()), 0, 4000,
                chart.progressIndicator.getProgressPercentage_x100()));
        // Waits up to 20 seconds for the reply, so a read that never answers fails here rather
        // than later in drawing.
        GroupedSourceDataBufferLists lists = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull(lists, "no reply to the read");
        // Same sequence as the controller: the buffers go onto the view, are mapped for drawing,
        // and only then is the view marked ready.
        chart.mainView.setDataBufferList(lists);
        chart.createMappedData();
        chart.mainView.status.setReady();
        return chart;
    }

    private static double range(Scale scale) {
        // The span of the scale in raw units, e.g. a scale of 0..5 with factor 0.001 gives 0.005.
        return (scale.getScaleMaximum() - scale.getScaleMinimum()) * scale.getMagnitudeScaleFactor();
    }

    @Test
    void drawsTheTracesScaledToTheWindowOrToAllTimeLimits() throws Exception {
        StreamSource source = openRecording(dir);
        FXChart2d chart = chartWithData(source);

        Fx.run(() -> chart.reviseAndApplyScales(ScaleMode.FIT_TO_LOCAL_LIMITS));
        assertTrue(chart.firstDataDrawn);
        // One visible axis for each of the recording's two channels, current and voltage.
        assertEquals(2, chart.visibleAxisCountProperty().get());
        ChAxis current = chart.yAxisList.getAxis("current");
        double[] data = dataLimits(current);
        Scale local = current.getScale();
        double low = local.getScaleMinimum() * local.getMagnitudeScaleFactor();
        double high = local.getScaleMaximum() * local.getMagnitudeScaleFactor();
        assertTrue(low <= data[0] && high >= data[1], "local scale holds the data");
        // A span of at most four times the data's spread, so the local fit is not loose.
        assertTrue(range(local) <= 4 * (data[1] - data[0]), "local scale fits the data");

        // all-time limits (gathered by the timeline) are wider: the main chart follows them
        scaleManager.setAllTimeLimits("current", 0, 100 * high);
        Fx.run(() -> chart.reviseAndApplyScales());
        assertTrue(current.getScale().getScaleMaximum() * current.getScale().getMagnitudeScaleFactor() >= 100 * high);

        Fx.run(() -> chart.reviseAndApplyScales(ScaleMode.FIT_TO_LOCAL_LIMITS));
        // both channels rise linearly, so on their own scales the voltage trace covers the current one
        Color trace = colors.getChannelColorAsProperty("voltage", "B").get();
        WritableImage image = Fx.call(() -> {
            chart.mainDraw(false);
            return chart.getDataCanvas().snapshot(null, null);
        });
        assertTrue(countNear(image, trace) > 50, "the traces are drawn");

        WritableImage blocked = Fx.call(() -> {
            // Passing true holds the traces back, so the snapshot must contain no pixel of the
            // trace colour.
            chart.mainDraw(true);
            return chart.getDataCanvas().snapshot(null, null);
        });
        assertEquals(0, countNear(blocked, trace), "no trace while drawing is blocked until a reread");
    }

    /** {min, max} of the values the axis' first series holds. */
    private static double[] dataLimits(ChAxis axis) {
        // Only the valid elements count; an empty buffer returns {Double.MAX_VALUE,
        // -Double.MAX_VALUE}.
        SourceDataBuffer_double buffer = ((Chart2dSeries_double) axis.getSeriesList().get(0)).getyData();
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < buffer.getValidDataElementLen(); i++) {
            min = Math.min(min, buffer.getData()[i]);
            max = Math.max(max, buffer.getData()[i]);
        }
        return new double[]{min, max};
    }

    private static int countNear(WritableImage image, Color color) {
        PixelReader reader = image.getPixelReader();
        int count = 0;
        for (int x = 0; x < (int) image.getWidth(); x++) {
            for (int y = 0; y < (int) image.getHeight(); y++) {
                Color pixel = reader.getColor(x, y);
                // A pixel counts when its red, green and blue differences sum to under 0.2; e.g.
                // (0.9, 0.9, 1.0) against (1, 1, 1) sums to exactly 0.2 and is not counted, and
                // alpha is ignored.
                if (Math.abs(pixel.getRed() - color.getRed()) + Math.abs(pixel.getGreen() - color.getGreen())
                        + Math.abs(pixel.getBlue() - color.getBlue()) < 0.2) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    void cursorsSavedToWindowPropertiesComeBackAtTheSameRecordAndValue() throws Exception {
        StreamSource source = openRecording(dir);
        FXChart2d chart = chartWithData(source);
        Properties properties = new Properties();
        double valueAtQuarterHeight = Fx.call(() -> {
            chart.reviseAndApplyScales(ScaleMode.FIT_TO_LOCAL_LIMITS);
            XWidget cursorA = chart.getXYCursors().getXCursors().get(0);
            // Cursor A goes to the x of record 3 and is given the record number for that position,
            // as a drag would.
            cursorA.doDrag(chart.xFromRecNumber(3));
            cursorA.setCalculatedRecNumber(chart.xToRecNumber(cursorA.getPosition()));
            YWidget cursorC = chart.getXYCursors().getYCursors().get(0);
            double quarter = chart.getChart2dInnerRect().getHeight() / 4;
            // Cursor C is dragged to a quarter of the inner height, and its axis values are
            // updated for that position.
            cursorC.doDrag(quarter);
            chart.getXYCursors().updateCursorAxisValues(cursorC, quarter);
            chart.mainDraw(false);
            // Writes the cursors into properties; the value returned is the current axis value at
            // that height, for comparison after reading back.
            StoredCursorProperties.populateCursorProperties(chart.getXYCursors(), properties);
            return chart.yAxisList.getAxis("current").getScale().getValue(quarter, chart.getChart2dInnerRect().getHeight());
        });

        // cursor A's time is written at the foot of its line, over the data area (traces held back here)
        WritableImage image = Fx.call(() -> {
            // With traces held back, the pixels in cursor A's colour can only come from its line
            // and time label.
            chart.mainDraw(true);
            return chart.getDataCanvas().snapshot(null, null);
        });
        assertTrue(countNear(image, colors.getElementColorAsProperty(ColoredElement.CURSOR_A).get()) > 5, "cursor A's time is not shown");

        StoredCursorProperties stored = StoredCursorProperties.fromWindowProperties(properties).orElseThrow();
        assertEquals(3L, stored.getVerticalCursorARecord().orElseThrow());
        assertTrue(stored.getVerticalCursorBRecord().isEmpty(), "parked cursor B is not stored");
        assertEquals("current", stored.getAxisIdentifier().orElseThrow().toLowerCase());
        assertEquals(valueAtQuarterHeight, stored.getHorizontalCursorAValue().orElseThrow(), 1e-9);

        // restored on a new chart the way the controller does it
        FXChart2d reopened = chartWithData(source);
        double[] restored = Fx.call(() -> {
            reopened.reviseAndApplyScales(ScaleMode.FIT_TO_LOCAL_LIMITS);
            XWidget cursorA = reopened.getXYCursors().getXCursors().get(0);
            // Placed from the stored record through xFromRecNumber, not from a stored pixel
            // position.
            long record = stored.getVerticalCursorARecord().orElseThrow();
            cursorA.doDrag(reopened.xFromRecNumber(record));
            cursorA.setCalculatedRecNumber(record);
            cursorA.setParked(false);
            reopened.getXYCursors().setCommonYAxisIdentifier(stored.getAxisIdentifier().orElseThrow());
            YWidget cursorC = reopened.getXYCursors().getYCursors().get(0);
            ChYAxis axis = (ChYAxis) reopened.yAxisList.getAxis("current");
            // The stored raw value is turned back into a y position on the current axis.
            double position = axis.getYFromRawValue(stored.getHorizontalCursorAValue().orElseThrow());
            cursorC.doDrag(position);
            reopened.getXYCursors().updateCursorAxisValues(cursorC, position);
            reopened.mainDraw(false);
            return new double[]{cursorA.getPosition(), cursorC.getAxisValue(axis.getGroupName()).orElseThrow(), cursorC.getPosition()};
        });
        // Record 3 of records 0..4 lies at 3/4 of the width, e.g. 450 of 600 pixels, with one
        // pixel of slack.
        assertEquals(reopened.getDataAreaWidth() * 3 / 4, restored[0], 1.0);
        // A relative tolerance of 1e-9, plus 1e-12 so a value near zero still compares.
        assertEquals(valueAtQuarterHeight, restored[1], Math.abs(valueAtQuarterHeight) * 1e-9 + 1e-12);
        assertEquals(reopened.getChart2dInnerRect().getHeight() / 4, restored[2], 1e-6);
    }

    @Test
    void annotationMarkersStandAtTheirRecordAndGoToTheAnnotationWhenClicked() throws Exception {
        StreamSource source = openRecording(dir);
        // Annotations are kept under the recording's folder; they are cleared first so nothing
        // from earlier use appears.
        Annotations annotations = new Annotations(new File(dir, "rec").getAbsolutePath() + File.separator, 1000);
        annotations.clear();
        // Starts and ends at record 1, which lies at a quarter of the window's width.
        Annotation annotation = new Annotation(AnnotationTypes.ANNOTATION, 1, 1, "Here");
        annotations.add(annotation);
        FXChart2dOptions options = new FXChart2dOptions();
        // Blank 18-by-18 icons, so the point (9, 9) below is an icon's centre.
        options.annotationIcon = new WritableImage(18, 18);
        options.commentIcon = new WritableImage(18, 18);
        options.setAnnotations(annotations);
        List<Annotation> goneTo = new ArrayList<>();
        FXChart2d chart = chartWithData(source, options, goneTo::add);

        EcnAnnotation marker = Fx.call(() -> {
            chart.reviseAndApplyScales();
            chart.mainDraw(false);
            return chart.getEcnAnnotations().getFirst();
        });
        assertEquals(1, chart.getEcnAnnotations().size());
        assertEquals(chart.getDataAreaWidth() / 4, marker.getTranslateX(), 1e-6);

        Fx.run(() -> {
            // Child 1 of the marker is taken as its icon; a press and a release at its centre, in
            // scene coordinates, count as a click.
            Node icon = marker.getChildren().get(1);
            Point2D at = icon.localToScene(9, 9);
            icon.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, at));
            icon.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, at));
        });
        assertEquals(List.of(annotation), goneTo);

        // moved out of the window, the marker goes
        annotation.setStartRecordNumber(40);
        annotation.setEndRecordNumber(40);
        Fx.run(() -> chart.mainDraw(false));
        assertTrue(chart.getEcnAnnotations().isEmpty());
        // Cleared again so the annotation does not stay behind for another test.
        annotations.clear();
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, Point2D at) {
        // Scene coordinates also serve as screen coordinates; the event is one primary-button
        // click with the button down, no modifier keys, and the mouse still since the press.
        return new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null);
    }

    @Test
    void sourceDetailsKeepOneEntryPerGroupWhenAGroupHasNoData() throws Exception {
        FXChart2d chart = chartWithData(openRecording(dir));
        // a group with nothing read yet (e.g. a slower group) comes before the one holding data
        GroupedSourceDataBufferLists lists = new GroupedSourceDataBufferLists(2);
        lists.setGroupedList(new SourceDataBufferList[]{null, chart.mainView.getDataBufferList().getGroupedList()[0]});
        chart.mainView.setDataBufferList(lists);

        // the saves pair entry i with the recording's file set i
        SourceDetails[] details = chart.getSourceDetails();
        // One entry per group in group order, even for the empty group, so index i still pairs
        // with file set i.
        assertEquals(2, details.length);
        assertFalse(details[0].isRangeValid());
        assertTrue(details[1].isRangeValid());
    }
}
