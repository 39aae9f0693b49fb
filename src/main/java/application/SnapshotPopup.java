/*
 * Shows a small detachable PopOver beside a button, listing every SnapshotSelection label. Opening
 * the popup clears the current choice in Snapshot, which turns the controller's wantSnapshot flag
 * off. Picking a row maps the label back to its constant, stores it through Snapshot.setSelection
 * and closes the popup. Calling show while the popup is open closes it instead, so one button
 * toggles it.
 */
package application;

import com.quarch.jfxutils.JavaFXUtilities;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class SnapshotPopup {

    /**
     * Receives the chosen selection and is reset to null each time the popup opens.
     */
    private Snapshot snapshot;
    private PopOver popOver;

    public SnapshotPopup(Snapshot snapshot) {
        this.snapshot = snapshot;
        buildUI();
    }

    private void buildUI() {
        // Rows follow the enum's declaration order, so reordering the constants reorders the list.
        Snapshot.SnapshotSelection[] selectionValues = Snapshot.SnapshotSelection.values();
        String[] selectionValuesStrings = new String[selectionValues.length];
        for (int i = 0; i < selectionValues.length; i++) {
            selectionValuesStrings[i] = selectionValues[i].geSelection();
        }
        ObservableList<String> names = FXCollections.observableArrayList(selectionValuesStrings);

        ListView<String> listView = new ListView<>(names);

        listView.setMaxSize(150, 145);  // set as appropriate
        listView.getFocusModel().focus(0);
        listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String selection) {
                // Null is skipped because clearing the selection fires this listener with a null
                // value.
                if (selection != null) {
                    listViewSelection(selection);
                }
            }
        });

        VBox popOverVBox = new VBox();
        popOverVBox.setSpacing(5);
        popOverVBox.setPadding(new Insets(5, 10, 5, 10));
        popOverVBox.getChildren().add(listView);
        popOver = new PopOver(popOverVBox);
        popOver.setHeaderAlwaysVisible(false);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        popOver.setAutoHide(true);
        // Clearing on each showing means picking the same row as last time still changes the
        // selected item and fires the listener.
        popOver.setOnShowing(event -> listView.getSelectionModel().clearSelection());
    }

    private void listViewSelection(String selection) {
        Snapshot.SnapshotSelection snapshotSelection;
        // Matching is by exact label. A label that matches nothing falls back to
        // CHART_TIMELINE_KEY.
        if (selection.equals(Snapshot.SnapshotSelection.ENTIRE_SCREEN.geSelection())) {
            snapshotSelection = Snapshot.SnapshotSelection.ENTIRE_SCREEN;
        } else if (selection.equals(Snapshot.SnapshotSelection.AS_DISPLAYED.geSelection())) {
            snapshotSelection = Snapshot.SnapshotSelection.AS_DISPLAYED;
        } else if (selection.equals(Snapshot.SnapshotSelection.CHART_TIMELINE_KEY.geSelection())) {
            snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE_KEY;
        } else if (selection.equals(Snapshot.SnapshotSelection.CHART.geSelection())) {
            snapshotSelection = Snapshot.SnapshotSelection.CHART;
        } else if (selection.equals(Snapshot.SnapshotSelection.CHART_KEY.geSelection())) {
            snapshotSelection = Snapshot.SnapshotSelection.CHART_KEY;
        } else if (selection.equals(Snapshot.SnapshotSelection.CHART_TIMELINE.geSelection())) {
            snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE;
        } else {
            snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE_KEY;
        }
        snapshot.setSelection(snapshotSelection);
        hide();
    }

    /**
     * The owner is cast to Button, so a node of any other type throws ClassCastException here when
     * the popup is not already open.
     */
    public void show(Node owner) {
        boolean isAlreadyShowing = false;
        if (popOver == null) {
            isAlreadyShowing = false;
        } else {
            isAlreadyShowing = popOver.isShowing();
        }
        if (isAlreadyShowing) {
            popOver.hide();
        } else {
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
            double buttonX = screenBounds.getMinX();
            double buttonY = screenBounds.getMinY();
            double buttonW = (( Button ) owner).getWidth();
            double buttonH = (( Button ) owner).getHeight();
            double buttonHalfH = Math.ceil(buttonH / 2);

            // The arrow tip sits 6 px right of the button's right edge, at its vertical middle.
            // For a button at screen (100, 200) sized 80x30, that gives (186, 215).
            double popOverX = buttonX + buttonW + 4 + 2;
            double popOverY = buttonY + buttonHalfH;

            // Overrides the LEFT_CENTER location set in buildUI, so the anchor point becomes the
            // arrow's upper end.
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
            popOver.show(owner, popOverX, popOverY);
            snapshot.setSelection(null);  // we are only now making the selection to take a snapshot (show)
        }
    }

    public void hide() {
        popOver.hide();
    }

    public boolean isShowing() {
        return popOver.isShowing();
    }
}
