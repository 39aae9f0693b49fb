/*
 * Edits the length of the main chart's window through an editable combo box. A chosen or typed
 * entry is parsed into a Duration and passed to the onDurationChosen callback; text that does not
 * parse, or parses to zero, is replaced by the length from the currentDuration supplier.
 * refreshCurrentValue writes the displayed length back on the JavaFX thread, and the showingValue
 * flag keeps those writes from being taken as a user choice.
 */
package application.chartWindow.tabPanes.controls.zoom;

import com.quarch.jfxutils.JavaFXUtilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import location.WindowLocation;

/**
 * Toolbar box for the length of the main chart's window. It shows the current length and takes a
 * preset or a typed length such as "250 mS", "2.5 S" or "10 min" (plain numbers are seconds).
 */
public class ZoomControl {

    private static final Pattern DURATION = Pattern.compile("\\s*(\\d*\\.?\\d+)\\s*(nS|uS|mS|S|min|h)?\\s*", Pattern.CASE_INSENSITIVE);

    private final HBox pane = new HBox(5);
    private final ComboBox<String> comboBox = new ComboBox<>();
    private final Supplier<Duration> currentDuration;
    /**
     * True only while show() sets the combo box value, so the value listener ignores that change
     * instead of sending it back to onDurationChosen.
     */
    private boolean showingValue = false;

    public ZoomControl(Supplier<Duration> currentDuration, Consumer<Duration> onDurationChosen) {
        this.currentDuration = currentDuration;
        comboBox.setEditable(true);
        comboBox.setPrefWidth(110);
        comboBox.getItems().addAll("1 mS", "10 mS", "100 mS", "1 S", "10 S", "1 min", "10 min", "1 h");
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (showingValue || newValue == null)
                return;
            Duration duration = parse(newValue);
            // Text that does not match, or a length under one nanosecond such as "0.0001 nS" that
            // truncates to zero, is undone by showing the current length again.
            if (duration == null || duration.isZero()) {
                showCurrent();
                return;
            }
            onDurationChosen.accept(duration);
        });
        Label label = new Label("Window");
        label.setMaxHeight(Double.MAX_VALUE);
        pane.getChildren().addAll(label, comboBox);
    }

    public Pane getPane() {
        return pane;
    }

    /**
     * Shows the length of the window now displayed, unless the user is typing.
     */
    public void refreshCurrentValue(WindowLocation location) {
        if (location == null)
            return;
        JavaFXUtilities.runOnFxThread(() -> {
            // Skips the update while the editor has focus, so text the user is still typing is not
            // overwritten.
            if (!comboBox.getEditor().isFocused())
                show(location.getDuration());
        });
    }

    private void showCurrent() {
        Duration duration = currentDuration.get();
        if (duration != null)
            show(duration);
    }

    private void show(Duration duration) {
        showingValue = true;
        try {
            comboBox.setValue(format(duration));
        } finally {
            showingValue = false;
        }
    }

    /**
     * Returns null when the text is not a length.
     */
    static Duration parse(String text) {
        Matcher matcher = DURATION.matcher(text);
        if (!matcher.matches())
            return null;
        // BigDecimal keeps the typed decimal exact: "2.5 S" is 2.5 × 1_000_000_000 = 2_500_000_000
        // nS, and longValue drops any fractional nanosecond.
        BigDecimal value = new BigDecimal(matcher.group(1));
        // Matching ignores case, so the unit is lower-cased before the switch; with no unit the
        // text counts as seconds, which the default branch covers.
        String unit = matcher.group(2) == null ? "s" : matcher.group(2).toLowerCase();
        long nanosPerUnit = switch (unit) {
            case "ns" -> 1L;
            case "us" -> 1_000L;
            case "ms" -> 1_000_000L;
            case "min" -> 60_000_000_000L;
            case "h" -> 3_600_000_000_000L;
            default -> 1_000_000_000L;
        };
        return Duration.ofNanos(value.multiply(BigDecimal.valueOf(nanosPerUnit)).longValue());
    }

    static String format(Duration duration) {
        long nanos = duration.toNanos();
        String[] units = {"h", "min", "S", "mS", "uS", "nS"};
        long[] sizes = {3_600_000_000_000L, 60_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L, 1L};
        int unit = 0;
        // Picks the largest unit that is not above the length and falls through to nS below 1 uS,
        // zero included: 90 s is 90_000_000_000 nS, which is under an hour, so minutes are used.
        while (unit < sizes.length - 1 && nanos < sizes[unit])
            unit++;
        // Rounds half up to three decimals and then strips trailing zeros, so 90 s gives "1.5
        // min"; toPlainString turns a stripped 10.000 into "10" rather than "1E+1".
        BigDecimal value = BigDecimal.valueOf(nanos).divide(BigDecimal.valueOf(sizes[unit]), 3, RoundingMode.HALF_UP).stripTrailingZeros();
        return value.toPlainString() + " " + units[unit];
    }
}
