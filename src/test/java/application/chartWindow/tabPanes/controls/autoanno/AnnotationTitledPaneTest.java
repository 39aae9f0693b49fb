/*
 * Checks, on the FX thread, that a marker picked in AnnotationTitledPane's choice box is still the
 * trigger's marker after another user type is added to the shared annotation user types.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import annotations.AnnotationData;
import annotations.UserTypeObject;
import annotations.UserTypes;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

class AnnotationTitledPaneTest {

	@Test
	void theChosenMarkerStaysWhenAnotherMarkerIsAdded() throws Exception {
		UserTypes userTypes = AnnotationData.getInstance().userTypes;
		try {
			String marker = Fx.call(() -> {
				userTypes.addNewUserType("first", new UserTypeObject());
				AnnotationTitledPane pane = new AnnotationTitledPane(null);
				pane.markerChoiceBox.setValue("first");
				userTypes.addNewUserType("second", new UserTypeObject());
				return ((TriggerAnnotation) pane.getTriggerCondition()).getMarker();
			});
			assertEquals("first", marker);
		} finally {
			// The user types live in the AnnotationData singleton, so both added names are removed
			// on the FX thread even if the check fails, and later tests do not see them.
			Fx.run(() -> userTypes.getUserTypeObjects().keySet().removeAll(List.of("first", "second")));
		}
	}
}
