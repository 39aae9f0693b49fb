package chartSeries;

import dataSource.SourceDataBuffer_double;

import scale.Scale;

/**
 * Maps the values of a data buffer to pixel rows of a chart of a given height, for a scale, after
 * bringing them to the axis units with the series' multiplier. Values with no data (not finite,
 * or the empty min/max of a pixel stripe) map to NaN, which the drawing leaves as gaps.
 */
public class DataToChart {
    private final SourceDataBuffer_double buffer;
    private final Chart2dSeries series;

    public DataToChart(SourceDataBuffer_double buffer, Chart2dSeries series) {
        this.buffer = buffer;
        this.series = series;
    }

    /**
     * @param clip true keeps every row inside 0..height
     */
    public double[] getChartScaledData(Scale scale, double height, boolean clip) {
        double[] data = buffer.getData();
        int length = data == null ? 0 : Math.max(0, Math.min(buffer.getValidDataElementLen(), data.length));
        double[] mapped = new double[length];
        double multiplier = series.getChartUnitsMultiplier();
        for (int i = 0; i < length; i++) {
            double value = data[i];
            // a pixel stripe over records with no value holds the empty min/max (+/-Double.MAX_VALUE)
            if (!Double.isFinite(value) || Math.abs(value) == Double.MAX_VALUE) {
                mapped[i] = Double.NaN;
                continue;
            }
            double y = scale.getPosition(value * multiplier, height);
            mapped[i] = clip ? Math.max(0d, Math.min(height, y)) : y;
        }
        return mapped;
    }
}
