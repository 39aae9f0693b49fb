package timeline;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import utils.javafx.QTooltip;

/**
 * The toolbar controls of the chart window: "Full" (whole range, maximised vertically) and the
 * auto-scroll toggle that makes the window follow the latest data of a live stream.
 */
public class TimelineControls {
    private final HBox content = new HBox(4);
    private final Button fullButton = new Button("Full");
    private final ToggleButton autoScrollButton = new ToggleButton("Auto-scroll");
    private Runnable onFullButtonClicked = () -> { };
    private Consumer<Boolean> onAutoScrollToggle = on -> { };
    private boolean updating = false;

    public TimelineControls() {
        content.setAlignment(Pos.CENTER_LEFT);
        fullButton.setTooltip(new QTooltip("Show the full vertical range at the last chosen window length"));
        autoScrollButton.setTooltip(new QTooltip("Follow the latest data"));
        fullButton.setOnAction(event -> onFullButtonClicked.run());
        autoScrollButton.selectedProperty().addListener((observable, wasOn, isOn) -> {
            if (!updating) {
                onAutoScrollToggle.accept(isOn);
            }
        });
        autoScrollButton.setDisable(true);
        content.getChildren().addAll(fullButton, autoScrollButton);
    }

    public Node getContent() {
        return content;
    }

    public void setOnFullButtonClicked(Runnable onFullButtonClicked) {
        this.onFullButtonClicked = onFullButtonClicked;
    }

    public void setOnAutoScrollToggle(Consumer<Boolean> onAutoScrollToggle) {
        this.onAutoScrollToggle = onAutoScrollToggle;
    }

    /** Shows the auto-scroll state without acting on it. */
    public void setAutoScrollEnabled(boolean enabled) {
        updating = true;
        autoScrollButton.setSelected(enabled);
        updating = false;
    }

    /** Auto-scroll only applies while a live source streams. */
    public void setLiveSource(boolean live) {
        autoScrollButton.setDisable(!live);
    }
}
