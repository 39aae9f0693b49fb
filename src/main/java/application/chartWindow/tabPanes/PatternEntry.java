package application.chartWindow.tabPanes;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One point of an output pattern: the time from the pattern start and the value output from then
 * on. The device lists points as "[index:] time value" and takes them back as "time value".
 */
public class PatternEntry {

    private final IntegerProperty index = new SimpleIntegerProperty(0);
    private final StringProperty time = new SimpleStringProperty("");
    private final StringProperty value = new SimpleStringProperty("");

    public PatternEntry(String patternLine) {
        String text = patternLine.trim();
        int colon = text.indexOf(':');
        if (colon >= 0 && text.substring(0, colon).trim().matches("\\d+")) {
            index.set(Integer.parseInt(text.substring(0, colon).trim()));
            text = text.substring(colon + 1).trim();
        }
        String[] parts = text.split("[\\s,]+");
        time.set(parts[0]);
        value.set(parts.length > 1 ? parts[1] : "");
    }

    public String asCmdString() {
        return time.get() + " " + value.get();
    }

    public void setIndex(int index) {
        this.index.set(index);
    }

    public IntegerProperty indexProperty() {
        return index;
    }

    public StringProperty timeProperty() {
        return time;
    }

    public StringProperty valueProperty() {
        return value;
    }
}
