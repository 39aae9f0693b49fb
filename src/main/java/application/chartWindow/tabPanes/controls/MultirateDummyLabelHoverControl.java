/*
 * Shows an image label in place of the first group combo box and swaps the two on mouse and focus
 * events. Hovering the label shows the combo, which hides the label through a binding; leaving the
 * combo, or its editor losing focus, hides it again unless it is still in use. With exactly one
 * group each handler forces the combo visible and stops there. Selection changes on any group's
 * combo set the label from isMultiRate. The constructor must call initialise before addListeners,
 * because the listeners use the label that initialise creates.
 */
package application.chartWindow.tabPanes.controls;

import application.Globals;

import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

//-----------------------------------------------------------------------------------------------
// Used to monitor the mouse and ComboBox visibility
//-----------------------------------------------------------------------------------------------
public class MultirateDummyLabelHoverControl extends MultirateDummyControl {

    private final Color labelColour;
    private final int numGroups;
    private final boolean isMultiRate;
    private final List<ComboBox<String>> comboBoxes;
    private Label multirateLabel;
    /**
     * Not reassigned in this class, so the image branch in initialise is the one taken.
     */
    private boolean useLabelImage = true;

    public MultirateDummyLabelHoverControl(List<ComboBox<String>> comboBoxes,
                                           Color labelColour,
                                           int numGroups,
                                           boolean isMultiRate) {
        // The first combo becomes the swapped control; an empty list throws here.
        super(isMultiRate, comboBoxes.getFirst());
        this.comboBoxes = comboBoxes;
        this.labelColour = labelColour;
        this.numGroups = numGroups;
        this.isMultiRate = isMultiRate;

        initialise();
        addListeners();
    }

    private void initialise() {
        int labelW = 100;

        if (useLabelImage) {
            // requireNonNull makes a missing image resource fail at construction rather than
            // later.
            Image img = new Image(Objects.requireNonNull(MultirateDummyLabelHoverControl.class.getResourceAsStream(
                    "/application/chartWindow/tabPanes/images/multirate_combobox-29.png")));
            ImageView view = new ImageView(img);
            view.setFitWidth(labelW);
            view.setPreserveRatio(true);

            multirateLabel = new Label();
            multirateLabel.setGraphic(view);
        }
        else {
            multirateLabel = new Label("Multi-Rate");
        }

        multirateLabel.setPrefWidth(labelW);
        // The combo's preferred width set below overrides this minimum; labelW still sets the
        // preferred width and the image width.
        multirateLabel.setMinWidth(labelW);

        multirateLabel.setVisible(true);
        multirateLabel.setTextFill(labelColour);
        // After this binding, direct setVisible calls on the label throw a RuntimeException in
        // JavaFX, which is why the handlers below wrap them in empty catches; the binding already
        // hides the label whenever the combo is visible.
        multirateLabel.visibleProperty().bind(comboBox.visibleProperty().not());

        double comboBoxPrefWidth = comboBox.getPrefWidth();
        multirateLabel.setMinWidth(comboBoxPrefWidth);
        multirateLabel.setMaxWidth(comboBoxPrefWidth);
    }

    private void addListeners() {
        comboBox.managedProperty().bind(comboBox.visibleProperty());
        multirateLabel.managedProperty().bind(multirateLabel.visibleProperty());
        // Showing the combo hides the label through the binding, so hover swaps them.
        multirateLabel.setOnMouseEntered(event -> comboBox.setVisible(true));
        comboBox.setOnMouseExited(event -> {

            // -----------------------------------------------------------------------------------------------------
            // handle the simple one sample time case for archive and group(s) for realtime
            if (numGroups == 1) {
                // One group means no choice to hide, so the combo stays shown.
                comboBox.setVisible(true);
                try {
                    multirateLabel.setVisible(false);
                } catch (RuntimeException e) {
                }
                return;
            }

            // -----------------------------------------------------------------------------------------------------
            // is the ComboBox focused
            Scene scene = Globals.primaryStage.getScene();
            // Focus owner is taken from the primary stage's scene, and the combo counts as focused
            // only when it is that owner.
            Node node = scene.getFocusOwner();
            boolean comboHasFocus = (node instanceof ComboBox && node == comboBox);

            // -----------------------------------------------------------------------------------------------------
            // when popup is not showing: show the ComboBox if single rate, otherwise hide it unless it has focus
            if (!comboBox.isShowing()) {
                // isSingleRate() comes from the base class.
                if (isSingleRate()) {
                    comboBox.setVisible(true);
                    try {
                        multirateLabel.setVisible(false);
                    } catch (RuntimeException e) {
                    }
                } else if (!comboHasFocus) {
                    // Hiding the combo brings the label back through the binding.
                    comboBox.setVisible(false);
                }
            }
        });

        // ---------------------------------------------------------------------------------------------------------
        // ComboBox editor lost/gained focus
        comboBox.getEditor().focusedProperty().addListener((observable, oldValue, gainFocus) -> {

            // -----------------------------------------------------------------------------------------------------
            // handle the simple one sample time case for archive and group(s) for realtime
            if (numGroups == 1) {
                comboBox.setVisible(true);
                try {
                    multirateLabel.setVisible(false);
                } catch (RuntimeException e) {
                }
                // The editor's focus is watched even for a non-editable combo; once the combo
                // loses focus it hides and the label returns.
                return;
            }

            // -----------------------------------------------------------------------------------------------------
            // hide combobox when it lost focus
            if (!gainFocus) comboBox.setVisible(false);
        });

        // ---------------------------------------------------------------------------------------------------------
        // multi-rate
        for (ComboBox<String> combo : comboBoxes) {
            // Registered on every group's combo, but each listener acts only on the first combo
            // and the label.
            combo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

                // -------------------------------------------------------------------------------------------------
                // handle the simple one sample time case for archive and group(s) for realtime
                if (numGroups == 1) {
                    comboBox.setVisible(true);
                    try {
                        multirateLabel.setVisible(false);
                    } catch (RuntimeException e) {
                    }
                    return;
                }

                // isMultiRate is fixed at construction, so every selection change requests the
                // same label state; a bound label throws here and the catch ignores it.
                if (isMultiRate) {
                    try {
                        multirateLabel.setVisible(true);
                    } catch (RuntimeException e) {
                    }
                } else {
                    try {
                        multirateLabel.setVisible(false);
                    } catch (RuntimeException e) {
                    }
                }
            });
        }
    }

    public Label getMultirateLabel() {
        return multirateLabel;
    }

    @Override
    public Node dummyControl() {
        return multirateLabel;
    }
}
