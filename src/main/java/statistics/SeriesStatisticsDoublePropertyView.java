package statistics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A statistic value a view binds to.
 */
public class SeriesStatisticsDoublePropertyView {
    public DoubleProperty property = new SimpleDoubleProperty(Double.NaN);
}
