/*
 * Exercises Annotations over the shared AnnotationData singleton: adding by time or by "<<...>>"
 * XML, saving to and loading from the recording folder, clearing, and finding neighbours through
 * AnnotationControls. The annotation list and the user types live in that singleton, so each test
 * starts by emptying both. The save/load test empties them again before reopening, so only what
 * comes back from the file is seen.
 */
package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationsTest {
	@TempDir
	Path recordingDir;

	/**
	 * Runs before each test. Without it, annotations and user types left by an earlier test would
	 * still be in the singleton.
	 */
	@BeforeEach
	void clearSharedData() {
		AnnotationData.getInstance().observableAnnotationList.clear();
		AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
	}

	@Test
	void savedAnnotationsLoadBackWhenTheRecordingOpens() {
		String basePath = recordingDir.toString() + File.separator;
		Annotations annotations = new Annotations(basePath, 1000);
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 2500, List.of("first", "line two"));
		// addAtXml returns null on success and a "Fail: ..." message otherwise. The yPos of 25
		// comes back as the fraction 0.25, and the user type "probe" is created with the colour
		// given.
		assertNull(annotations.addAtXml(AnnotationTypes.COMMENT, 10,
				List.of("<<text>note</text><userType>probe</userType><annotationColor>#00ff00</annotationColor><yPos>25</yPos>>")));
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 40, List.of("deleted"));
		// The last annotation added is marked deleted. The load below expects only two
		// annotations, so deleted ones are not brought back.
		annotations.getAnnotationList().getLast().setDeleted(true);
		assertTrue(annotations.saveToFile());

		// closing the recording clears the shared data, as the chart window does
		annotations.clear();
		// The user types are cleared as well, so the "probe" type checked after loading must have
		// been recreated from the saved file.
		AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();

		Annotations reopened = new Annotations(basePath, 1000);
		// loadFromFile reads the file that saveToFile wrote under the same base path.
		assertTrue(reopened.loadFromFile());
		List<Annotation> loaded = reopened.getSortedAnnotationList();
		assertEquals(2, loaded.size());
		// The sorted list orders by start record, so the comment at record 10 comes before the
		// annotation at 2500 even though it was added second.
		assertEquals(10, loaded.get(0).getStartRecordNumber());
		assertEquals(AnnotationTypes.COMMENT, loaded.get(0).getAnnotationType());
		assertEquals("probe", loaded.get(0).getUserType());
		assertEquals(0.25, loaded.get(0).getyPosition(), 1e-9);
		assertEquals(2500, loaded.get(1).getStartRecordNumber());
		assertEquals(List.of("first", "line two"), loaded.get(1).getText());
		UserTypeObject probe = AnnotationData.getInstance().userTypes.getSpecificType("probe");
		assertEquals(AnnotationTypes.COMMENT, probe.getBaseType());
		// A user type's colour is held as red, green, blue and alpha fractions, so #00ff00 is
		// stored as "0.0 1.0 0.0 1.0".
		assertEquals("0.0 1.0 0.0 1.0", probe.getTypeColor());
	}

	@Test
	void xmlAnnotationsAreCheckedAgainstTheSchemaBeforeAdding() {
		// An empty base path is enough here, because nothing is saved.
		Annotations annotations = new Annotations("", 1000);
		// Each input below is refused with its own message and adds nothing, as the final isEmpty
		// check confirms. The cases are: a yPos above 100, a yPos that is not an integer, empty
		// text, an unknown element, an unclosed element, input without the double angle brackets,
		// and a colour given without a userType.
		assertEquals("Fail: Value of '150' is higher than set maximum 100",
				annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<<text>a</text><yPos>150</yPos>>")));
		assertEquals("Fail: Value 'high' is not a valid value for type integer",
				annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<<yPos>high</yPos>>")));
		assertEquals("Fail: Type 'text' does not allow empty values",
				annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<<text></text>>")));
		// Only the start of this message is fixed, so the check uses startsWith.
		assertTrue(annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<<colour>red</colour>>"))
				.startsWith("Fail: Invalid / over-used XML element 'colour'"));
		assertEquals("Fail: Missing an end xml element",
				annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<<text>a>>")));
		assertEquals("Fail: Invalid start or end XML, requires '<<' '>>' ",
				annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<text>a</text>")));
		assertEquals("Fail: UserType required for color Specifications",
				annotations.addAtXml(AnnotationTypes.ANNOTATION, 5, List.of("<<text>a</text><textColor>red</textColor>>")));
		assertTrue(annotations.getAnnotationList().isEmpty());
	}

	@Test
	void xmlAnnotationNamingAnExistingMarkerKeepsItsColours() {
		Annotations annotations = new Annotations("", 1000);
		// The first annotation creates user type "m" with red text. The second names "m" without
		// any colours and must leave the red text colour in place.
		assertNull(annotations.addAtXml(AnnotationTypes.ANNOTATION, 0, List.of("<<text>a</text><userType>m</userType><textColor>red</textColor>>")));
		assertNull(annotations.addAtXml(AnnotationTypes.ANNOTATION, 0, List.of("<<text>b</text><userType>m</userType>>")));
		assertEquals("1.0 0.0 0.0 1.0", AnnotationData.getInstance().userTypes.getSpecificType("m").getTypeTextColor());
		// the second annotation at the same record is moved on by one
		assertEquals(List.of(0L, 1L), annotations.getAnnotationList().stream().map(Annotation::getStartRecordNumber).toList());
	}

	@Test
	void clearedAnnotationsAreAddedToByTimeAgain() {
		Annotations annotations = new Annotations("", 1000);
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 3, List.of("before"));
		// clear() also empties the shared observable list. Adding by time must still work
		// afterwards, so only record 5 is present.
		annotations.clear();
		assertTrue(AnnotationData.getInstance().observableAnnotationList.isEmpty());
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 5, List.of("after"));
		assertEquals(List.of(5L), annotations.getAnnotationList().stream().map(Annotation::getStartRecordNumber).toList());
	}

	@Test
	void annotationAddedByTimeUsesTheMarkerColourGiven() {
		Annotations annotations = new Annotations("", 1000);
		// This overload also takes yPos 50, user type "m2", and its fill and text colours. The
		// fill #0000ff is stored as "0.0 0.0 1.0 1.0".
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 3, List.of("t"), List.of(), 50, "m2", "#0000ff", "#ff0000");
		UserTypeObject marker = AnnotationData.getInstance().userTypes.getSpecificType("m2");
		assertEquals("0.0 0.0 1.0 1.0", marker.getTypeColor());
		assertEquals("1.0 0.0 0.0 1.0", marker.getTypeTextColor());
	}

	@Test
	void previousAndNextGoToTheNeighbouringAnnotationSkippingDeletedOnes() {
		Annotations annotations = new Annotations("", 1000);
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 30, List.of("c"));
		annotations.addAtTimeUS(AnnotationTypes.COMMENT, 10, List.of("a"));
		annotations.addAtTimeUS(AnnotationTypes.ANNOTATION, 20, List.of("deleted"));
		// The last annotation added, the one at record 20, is marked deleted.
		annotations.getAnnotationList().getLast().setDeleted(true);
		List<Annotation> sorted = annotations.getSortedAnnotationList();
		// Looking back from 25, the nearest live annotation is 10, because 20 is deleted and
		// skipped. Looking forward from 15, it is 30.
		assertEquals(10L, AnnotationControls.findNeighbour(sorted, 25, false));
		assertEquals(30L, AnnotationControls.findNeighbour(sorted, 15, true));
		// Nothing lies beyond 30, and the starting point itself is not returned, so the result is
		// null.
		assertNull(AnnotationControls.findNeighbour(sorted, 30, true));
	}
}
