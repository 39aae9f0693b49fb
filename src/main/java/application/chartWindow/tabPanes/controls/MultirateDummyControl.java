package application.chartWindow.tabPanes.controls;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

/**
 * A stand-in shown in place of a sample-time ComboBox when a recording has several sample rates.
 */
public abstract class MultirateDummyControl {

    protected final ComboBox<String> comboBox;
    private final boolean isMultiRate;

    protected MultirateDummyControl(boolean isMultiRate, ComboBox<String> comboBox) {
        this.isMultiRate = isMultiRate;
        this.comboBox = comboBox;
    }

    public boolean isSingleRate() {
        return !isMultiRate;
    }

    public abstract Node dummyControl();
}
