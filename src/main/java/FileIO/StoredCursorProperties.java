/*
 * Copies chart cursor positions into string properties and parses them back.
 * populateCursorProperties reads the unparked cursors of an XYCursors, and fromWindowProperties
 * builds an immutable snapshot in which each field may be absent. Missing or unparseable values
 * become absent rather than raising errors. Horizontal values are written only together with a
 * common Y axis identifier.
 */
package FileIO;

import cursorValues.XWidget;
import cursorValues.YWidget;

import chart.XYCursors;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * The chart cursors kept in window.properties: the record numbers of the vertical cursors A and B, and the
 * axis and values of the horizontal cursors A and B. Parked cursors are not stored.
 */
public class StoredCursorProperties
{
    private static final String X_A_KEY = "cursor.x.a.record";
    private static final String X_B_KEY = "cursor.x.b.record";
    private static final String AXIS_KEY = "cursor.y.axis";
    private static final String Y_A_KEY = "cursor.y.a.value";
    private static final String Y_B_KEY = "cursor.y.b.value";

    /**
     * Null means the key was absent or did not hold a valid number.
     */
    private final Long verticalCursorARecord;
    private final Long verticalCursorBRecord;
    private final String axisIdentifier;
    private final Double horizontalCursorAValue;
    private final Double horizontalCursorBValue;

    private StoredCursorProperties(Long a, Long b, String axis, Double ya, Double yb)
    {
        verticalCursorARecord = a;
        verticalCursorBRecord = b;
        axisIdentifier = axis;
        horizontalCursorAValue = ya;
        horizontalCursorBValue = yb;
    }

    /** The stored cursors; empty when none is stored. */
    public static Optional<StoredCursorProperties> fromWindowProperties(Properties properties)
    {
        Long a = parseLong(properties.getProperty(X_A_KEY));
        Long b = parseLong(properties.getProperty(X_B_KEY));
        String axis = properties.getProperty(AXIS_KEY);
        // An empty axis text counts as no axis.
        if (axis != null && axis.isEmpty())
            axis = null;
        Double ya = parseDouble(properties.getProperty(Y_A_KEY));
        Double yb = parseDouble(properties.getProperty(Y_B_KEY));
        // Only the two vertical records and the axis decide whether a snapshot is returned. Y
        // values stored without an axis give an empty result.
        if (a == null && b == null && axis == null)
            return Optional.empty();
        return Optional.of(new StoredCursorProperties(a, b, axis, ya, yb));
    }

    /** Stores the unparked cursors of a chart into the properties. */
    public static void populateCursorProperties(XYCursors cursors, Properties properties)
    {
        List<XWidget> x = cursors.getXCursors();
        // Index 0 is cursor A and index 1 is cursor B. A chart with fewer cursors writes fewer
        // keys.
        if (x.size() > 0 && !x.get(0).isParked())
            properties.setProperty(X_A_KEY, Long.toString(x.get(0).getCalculatedRecNumber()));
        if (x.size() > 1 && !x.get(1).isParked())
            properties.setProperty(X_B_KEY, Long.toString(x.get(1).getCalculatedRecNumber()));
        String axis = cursors.getCommonYAxisIdentifier();
        // Without a shared Y axis identifier, the axis key and both horizontal values are skipped.
        if (axis == null || axis.isEmpty())
            return;
        properties.setProperty(AXIS_KEY, axis);
        List<YWidget> y = cursors.getYCursors();
        if (y.size() > 0 && !y.get(0).isParked())
            y.get(0).getAxisValue(axis).ifPresent(v -> properties.setProperty(Y_A_KEY, Double.toString(v)));
        if (y.size() > 1 && !y.get(1).isParked())
            y.get(1).getAxisValue(axis).ifPresent(v -> properties.setProperty(Y_B_KEY, Double.toString(v)));
    }

    private static Long parseLong(String s)
    {
        try
        {
            // The text is trimmed, so ' 42 ' parses as 42. Text such as '4.2' or 'abc' gives null
            // instead of an exception.
            return s == null ? null : Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static Double parseDouble(String s)
    {
        try
        {
            // Double.parseDouble also accepts texts such as 'NaN' and 'Infinity', and these come
            // through as values.
            return s == null ? null : Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Each getter wraps a field that may be null, so callers check each cursor separately.
     */
    public Optional<Long> getVerticalCursorARecord()    { return Optional.ofNullable(verticalCursorARecord); }
    public Optional<Long> getVerticalCursorBRecord()    { return Optional.ofNullable(verticalCursorBRecord); }
    public Optional<String> getAxisIdentifier()         { return Optional.ofNullable(axisIdentifier); }
    public Optional<Double> getHorizontalCursorAValue() { return Optional.ofNullable(horizontalCursorAValue); }
    public Optional<Double> getHorizontalCursorBValue() { return Optional.ofNullable(horizontalCursorBValue); }
}
