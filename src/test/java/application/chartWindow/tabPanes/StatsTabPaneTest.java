/*
 * Reads a window of data from a CSV recording opened as a chart source and hands the resulting
 * buffer lists to StatsTabPane, checking the labels it shows for one channel. The read happens on
 * the test thread through a reply queue, and the view is shut down before the tab is built on the
 * JavaFX thread. Each test's recordings are closed afterwards.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import application.ChartWindowController;

import color.ColorManager;
import color.MutableColorPropertyProvider;

import csvUtils.CsvRecordings;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fx;

class StatsTabPaneTest {

    /**
     * JUnit makes a fresh temporary folder for each test to hold the recording.
     */
    @TempDir
    File dir;

    @AfterEach
    void close() {
        // Closes the recordings opened in the test, after each test.
        CsvRecordings.close();
    }

    @Test
    void showsMinMaxMeanAndRmsOfTheVisibleDataPerChannel() throws Exception {
        File rec = CsvRecordings.recording(dir, "stats", CsvRecordings.SINGLE_RATE_CSV);
        StreamSource source = CsvRecordings.openInChart(rec);
        StreamSourceView view = source.createView(0);
        LinkedBlockingQueue<GroupedSourceDataBufferLists> reply = new LinkedBlockingQueue<>();
        DeviceChannels channels = source.getDeviceChannels();
        // The reply is delivered into the queue rather than returned, so the test polls for it
        // below.
        view.readData(new ReadRequestBlock(reply, 20, 1, channels, 0, 4,
                BufferDataStats.makeArrayBufferDataStatsFull(channels.size()), -1, -1, null));
        // poll gives null if no reply came within 10 seconds, which the assertNotNull below
        // reports.
        GroupedSourceDataBufferLists lists = reply.poll(10, TimeUnit.SECONDS);
        view.shutdownNoDelete();
        assertNotNull(lists);

        List<String> shown = Fx.call(() -> {
            MutableColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();
            ChartWindowController chartWindowController = new ChartWindowController() {
                @Override
                public MutableColorPropertyProvider getColorPropertyProvider() {
                    return colors;
                }
            };
            chartWindowController.getChannelManager().setDeviceChannels(channels);
            StatsTabPane tab = new StatsTabPane(chartWindowController);
            // setStats only hands over the numbers; refresh is what writes them into the labels
            // read next.
            tab.setStats(lists);
            tab.refresh();
            return Fx.find(tab.getContentNode(), Label.class).stream().map(Label::getText).toList();
        });
        // "A current mA" = 1.5 .. 5.5
        int a = shown.indexOf("A");
        // Nine labels from the channel name on: the name, then four name/value pairs; evenly
        // spaced values 1.5 to 5.5 in steps of 1 give a mean of 3.50 and an RMS of sqrt(71.25 / 5)
        // ≈ 3.77.
        assertEquals(List.of("A", "Min", "1.50mA", "Max", "5.50mA", "Mean", "3.50mA", "RMS", "3.77mA"), shown.subList(a, a + 9));
    }
}
