/*
 * Keeps a central BooleanProperty and a set of keyed BooleanProperties in step. A change to the
 * central property is pushed to every registered property, and a change to any registered property
 * is pushed to the central property and to all the others. A shared isUpdating flag makes both
 * kinds of listener ignore the change events caused by that propagation, which stops the updates
 * from cascading. The static helpers build keys from a group converted to its display form and a
 * channel, both lowercased.
 */
package properties;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

public class BooleanPropertyManager {
	private final BooleanProperty centralProperty;
	private Map<String, BooleanProperty> booleanProperties;
	/**
	 * While true, every listener here returns at once, so the set calls made during one
	 * propagation do not start another.
	 */
	private boolean isUpdating;
	/**
	 * The listener attached to the property currently stored under each key, kept so it can be
	 * detached when that property is replaced or unregistered.
	 */
	private final Map<String, ChangeListener<Boolean>> listeners = new HashMap<>();

	public BooleanPropertyManager(String title) {
		this.booleanProperties = new HashMap<>();
		this.centralProperty = new SimpleBooleanProperty();
		this.isUpdating = false;

		// Add a listener to the central property to update all registered properties
		centralProperty.addListener((observable, oldValue, newValue) -> {
			if (!isUpdating) {
				this.isUpdating = true;
				for (BooleanProperty property : booleanProperties.values()) {
					// Only differing properties are set, so matching ones raise no change events.
					if (property.get() != newValue) {
						property.set(newValue);
					}
				}
				this.isUpdating = false;
			}
		});

		// initialise the central property to true
		centralProperty.set(true);
	}

	public void registerProperty(String key, BooleanProperty property, boolean putNew) {
		registerProperty(key, property, putNew, false);
	}

	/**
	 * An existing key keeps its property unless putNew is true. A listener is attached only if the
	 * map now holds this exact property, so a rejected duplicate stays unlinked. When a property
	 * is replaced, the old listener is taken off the previous property.
	 */
	public void registerProperty(String key, BooleanProperty property, boolean putNew, boolean setCentralProperty) {
		BooleanProperty previous = booleanProperties.get(key);
		if (booleanProperties.containsKey(key)) {
			if (putNew) {
				booleanProperties.put(key, property);
			}
		} else {
			booleanProperties.put(key, property);
		}

		// a change on any registered property is propagated to the central and all other properties
		ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
			if (!isUpdating) {
				isUpdating = true;
				// The central property is set while isUpdating is true, so its own listener
				// returns early and this loop reaches the others directly.
				centralProperty.set(newValue);
				for (BooleanProperty prop : booleanProperties.values()) {
					// Identity check skips the property whose change started this update.
					if (prop != property) {
						prop.set(newValue);
					}
				}
				isUpdating = false;
			}
		};
		if (booleanProperties.get(key) == property) {
			ChangeListener<Boolean> old = listeners.put(key, listener);
			if (previous != null && old != null) {
				previous.removeListener(old);
			}
			property.addListener(listener);
		}

		// The central property takes this property's value, and its listener then pushes that
		// value to all registered properties. Registering a false property this way turns all the
		// others false.
		if (setCentralProperty) {
			centralProperty.set(property.get());
		}
	}

	/**
	 * Has no effect for an unknown key; otherwise it detaches the listener this manager attached.
	 */
	public void unregisterProperty(String key) {
		BooleanProperty property = booleanProperties.remove(key);
		ChangeListener<Boolean> listener = listeners.remove(key);
		if (property != null) {
			property.unbindBidirectional(centralProperty);
			if (listener != null) {
				property.removeListener(listener);
			}
		}
	}

	public BooleanProperty getCentralProperty() {
		return centralProperty;
	}

	public BooleanProperty getProperty(String key) {
		return booleanProperties.get(key);
	}

	/**
	 * Returns a new list in HashMap order, not in registration order.
	 */
	public ArrayList<BooleanProperty> getAllProperties() {
		return new ArrayList<>(this.booleanProperties.values());
	}

	/**
	 * Produces "group,channel" in lowercase, with the group in its display form, so keys differing
	 * only in case collide.
	 */
	public static String generateMapKey(String group, String channel) {
		return SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group).toLowerCase() + ","
				+ channel.toLowerCase();
	}

	/**
	 * Same form as generateMapKey with a third, lowercased identifier appended after another
	 * comma.
	 */
	public static String generateInternalMapKey(String group, String channel, String identifier) {
		return SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group).toLowerCase() + ","
				+ channel.toLowerCase() + "," + identifier.toLowerCase();
	}
}
