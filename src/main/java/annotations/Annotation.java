/*
 * Holds one chart annotation or comment: its type, start and end record numbers, text lines, extra
 * text lines, marker name and vertical position, all written by JAXB field by field into
 * annotations.xml as part of AnnotationData. Constructors and the list setters copy the lists they
 * receive, so later changes to a caller's list do not reach the annotation, while the getters
 * return the annotation's own lists. The deleted flag is kept out of the XML and is volatile, so a
 * change made on one thread is seen on others; AnnotationControls skips deleted annotations when
 * moving between them.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * One annotation or comment, placed at a record number. An end record of -1 means a single point.
 * Stored in annotations.xml through AnnotationData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Annotation {
	private AnnotationTypes annotationType = AnnotationTypes.ANNOTATION;
	private long startRecordNumber;
	private long endRecordNumber = -1;
	@XmlElement(name = "text")
	private List<String> text = new ArrayList<>();
	@XmlElement(name = "additionText")
	private List<String> additionText = new ArrayList<>();
	/**
	 * Name of a marker from AnnotationData's user types; null means no marker, which
	 * AnnotationDialog shows as "No Marker".
	 */
	private String userType;
	/** Vertical position as a fraction of the chart height, 1.0 being the top. */
	private double yPosition = 1.0;
	/**
	 * Not saved, so an annotation loaded from annotations.xml always starts as not deleted.
	 */
	@XmlTransient
	private volatile boolean deleted = false;

	public Annotation() {
	}

	public Annotation(AnnotationTypes annotationType, long startRecordNumber, long endRecordNumber, String text) {
		// A null text becomes one empty line, since List.of rejects null elements.
		this(annotationType, startRecordNumber, endRecordNumber, List.of(text == null ? "" : text));
	}

	public Annotation(AnnotationTypes annotationType, long startRecordNumber, long endRecordNumber, List<String> text) {
		this.annotationType = annotationType;
		this.startRecordNumber = startRecordNumber;
		this.endRecordNumber = endRecordNumber;
		// A null list keeps the empty default list.
		if (text != null) {
			this.text = new ArrayList<>(text);
		}
	}

	public Annotation(AnnotationTypes annotationType, long startRecordNumber, long endRecordNumber, AnnotationTextField annotationTextField) {
		this(annotationType, startRecordNumber, endRecordNumber, annotationTextField.getAnnotationText());
		if (annotationTextField.getAdditionText() != null) {
			this.additionText = new ArrayList<>(annotationTextField.getAdditionText());
		}
		this.userType = annotationTextField.getUserType();
		// Without a position on the text field the default 1.0, the top of the chart, is kept.
		if (annotationTextField.getyPosition() != null) {
			this.yPosition = annotationTextField.getyPosition();
		}
	}

	public AnnotationTypes getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(AnnotationTypes annotationType) {
		this.annotationType = annotationType;
	}

	public long getStartRecordNumber() {
		return startRecordNumber;
	}

	public void setStartRecordNumber(long startRecordNumber) {
		this.startRecordNumber = startRecordNumber;
	}

	public long getEndRecordNumber() {
		return endRecordNumber;
	}

	public void setEndRecordNumber(long endRecordNumber) {
		this.endRecordNumber = endRecordNumber;
	}

	public List<String> getText() {
		return text;
	}

	public void setText(List<String> text) {
		// Copies the list; a null argument throws NullPointerException from the ArrayList
		// constructor.
		this.text = new ArrayList<>(text);
	}

	public List<String> getAdditionText() {
		return additionText;
	}

	public void setAdditionText(List<String> additionText) {
		this.additionText = new ArrayList<>(additionText);
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public double getyPosition() {
		return yPosition;
	}

	public void setyPosition(double yPosition) {
		this.yPosition = yPosition;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The text lines joined with spaces, as shown in lists and on the chart.
	 */
	public String getTextAsString() {
		// An empty list gives "".
		return String.join(" ", text);
	}
}
