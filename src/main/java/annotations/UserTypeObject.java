package annotations;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A user-defined marker: the base type it belongs to and its colours, each held as an "r g b a"
 * string (see Annotations.colorToString).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserTypeObject {
	private AnnotationTypes baseType = AnnotationTypes.ANNOTATION;
	private String typeColor;
	private String typeTextColor;

	public AnnotationTypes getBaseType() {
		return baseType;
	}

	public void setBaseType(AnnotationTypes baseType) {
		this.baseType = baseType;
	}

	public String getTypeColor() {
		return typeColor;
	}

	public void setTypeColor(String typeColor) {
		this.typeColor = typeColor;
	}

	public String getTypeTextColor() {
		return typeTextColor;
	}

	public void setTypeTextColor(String typeTextColor) {
		this.typeTextColor = typeTextColor;
	}
}
