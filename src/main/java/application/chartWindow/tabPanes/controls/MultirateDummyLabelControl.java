/*
 * Shows a coloured "Multi-Rate" text label in the real combo box's place whenever that combo is
 * hidden, always passing true as the multi-rate flag to the base class. Both controls' managed
 * state follows their visibility, so only the visible one takes layout space. The label is pinned
 * to the combo's preferred width, read once at construction.
 */
package application.chartWindow.tabPanes.controls;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

public class MultirateDummyLabelControl extends MultirateDummyControl {

    private Color labelColour;
    private Label multirateLabel;

    public MultirateDummyLabelControl(ComboBox<String> comboBox, Color labelColour) {
        super(true, comboBox);
        this.labelColour = labelColour;
        initialise();
    }

    public Label getMultirateLabel() {
        return multirateLabel;
    }

    private void initialise() {
        multirateLabel = new Label("Multi-Rate");
        multirateLabel.setVisible(true);
        multirateLabel.setTextFill(labelColour);
        // Bound, so the label cannot be shown or hidden directly; only the combo's visibility
        // moves it.
        multirateLabel.visibleProperty().bind(comboBox.visibleProperty().not());
        comboBox.managedProperty().bind(comboBox.visibleProperty());
        multirateLabel.managedProperty().bind(multirateLabel.visibleProperty());

        // Fixing min and max to the combo's width keeps the row from shifting when the two swap.
        double comboBoxPrefWidth = comboBox.getPrefWidth();
        multirateLabel.setMinWidth(comboBoxPrefWidth);
        multirateLabel.setMaxWidth(comboBoxPrefWidth);
    }

    @Override
    public Node dummyControl() {
        return multirateLabel;
    }
}
