// Stand-in for the maker's in-house library jfxutilities (class Dialogs), written from its callers.
package com.quarch.jfxutils;

import javafx.scene.control.Alert;

/**
 * Standard dialogs.
 */
public class Dialogs
{
	/** Shows an alert and waits until it is closed (on the FX thread; queued without waiting from other threads). */
	public static void alert(Alert.AlertType type, String title, String header, String content)
	{
		JavaFXUtilities.runOnFxThread(() ->
		{
			Alert alert = new Alert(type);
			alert.setTitle(title);
			alert.setHeaderText(header);
			alert.setContentText(content);
			alert.showAndWait();
		});
	}
}
