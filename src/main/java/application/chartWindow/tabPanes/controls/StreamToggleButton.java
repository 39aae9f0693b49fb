/*
 * Shows a fixed-height toggle button beside a stream state label in one horizontal box and keeps
 * the button in step with the stream control state. Each state change is handed to the JavaFX
 * thread, where the button's selection, icon, optional caption, tooltip and enabled flag are all
 * rewritten from the new state. Clicks go to onToggleRecording with the button's new selection.
 */
package application.chartWindow.tabPanes.controls;

import application.StreamControlProperties;

import com.quarch.jfxutils.JavaFXUtilities;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class StreamToggleButton
{
	final private HBox recordHBox;
	final private ToggleButton toggleButton;
	final private Image arrowImage;
	final private Image stopImage;

	final private StreamControlProperties streamControlProperties;

	final private boolean showCaption;

	public StreamToggleButton(StreamControlProperties streamControlProperties, boolean showCaption)
	{
		this.streamControlProperties = streamControlProperties;
		this.showCaption = showCaption;

		toggleButton = new ToggleButton();
		StreamStateLabel streamStateLabel = new StreamStateLabel(this.streamControlProperties.streamControlStateProperty());

		toggleButton.setMinHeight(28);
		toggleButton.setPrefHeight(28);
		// Without a caption the button is a 28 by 28 square holding only the icon; with a caption
		// it widens to 82 to fit the text.
		if (!showCaption)
		{
			toggleButton.setMinWidth(28);
			toggleButton.setPrefWidth(28);
		}
		else
		{
			toggleButton.setMinWidth(82);
			toggleButton.setPrefWidth(82);
		}

		arrowImage = new Image(getClass().getResource("/application/icons/ic_play_arrow_black_18dp.png").toExternalForm(), 20, 20, true, true);
		stopImage = new Image(getClass().getResource("/application/icons/ic_stop_black_18dp.png").toExternalForm(), 20, 20, true,	true);

		recordHBox = new HBox();
		recordHBox.setSpacing(5);

		recordHBox.getChildren().addAll(toggleButton, streamStateLabel.getNode());

		// The refresh goes through runOnFxThread so the controls are changed only on the JavaFX
		// thread, whichever thread changes the state.
		streamControlProperties.streamControlStateProperty().addListener((observable, oldState, newState) -> JavaFXUtilities.runOnFxThread(this::onStreamStateChange));

		toggleButton.setOnAction(event -> streamControlProperties.onToggleRecording(true, toggleButton.isSelected()));

		// Applies the current state once, because the listener fires only on later changes.
		onStreamStateChange();
	}

	public Node getNode()
	{
		return recordHBox;
	}

	public void setDisable(boolean disable)
	{
		// The next state change sets the disabled flag again from the state, overriding this call.
		toggleButton.setDisable(disable);
	}

	private void onStreamStateChange()
	{
		final var controlState = streamControlProperties.getStreamControlState();

		toggleButton.setSelected(controlState.isToggleButtonSelected());

		final Image image = switch (controlState)
		{
			case STARTING, RECORDING -> stopImage;
			default -> arrowImage;
		};

		// A fresh ImageView is made on each refresh, and its 20 pixel fit matches the size the
		// images were loaded at.
		var iView = new ImageView(image);
		iView.setFitHeight(20);
		iView.setFitWidth(20);
		toggleButton.setGraphic(iView);

		if (showCaption)
			toggleButton.setText(controlState.getCaption());

		toggleButton.setTooltip(new Tooltip(controlState.getTooltipText()));
		toggleButton.setDisable(controlState.isDisableControls());
	}



}
