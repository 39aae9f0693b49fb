/*
 * Pairs a real combo box with a fixed, non-clickable "Multi-Rate" placeholder combo that is
 * visible exactly when the real one is hidden. Each control's managed state follows its
 * visibility, so the hidden one takes no layout space and the two share one slot. The placeholder
 * is fixed to the real combo's preferred width.
 */
package application.chartWindow.tabPanes.controls;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class MultirateDummyComboBoxControl extends MultirateDummyControl {

    private ComboBox<String> multirateCombo;

    public MultirateDummyComboBoxControl(boolean isMultiRate, ComboBox<String> comboBox) {
        super(isMultiRate, comboBox);
        initialise();
    }

    public ComboBox<String> getMultirateCombo() {
        return multirateCombo;
    }

    private void initialise() {
        multirateCombo = new ComboBox<>();
        multirateCombo.getItems().add("Multi-Rate");
        multirateCombo.getSelectionModel().select(0);
        multirateCombo.setMouseTransparent(true);
        multirateCombo.setVisible(true);
        // Once bound, visibility can only change through comboBox; the setVisible(true) above no
        // longer has effect.
        multirateCombo.visibleProperty().bind(comboBox.visibleProperty().not());
        comboBox.managedProperty().bind(comboBox.visibleProperty());
        multirateCombo.managedProperty().bind(multirateCombo.visibleProperty());

        // Read once here, so later changes to the real combo's preferred width are not followed.
        double comboBoxPrefWidth = comboBox.getPrefWidth();
        multirateCombo.setMinWidth(comboBoxPrefWidth);
        multirateCombo.setMaxWidth(comboBoxPrefWidth);
    }

    @Override
    public Node dummyControl() {
        return multirateCombo;
    }
}
