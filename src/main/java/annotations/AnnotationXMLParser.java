package annotations;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The "&lt;properties&gt;" element an automation annotate/comment command may carry, after the
 * schema AnnotationsXMLSchema.xsd has checked it. Absent elements are null.
 */
@XmlRootElement(name = "properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationXMLParser {
	private String text;
	private String additionalText;
	private String userType;
	private String yPos;
	private String textColor;
	private String annotationColor;

	public String getText() {
		return text;
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public String getUserType() {
		return userType;
	}

	public String getyPos() {
		return yPos;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getAnnotationColor() {
		return annotationColor;
	}
}
