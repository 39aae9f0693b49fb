/*
 * Holds six public GridPane containers, one per supply and quantity, and clear empties each so
 * views can refill them.
 */
package statistics;

import javafx.scene.layout.GridPane;

/**
 * The grids statistics views fill: voltage, current and power for the 12V and 5V supplies.
 */
public class SeriesStatisticsViewNodes {
    public GridPane containerStatisticsTp12VVoltage = new GridPane();
    public GridPane containerStatisticsTp5VVoltage = new GridPane();
    public GridPane containerStatisticsTp12VCurrent = new GridPane();
    public GridPane containerStatisticsTp5VCurrent = new GridPane();
    public GridPane containerStatisticsTp12VPower = new GridPane();
    public GridPane containerStatisticsTp5VPower = new GridPane();

    public void clear() {
        // The array names every grid field, so a grid added later must be listed here too, or
        // clear leaves its children in place.
        for (GridPane grid : new GridPane[]{containerStatisticsTp12VVoltage, containerStatisticsTp5VVoltage,
                containerStatisticsTp12VCurrent, containerStatisticsTp5VCurrent, containerStatisticsTp12VPower,
                containerStatisticsTp5VPower}) {
            grid.getChildren().clear();
        }
    }
}
