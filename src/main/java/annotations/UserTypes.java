package annotations;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * The user-defined markers by name. The map is observable so marker lists follow additions.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class UserTypes {
	private final ObservableMap<String, UserTypeObject> userTypeObjects = FXCollections.observableMap(new LinkedHashMap<>());

	public ObservableMap<String, UserTypeObject> getUserTypeObjects() {
		return userTypeObjects;
	}

	/**
	 * Returns null when no marker has the name.
	 */
	public UserTypeObject getSpecificType(String name) {
		return name == null ? null : userTypeObjects.get(name);
	}

	/**
	 * A marker with the same name is replaced.
	 */
	public void addNewUserType(String name, UserTypeObject userTypeObject) {
		userTypeObjects.put(name, userTypeObject);
	}

	@XmlElement(name = "userTypeObjects")
	private Map<String, UserTypeObject> getUserTypeMap() {
		return userTypeObjects;
	}

	private void setUserTypeMap(Map<String, UserTypeObject> map) {
		if (map != userTypeObjects) {
			userTypeObjects.clear();
			userTypeObjects.putAll(map);
		}
	}
}
