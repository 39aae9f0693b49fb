/*
 * Holds the settings button, the sample-times label and a pop-over that subclasses must create,
 * and offers toggle-style showing. show hides the pop-over if it is open, otherwise opens it below
 * the owner's horizontal centre. comboBoxes() lets callers reach each subclass's combo boxes.
 */
package application.chartWindow.tabPanes.controls;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;

public abstract class MultiratePopOver {

    protected Button settingsButton;

    protected Label groupSampleTimesLabel;

    protected PopOver popOver;

    public MultiratePopOver(Button settingsButton, Label groupSampleTimesLabel) {
        this.settingsButton = settingsButton;
        this.groupSampleTimesLabel = groupSampleTimesLabel;
    }

    public boolean isShowing() {
        // Needs a subclass to have assigned popOver first.
        return popOver.isShowing();
    }

    public void show(Node owner) {
        boolean isAlreadyShowing = false;
        // A null popOver counts as not showing, but the else branch then still dereferences it.
        if (popOver != null) isAlreadyShowing = popOver.isShowing();
        if (isAlreadyShowing) {
            popOver.hide();
        }
        else {
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
            double settingsButtonX = screenBounds.getMinX();
            double settingsButtonY = screenBounds.getMinY();
            // The owner must be a Button; any other node throws a ClassCastException.
            double settingsButtonW = ((Button)owner).getWidth();
            double settingsButtonW2 = Math.ceil(settingsButtonW / 2);
            double settingsButtonH = ((Button)owner).getHeight();
            // Owner at screen (200, 100), 30 wide and 24 high gives x = 215 and y = 130, 6 px
            // below its bottom edge.
            double popOverX = settingsButtonX + settingsButtonW2;
            double popOverY = settingsButtonY + settingsButtonH + 6;
            popOver.show(owner, popOverX, popOverY);
        }
    }

    public void setDisable(boolean disable) {
        settingsButton.setDisable(disable);
    }

    public abstract List<ComboBox<String>> comboBoxes();
}
