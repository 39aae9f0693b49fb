package statistics;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The title, value and units labels of the min, max, mean and RMS rows of one statistics grid.
 */
public class StatisticsGroupLabels {
    /** One statistic's row of labels. */
    public static class StatisticLabels {
        public final Label title;
        public final Label value = new Label();
        public final Label units = new Label();

        public StatisticLabels(String name) {
            title = new Label(name);
        }
    }

    public GridPane container;
    public final StatisticLabels min = new StatisticLabels("Min");
    public final StatisticLabels max = new StatisticLabels("Max");
    public final StatisticLabels mean = new StatisticLabels("Mean");
    public final StatisticLabels rms = new StatisticLabels("RMS");
}
