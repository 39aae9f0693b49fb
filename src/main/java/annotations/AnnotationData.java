/*
 * Holds the content of annotations.xml for JAXB with access NONE, so only the fields marked
 * @XmlElement and the annotation getter are written. The annotations live in one observable list
 * that getAnnotations hands to JAXB and setAnnotations refills in place, so anything bound to
 * observableAnnotationList keeps the same list. getInstance returns one shared object, from which
 * AnnotationDialog takes the marker names.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The contents of annotations.xml: the annotations, the user markers, the sample period the record
 * numbers refer to, the save time and the file version. getInstance() is the data the chart window
 * works on.
 */
@XmlRootElement(name = "annotationData")
@XmlAccessorType(XmlAccessType.NONE)
public class AnnotationData {
	private static final AnnotationData instance = new AnnotationData();

	public final ObservableList<Annotation> observableAnnotationList = FXCollections.observableArrayList();
	@XmlElement
	public UserTypes userTypes = new UserTypes();
	@XmlElement
	public String lastModified;
	@XmlElement
	private long samplePeriod_nS;
	@XmlElement
	private double annotationXMLVersion;

	public static AnnotationData getInstance() {
		return instance;
	}

	public long getSamplePeriod_nS() {
		return samplePeriod_nS;
	}

	public void setSamplePeriod_nS(long samplePeriod_nS) {
		this.samplePeriod_nS = samplePeriod_nS;
	}

	public void setAnnotationXMLVersion(double annotationXMLVersion) {
		this.annotationXMLVersion = annotationXMLVersion;
	}

	/**
	 * Linear scan for an exact start match; deleted annotations are not skipped.
	 */
	public boolean isAnnotationAtStartRecNumber(long recNumber) {
		for (Annotation annotation : observableAnnotationList) {
			if (annotation.getStartRecordNumber() == recNumber) {
				return true;
			}
		}
		return false;
	}

	@XmlElement(name = "annotation")
	private List<Annotation> getAnnotations() {
		return observableAnnotationList;
	}

	private void setAnnotations(List<Annotation> annotations) {
		// Replaces the contents, not the list object; passing the list itself is ignored and
		// leaves it unchanged.
		if (annotations != observableAnnotationList) {
			observableAnnotationList.setAll(annotations);
		}
	}
}
