package appBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.image.Image;

/**
 * The application icons, in the sizes offered to the window system.
 */
public final class IconsFX {

	private static final String[] ICON_NAMES = {"QPS_16x16.png", "QPS_32x32.png", "QPS_64x64.png", "QPS.png"};

	private IconsFX() {
	}

	public static Collection<Image> getAppIcons() {
		List<Image> icons = new ArrayList<>();
		for (String iconName : ICON_NAMES) {
			try (InputStream iconStream = IconsFX.class.getResourceAsStream("icons/" + iconName)) {
				if (iconStream != null) {
					icons.add(new Image(iconStream));
				}
			} catch (IOException e) {
				// the icon is already loaded; a failure on close is of no consequence
			}
		}
		return icons;
	}
}
