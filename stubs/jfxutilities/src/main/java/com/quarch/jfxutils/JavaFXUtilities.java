// Stand-in for the maker's in-house library jfxutilities (class JavaFXUtilities), written from its callers.
package com.quarch.jfxutils;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import java.util.List;

/**
 * JavaFX helpers: FX thread hand-off, screen geometry and stage placement, colours.
 */
public class JavaFXUtilities
{
	/**
	 * Runs the task now when called on the FX thread, otherwise queues it for the FX thread.
	 */
	public static void runOnFxThread(Runnable task)
	{
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
	}

	/** The node's bounds in screen coordinates. */
	public static Bounds screenCoordinates(Node node)
	{
		return node.localToScreen(node.getBoundsInLocal());
	}

	/** The screen holding the centre of the stage (the primary screen if none does). */
	public static Screen stageScreen(Stage stage)
	{
		double centreX = stage.getX() + stage.getWidth() / 2.0;
		double centreY = stage.getY() + stage.getHeight() / 2.0;
		for (Screen screen : Screen.getScreens())
		{
			if (screen.getBounds().contains(centreX, centreY))
				return screen;
		}
		List<Screen> screens = Screen.getScreensForRectangle(stage.getX(), stage.getY(), Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight()));
		return screens.isEmpty() ? Screen.getPrimary() : screens.getFirst();
	}

	/** The position of the screen in Screen.getScreens() (0 if it isn't there). */
	public static int screenIndex(Screen screen)
	{
		return Math.max(0, Screen.getScreens().indexOf(screen));
	}

	/**
	 * Places the stage to the right of its owner if it fits on the owner's screen, else to the left,
	 * else over the owner's right edge; tops aligned.
	 */
	public static void positionAlongsideOwner(Stage stage, Stage owner)
	{
		Rectangle2D bounds = stageScreen(owner).getVisualBounds();
		double width = stage.getWidth();
		double x = owner.getX() + owner.getWidth();
		if (x + width > bounds.getMaxX())
			x = owner.getX() - width >= bounds.getMinX() ? owner.getX() - width : bounds.getMaxX() - width;
		double y = Math.max(bounds.getMinY(), Math.min(owner.getY(), bounds.getMaxY() - stage.getHeight()));
		stage.setX(Math.max(bounds.getMinX(), x));
		stage.setY(y);
	}

	/** Centres a stage of the given size over its owner (or the primary screen when it has none). */
	public static void centreStage(Stage stage, double width, double height)
	{
		if (stage.getOwner() != null)
		{
			centreStage(stage, width, height, stage.getOwner().getScene());
			return;
		}
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		stage.setX(bounds.getMinX() + (bounds.getWidth() - width) / 2.0);
		stage.setY(bounds.getMinY() + (bounds.getHeight() - height) / 2.0);
	}

	/** Centres a stage of the given size over the window showing ownerScene. */
	public static void centreStage(Stage stage, double width, double height, Scene ownerScene)
	{
		if (ownerScene == null || ownerScene.getWindow() == null)
		{
			Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
			stage.setX(bounds.getMinX() + (bounds.getWidth() - width) / 2.0);
			stage.setY(bounds.getMinY() + (bounds.getHeight() - height) / 2.0);
			return;
		}
		var owner = ownerScene.getWindow();
		stage.setX(owner.getX() + (owner.getWidth() - width) / 2.0);
		stage.setY(owner.getY() + (owner.getHeight() - height) / 2.0);
	}

	/**
	 * A colour from hex text "#RRGGBB", "RRGGBB", "0xRRGGBB" or with a trailing alpha byte; null if the text isn't one.
	 */
	public static Color hex_2_rgb(String hex)
	{
		if (hex == null)
			return null;
		String h = hex.trim();
		if (h.startsWith("#"))
			h = h.substring(1);
		else if (h.startsWith("0x") || h.startsWith("0X"))
			h = h.substring(2);
		if ((h.length() != 6 && h.length() != 8) || !h.matches("[0-9a-fA-F]+"))
			return null;
		return Color.web("#" + h);
	}
}
