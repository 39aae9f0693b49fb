/*
 * Builds the statistics panel for six channels (voltage, current and power at 12V and 5V), each
 * shown in its own GridPane supplied by the node holder. The constructor clears the holder, then
 * fills each grid from its label group. Each grid has title, value and units in columns 0 to 2,
 * with min, max and mean in rows 0 to 2 and RMS in row 3 only when the standard RMS setting is on.
 */
package statistics;

import javafx.scene.layout.GridPane;

import properties.AppProperties;

public class SeriesStatisticsView {
    private SeriesStatisticsViewNodes viewNodes;
    public StatisticsGroupLabels power12V = new StatisticsGroupLabels();
    public StatisticsGroupLabels power5V = new StatisticsGroupLabels();
    public StatisticsGroupLabels current12V = new StatisticsGroupLabels();
    public StatisticsGroupLabels current5V = new StatisticsGroupLabels();
    public StatisticsGroupLabels voltage12V = new StatisticsGroupLabels();
    public StatisticsGroupLabels voltage5V = new StatisticsGroupLabels();

    //================================================================
    // ctor
    //
    public SeriesStatisticsView (SeriesStatisticsViewNodes ssvn) {
        viewNodes = ssvn;
        // Runs before populateGrid, so whatever the holder resets is done before the labels below
        // are added.
        clear();

        // Grids and label groups are paired by name, one group per grid.
        populateGrid(viewNodes.containerStatisticsTp12VVoltage, voltage12V);
        populateGrid(viewNodes.containerStatisticsTp5VVoltage, voltage5V);
        populateGrid(viewNodes.containerStatisticsTp12VCurrent, current12V);
        populateGrid(viewNodes.containerStatisticsTp5VCurrent, current5V);
        populateGrid(viewNodes.containerStatisticsTp12VPower, power12V);
        populateGrid(viewNodes.containerStatisticsTp5VPower, power5V);
    }

    //================================================================
    private void populateGrid(GridPane grid, StatisticsGroupLabels sgl) {

        // The group keeps a reference to the grid it was placed in.
        sgl.container = grid;
        int col = 0;

        grid.add(sgl.min.title, col, 0);            // column zero
        grid.add(sgl.max.title, col, 1);
        grid.add(sgl.mean.title, col, 2);
        // With the setting off, row 3 stays empty in all three columns, so the grid has three
        // rows.
        if (AppProperties.getInstance().getShowStandardRMS())
            grid.add(sgl.rms.title, col, 3);

        col++;                                     // column 1
        grid.add(sgl.min.value, col, 0);
        grid.add(sgl.max.value, col, 1);
        grid.add(sgl.mean.value, col, 2);
        if (AppProperties.getInstance().getShowStandardRMS())
            grid.add(sgl.rms.value, col, 3);

        col++;                                     // column 2
        grid.add(sgl.min.units, col, 0);      // units
        grid.add(sgl.max.units, col, 1);
        grid.add(sgl.mean.units, col, 2);
        if (AppProperties.getInstance().getShowStandardRMS())
            grid.add(sgl.rms.units, col, 3);
    }

    //================================================================
    // clear the pane
    //
    public void clear() {
        // Skipped when no holder is set; the constructor assigns it just before calling this.
        if (viewNodes != null)
            viewNodes.clear();
    }

}
