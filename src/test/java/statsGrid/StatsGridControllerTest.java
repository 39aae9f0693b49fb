/*
 * Builds a five-record recording from CSV, opens it behind a bare chart window, annotates it and
 * exports the stats grid to CSV. Each annotation should get a row whose section runs from its
 * record to the record before the next annotation, or to the end of the range. Row values are
 * compared as ratios to the first section's minimum, so the checks hold whatever unit the current
 * column is scaled to.
 */
package statsGrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;

import csvUtils.CsvRecordings;

import dataSource.StreamSource;

import deviceUI.ChartMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javafx.beans.property.SimpleLongProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.StatsGridProperties;

import testsupport.Fx;

import device.virtualDevice.ArchivedDevice;

class StatsGridControllerTest {
    /**
     * JUnit gives each test a new directory, so each test builds its own recording and grid file.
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
        // The window is never laid out, so its private device field is filled by reflection with
        // the recording's archived device, opened in Archive mode.
        Field deviceField = ChartWindowController.class.getDeclaredField("virtualDevice");
        deviceField.setAccessible(true);
        deviceField.set(chartWindowController, new ArchivedDevice(rec.getAbsolutePath(), ChartMode.Archive));
        // This stays set after the test, and each later call replaces it.
        Globals.chartWindowClass = chartWindowController;
        return new StreamSource(null, rec.getAbsolutePath());
    }

    @Test
    void statsGridExportsTheStatisticsOfEachAnnotatedSection() throws Exception {
        StreamSource source = openRecording(dir);
        Annotations annotations = new Annotations(new File(dir, "rec").getAbsolutePath() + File.separator, 1000);
        // Clearing first means the list holds just these two annotations, and the same call at the
        // end leaves it empty.
        annotations.clear();
        annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 0, 0, "First"));
        annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 2, 2, "Second"));

        StatsGridController controller = Fx.call(() -> new StatsGrid(null).getController());
        // The last two properties span records 0..4, the whole recording, which is why the last
        // section ends at 4.
        controller.init(source, new StatsGridProperties(), null, false, source.getDeviceChannels(), annotations,
                new SimpleLongProperty(0), new SimpleLongProperty(4));
        File csv = new File(dir, "grid.csv");
        controller.exportStatsGridToCSV(csv.getAbsolutePath());

        List<String> lines = Files.readAllLines(csv.toPath());
        // The file has four lines: the header and one other line, then one row per annotation.
        assertEquals(4, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).startsWith("Text,Start,End,"), lines.get(0));
        assertTrue(lines.get(0).contains("current A Min"), lines.get(0));
        // sections: records 0..1 (current 1.5, 2.5) and 2..4 (3.5 .. 5.5); times in uS
        int minColumn = List.of(lines.get(0).split(",")).indexOf("current A Min");
        String[] first = lines.get(2).split(",");
        String[] second = lines.get(3).split(",");
        assertEquals(List.of("First", "0", "1"), List.of(first).subList(0, 3));
        assertEquals(List.of("Second", "2", "4"), List.of(second).subList(0, 3));
        double firstMin = Double.parseDouble(first[minColumn]);
        // Dividing by the first minimum (1.5 in the CSV) cancels any scaling of the column, so
        // 2.5/1.5 holds whether the values are shown in mA or A.
        assertEquals(2.5 / 1.5, Double.parseDouble(first[minColumn + 1]) / firstMin, 1e-9);
        assertEquals(3.5 / 1.5, Double.parseDouble(second[minColumn]) / firstMin, 1e-9);
        assertEquals(5.5 / 1.5, Double.parseDouble(second[minColumn + 1]) / firstMin, 1e-9);
        annotations.clear();
    }

    @Test
    void annotationOneRecordBeforeTheNextHasItsOwnRow() throws Exception {
        StreamSource source = openRecording(dir);
        Annotations annotations = new Annotations(new File(dir, "rec").getAbsolutePath() + File.separator, 1000);
        annotations.clear();
        annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 0, 0, "First"));
        annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 1, 1, "Second"));

        StatsGridController controller = Fx.call(() -> new StatsGrid(null).getController());
        controller.init(source, new StatsGridProperties(), null, false, source.getDeviceChannels(), annotations,
                new SimpleLongProperty(0), new SimpleLongProperty(4));
        File csv = new File(dir, "grid.csv");
        controller.exportStatsGridToCSV(csv.getAbsolutePath());

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size(), String.join("\n", lines));
        // With annotations on records 0 and 1, the first section is the single record 0 and the
        // second runs from 1 to the range's end, 4.
        assertEquals(List.of("First", "0", "0"), List.of(lines.get(2).split(",")).subList(0, 3));
        assertEquals(List.of("Second", "1", "4"), List.of(lines.get(3).split(",")).subList(0, 3));
        annotations.clear();
    }
}
