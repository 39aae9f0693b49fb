package scale;

/**
 * A vertical axis scale in display units (raw values divided by the magnitude scale factor): the
 * minimum at the bottom, maxTicks divisions of tickSpacing up to the maximum at the top.
 */
public class Scale {
    private static final double[] NICE_STEPS = {1d, 2d, 2.5d, 5d, 10d};

    private final double scaleMinimum;
    private final double scaleMaximum;
    private final double tickSpacing;
    private final double magnitudeScaleFactor;
    private final int maxTicks;

    public Scale(double scaleMinimum, double scaleMaximum, double tickSpacing, double magnitudeScaleFactor, int maxTicks) {
        this.scaleMinimum = scaleMinimum;
        this.scaleMaximum = scaleMaximum;
        this.tickSpacing = tickSpacing;
        this.magnitudeScaleFactor = magnitudeScaleFactor;
        this.maxTicks = maxTicks;
    }

    /**
     * A scale with round tick spacing (1, 2, 2.5 or 5 times a power of ten) holding rawMin..rawMax,
     * with a magnitude factor of a power of 1000 that brings the values to 1..1000.
     */
    public static Scale fit(double rawMin, double rawMax, int maxTicks) {
        if (!Double.isFinite(rawMin) || !Double.isFinite(rawMax) || rawMin > rawMax) {
            rawMin = 0d;
            rawMax = 1d;
        }
        if (rawMin == rawMax) {
            double pad = rawMin == 0d ? 1d : Math.abs(rawMin) * 0.1d;
            rawMin -= pad;
            rawMax += pad;
        }
        double largest = Math.max(Math.abs(rawMin), Math.abs(rawMax));
        double magnitude = Math.pow(1000d, Math.floor(Math.log10(largest) / 3d));
        if (!Double.isFinite(magnitude) || magnitude == 0d) {
            magnitude = 1d;
        }
        double min = rawMin / magnitude;
        double max = rawMax / magnitude;
        double power = Math.pow(10d, Math.floor(Math.log10((max - min) / maxTicks)));
        for (int p = 0; p < 3; p++, power *= 10d) {
            for (double step : NICE_STEPS) {
                double tick = step * power;
                double start = Math.floor(min / tick) * tick;
                if (start + tick * maxTicks >= max) {
                    return new Scale(start, start + tick * maxTicks, tick, magnitude, maxTicks);
                }
            }
        }
        double tick = (max - min) / maxTicks;
        return new Scale(min, max, tick, magnitude, maxTicks);
    }

    public double getTickSpacing() {
        return tickSpacing;
    }

    public int getMaxTicks() {
        return maxTicks;
    }

    public double getScaleMinimum() {
        return scaleMinimum;
    }

    public double getScaleMaximum() {
        return scaleMaximum;
    }

    public double getMagnitudeScaleFactor() {
        return magnitudeScaleFactor;
    }

    /**
     * The raw value at a pixel position measured down from the top of a box of the given height.
     */
    public double getValue(double position, double height) {
        double range = scaleMaximum - scaleMinimum;
        return (scaleMaximum - (position / height) * range) * magnitudeScaleFactor;
    }

    /**
     * The pixel position, down from the top of a box of the given height, of a raw value.
     */
    public double getPosition(double rawValue, double height) {
        double range = scaleMaximum - scaleMinimum;
        return (scaleMaximum - rawValue / magnitudeScaleFactor) * height / range;
    }
}
