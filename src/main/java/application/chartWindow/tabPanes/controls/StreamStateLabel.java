/*
 * Keeps a label in step with a shared stream control state property. The constructor shows the
 * current state at once, then listens for changes and passes each new state to the FX thread, so
 * changes made on another thread still update the label on the FX thread.
 */
package application.chartWindow.tabPanes.controls;

import application.StreamControlState;

import com.quarch.jfxutils.JavaFXUtilities;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Shows the stream control state beside the record button, in red while recording.
 */
public class StreamStateLabel {

    private final Label label = new Label();

    public StreamStateLabel(ObjectProperty<StreamControlState> streamControlState) {
        label.setMinWidth(70);
        label.setMaxHeight(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER_LEFT);
        show(streamControlState.get());
        streamControlState.addListener((observable, oldState, newState) -> JavaFXUtilities.runOnFxThread(() -> show(newState)));
    }

    private void show(StreamControlState state) {
        // A null state is shown as STOPPED, so the label always has text.
        if (state == null)
            state = StreamControlState.STOPPED;
        label.setText(state.getDescription());
        // The empty style for every other state clears the red bold text left over from recording.
        label.setStyle(state == StreamControlState.RECORDING ? "-fx-text-fill: red; -fx-font-weight: bold;" : "");
    }

    public Node getNode() {
        return label;
    }
}
