package breaker.model.annotations;

import annotations.AnnotationTypes;

/**
 * How a breaker event is marked: the text, annotation or comment, the marker (user type, null
 * for none) and the height on the chart as a fraction of it (0 bottom, 1 top).
 */
public class BreakerAnnotationConfig {

	private String annotationString = "";
	private AnnotationTypes annotationType = AnnotationTypes.COMMENT;
	private String marker = null;
	private double verticalPosition = 1.0;

	public String getAnnotationString() {
		return annotationString;
	}

	public void setAnnotationString(String annotationString) {
		this.annotationString = annotationString;
	}

	public AnnotationTypes getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(AnnotationTypes annotationType) {
		this.annotationType = annotationType;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public double getVerticalPosition() {
		return verticalPosition;
	}

	public void setVerticalPosition(double verticalPosition) {
		this.verticalPosition = verticalPosition;
	}
}
