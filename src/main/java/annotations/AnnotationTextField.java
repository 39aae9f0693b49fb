package annotations;

import java.util.List;

/**
 * The parts of an annotation given by automation or XML before it is placed: text lines, extra
 * text lines, user type and vertical position (0-1). Unset parts stay null.
 */
public class AnnotationTextField {
	private List<String> annotationText;
	private List<String> additionText;
	private Double yPosition;
	private String userType;

	public List<String> getAnnotationText() {
		return annotationText;
	}

	public void setAnnotationText(List<String> annotationText) {
		this.annotationText = annotationText;
	}

	public List<String> getAdditionText() {
		return additionText;
	}

	public void setAdditionText(List<String> additionText) {
		this.additionText = additionText;
	}

	public Double getyPosition() {
		return yPosition;
	}

	public void setyPosition(double yPosition) {
		this.yPosition = yPosition;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
