package color;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

/**
 * Gives the colour of each chart element and each channel trace as a property, so that nodes and
 * drawings follow changes.
 */
public interface ColorPropertyProvider {
    ObjectProperty<Color> getElementColorAsProperty(ColoredElement element);

    ObjectProperty<Color> getChannelColorAsProperty(String group, String channel);
}
