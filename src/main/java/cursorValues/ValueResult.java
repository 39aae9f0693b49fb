package cursorValues;

/**
 * A value with its unit string; NO_VALUE stands for "nothing there".
 */
public class ValueResult {
    public static final ValueResult NO_VALUE = new ValueResult(Double.NaN, "");

    private final double value;
    private final String unit;

    public ValueResult(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
