/*
 * Builds the Add, Previous and Next buttons and wires them to the shared annotations property and
 * the main chart's window location. Each button is disabled while the property holds null, and
 * goToNeighbour also returns early on null. Previous and Next take the record at the middle of the
 * visible window, find the nearest annotation start on that side in the sorted list, and ask the
 * chart controller to go there. Add opens a dialog that places a new annotation at that same
 * middle.
 */
package annotations;

import application.ChartWindowController;

import java.time.Duration;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import location.WindowLocation;
import location.WindowLocationManager;

/**
 * The button bar of the Annotations tab: add an annotation, and go to the previous or next
 * annotation from the middle of the visible window.
 */
public class AnnotationControls {
	private final ChartWindowController chartWindowController;
	private final ObjectProperty<Annotations> annotations;
	private final HBox allButtonsContainer;

	public AnnotationControls(ChartWindowController chartWindowController, ObjectProperty<Annotations> annotations) {
		this.chartWindowController = chartWindowController;
		this.annotations = annotations;

		// One dialog serves every Add click, with time entry allowed; passing null time and type
		// places an ANNOTATION at the middle of the visible window.
		AnnotationDialog annotationDialog = new AnnotationDialog(chartWindowController.getMainChartWindowLocationManager(), true);
		Button addButton = new Button("Add...");
		addButton.setTooltip(new Tooltip("Add an annotation in the middle of the visible window"));
		addButton.setOnAction(event -> annotationDialog.showAdd(null, null));
		Button previousButton = new Button("< Previous");
		previousButton.setTooltip(new Tooltip("Go to the previous annotation"));
		previousButton.setOnAction(event -> goToNeighbour(false));
		Button nextButton = new Button("Next >");
		nextButton.setTooltip(new Tooltip("Go to the next annotation"));
		nextButton.setOnAction(event -> goToNeighbour(true));
		allButtonsContainer = new HBox(5, addButton, previousButton, nextButton);
		addButton.disableProperty().bind(annotations.isNull());
		previousButton.disableProperty().bind(annotations.isNull());
		nextButton.disableProperty().bind(annotations.isNull());
	}

	private void goToNeighbour(boolean next) {
		Annotations current = annotations.get();
		if (current == null) {
			return;
		}
		WindowLocationManager locationManager = chartWindowController.getMainChartWindowLocationManager();
		WindowLocation location = locationManager.getCurrentWindowLocation();
		// Middle of the visible window as start plus half the span, for example 15 s for a window
		// from 10 s to 20 s.
		Duration middle = location.getStartTime().plus(location.getEndTime().minus(location.getStartTime()).dividedBy(2));
		long middleRecord = locationManager.toRecordNumber(middle);
		// findNeighbour expects the list in ascending start order, which is what
		// getSortedAnnotationList is used for here.
		Long target = findNeighbour(current.getSortedAnnotationList(), middleRecord, next);
		// With no annotation on that side the view stays where it is.
		if (target != null) {
			chartWindowController.gotoRecNumber(target);
		}
	}

	/**
	 * The start record of the first annotation after (next) or the last one before the given
	 * record, skipping deleted ones; null if there is none.
	 */
	static Long findNeighbour(List<Annotation> sortedAnnotations, long record, boolean next) {
		// With ascending starts, next returns the first start above the record at once, while
		// previous keeps overwriting found with each start below it, ending on the nearest. A
		// start equal to the record is never chosen. Starts 100, 200, 300 and record 200 give 300
		// for next and 100 for previous.
		Long found = null;
		for (Annotation annotation : sortedAnnotations) {
			if (annotation.isDeleted()) {
				continue;
			}
			long start = annotation.getStartRecordNumber();
			if (next && start > record) {
				return start;
			}
			if (!next && start < record) {
				found = start;
			}
		}
		return found;
	}

	public Node getAllButtonsContainer() {
		return allButtonsContainer;
	}
}
