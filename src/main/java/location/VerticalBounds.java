/*
 * Holds a vertical window as a mode plus lower and upper fractions, and saves or restores it
 * through three keys of a Properties object. fraction() folds any range that reaches both ends,
 * within ROUNDING, into the shared MAXIMIZED_BOUNDS, so a zoom back out compares equal to it.
 * fromWindowProperties reads what populateWindowProperties writes, and gives empty rather than
 * throwing on bad or missing entries.
 */
package location;

import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/**
 * The part of the full vertical range shown, as fractions from 0 (bottom) to 1 (top).
 */
public final class VerticalBounds {
    public static final VerticalBounds MAXIMIZED_BOUNDS = new VerticalBounds(VerticalLocationMode.MAXIMIZED, 0d, 1d);

    /**
     * Tolerance for floating-point drift: lower 1e-10 with upper 0.9999999999 still counts as the
     * whole range.
     */
    private static final double ROUNDING = 1e-9;
    private static final String MODE_KEY = "bounds.mode";
    private static final String LOWER_KEY = "bounds.lower";
    private static final String UPPER_KEY = "bounds.upper";

    private final VerticalLocationMode verticalLocationMode;
    private final double lower;
    private final double upper;

    private VerticalBounds(VerticalLocationMode verticalLocationMode, double lower, double upper) {
        this.verticalLocationMode = verticalLocationMode;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Bounds covering lower..upper of the full range; the whole range (to within rounding of
     * repeated zooms) gives MAXIMIZED_BOUNDS.
     */
    public static VerticalBounds fraction(double lower, double upper) {
        if (lower <= ROUNDING && upper >= 1d - ROUNDING) {
            return MAXIMIZED_BOUNDS;
        }
        return new VerticalBounds(VerticalLocationMode.FRACTION, lower, upper);
    }

    public VerticalLocationMode getVerticalLocationMode() {
        return verticalLocationMode;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public static Optional<VerticalBounds> fromWindowProperties(Properties properties) {
        String mode = properties.getProperty(MODE_KEY);
        if (mode == null) {
            return Optional.empty();
        }
        try {
            if (VerticalLocationMode.valueOf(mode) == VerticalLocationMode.MAXIMIZED) {
                return Optional.of(MAXIMIZED_BOUNDS);
            }
            double lower = Double.parseDouble(properties.getProperty(LOWER_KEY));
            double upper = Double.parseDouble(properties.getProperty(UPPER_KEY));
            // The negated test also rejects NaN, since any comparison with NaN is false, and it
            // rejects equal bounds.
            if (!(upper > lower)) {
                return Optional.empty();
            }
            return Optional.of(fraction(lower, upper));
        } catch (IllegalArgumentException | NullPointerException e) {
            return Optional.empty();
        }
    }

    public void populateWindowProperties(Properties properties) {
        properties.setProperty(MODE_KEY, verticalLocationMode.name());
        properties.setProperty(LOWER_KEY, Double.toString(lower));
        properties.setProperty(UPPER_KEY, Double.toString(upper));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VerticalBounds that)) {
            return false;
        }
        // Compares with ==, so bounds differing only by rounding are unequal, and a NaN bound
        // never equals itself.
        return verticalLocationMode == that.verticalLocationMode && lower == that.lower && upper == that.upper;
    }

    @Override
    public int hashCode() {
        return Objects.hash(verticalLocationMode, lower, upper);
    }

    @Override
    public String toString() {
        return verticalLocationMode + "[" + lower + ", " + upper + "]";
    }
}
