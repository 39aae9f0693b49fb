package statistics;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * A whole-number statistic a view binds to.
 */
public class SeriesStatisticsLongPropertyView {
    public LongProperty property = new SimpleLongProperty();
}
