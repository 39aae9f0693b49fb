/*
 * Shows the current Annotations as a list of cells, one per annotation or comment that is not
 * deleted. A listener on the annotations property moves the list listener from the old Annotations
 * to the new one, and each change rebuilds the items on the FX thread. Each cell builds its own
 * graphic and context menu. The context menu toggles the item in the shared expandedItems set,
 * opens the shared edit dialog, or marks the item deleted, and then refreshes the list.
 */
package annotations;

import application.ChartWindowController;

import color.ColorManager;
import color.ColorPropertyProvider;
import color.ColoredElement;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The list of annotations and comments in the Annotations tab, in record order. Clicking an item
 * sets userSelectedRecordNumber (the tab then moves the chart there); each item can be edited,
 * deleted, or expanded to show its additional text.
 */
public class AnnotationsNavigation {
	/**
	 * Starts at -1 and keeps the last clicked record number.
	 */
	public final LongProperty userSelectedRecordNumber = new SimpleLongProperty(-1);

	private final ChartWindowController chartWindowController;
	private final ObjectProperty<Annotations> annotations;
	private final ListView<Annotation> listView = new ListView<>();
	private final VBox pane;
	private final Set<Annotation> expandedItems = new HashSet<>();
	/**
	 * Kept in a field so the same listener object can be removed from a replaced Annotations list.
	 * Rebuilds go through runOnFxThread so they happen on the FX thread, whatever thread changed
	 * the list.
	 */
	private final ListChangeListener<Annotation> annotationListListener = change -> JavaFXUtilities.runOnFxThread(this::refreshAnnotationListItems);
	private AnnotationsTabPopOver annotationsTabPopOver;
	private AnnotationDialog annotationDialog;

	public AnnotationsNavigation(ChartWindowController chartWindowController, ObjectProperty<Annotations> annotations) {
		this.chartWindowController = chartWindowController;
		this.annotations = annotations;

		listView.setCellFactory(view -> new AnnotationCell());
		listView.setOnMouseClicked(event -> {
			Annotation selected = listView.getSelectionModel().getSelectedItem();
			// Only single clicks count, so a double click moves the chart once, not twice.
			if (selected != null && event.getClickCount() == 1) {
				selectRecord(selected.getStartRecordNumber());
			}
		});
		VBox.setVgrow(listView, Priority.ALWAYS);
		pane = new VBox(listView);

		// Detaches from the old list before attaching to the new one, so a replaced Annotations no
		// longer triggers rebuilds.
		annotations.addListener((observable, oldValue, newValue) -> {
			if (oldValue != null) {
				oldValue.getObservableAnnotationList().removeListener(annotationListListener);
			}
			if (newValue != null) {
				newValue.getObservableAnnotationList().addListener(annotationListListener);
			}
			JavaFXUtilities.runOnFxThread(this::refreshAnnotationListItems);
		});
		// The property listener fires only on later changes, so a value already present is
		// attached here.
		if (annotations.get() != null) {
			annotations.get().getObservableAnnotationList().addListener(annotationListListener);
		}
		refreshAnnotationListItems();
	}

	/**
	 * A second click on the same annotation goes there again, though the property does not change.
	 */
	private void selectRecord(long recordNumber) {
		if (userSelectedRecordNumber.get() == recordNumber) {
			chartWindowController.gotoRecNumber(recordNumber);
		} else {
			userSelectedRecordNumber.set(recordNumber);
		}
	}

	public Node getPane() {
		return pane;
	}

	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}

	/**
	 * Created on first use, because its Add dialog needs the chart window's location manager.
	 */
	public AnnotationsTabPopOver getAnnotationsTabPopOver() {
		if (annotationsTabPopOver == null) {
			annotationsTabPopOver = new AnnotationsTabPopOver(this);
		}
		return annotationsTabPopOver;
	}

	/**
	 * Rebuilds the list from the current annotations, leaving out deleted ones.
	 */
	public void refreshAnnotationListItems() {
		Annotations current = annotations.get();
		if (current == null) {
			listView.getItems().clear();
			return;
		}
		// Deleted annotations stay in the source list and are only filtered out here.
		listView.getItems().setAll(current.getSortedAnnotationList().stream().filter(annotation -> !annotation.isDeleted()).toList());
		// Makes every visible cell call updateItem again, so edited text or a changed expansion
		// shows even when the items are the same objects.
		listView.refresh();
	}

	public void scrollToAnnotation(Annotation annotation) {
		// Rebuilds first so the annotation is in the items before it is selected.
		refreshAnnotationListItems();
		listView.getSelectionModel().select(annotation);
		listView.scrollTo(annotation);
	}

	public void setShowDetailAllItems(boolean showDetail) {
		expandedItems.clear();
		if (showDetail) {
			// Only items listed now are expanded; items added later start collapsed.
			expandedItems.addAll(listView.getItems());
		}
		listView.refresh();
	}

	private AnnotationDialog getAnnotationDialog() {
		// Built once and reused for every edit.
		if (annotationDialog == null) {
			annotationDialog = new AnnotationDialog(chartWindowController.getMainChartWindowLocationManager(), true);
		}
		return annotationDialog;
	}

	private String timeText(Annotation annotation) {
		Annotations current = annotations.get();
		long samplePeriod_nS = current == null ? 0 : current.getSamplePeriod_nS();
		// Record number times the sample period, in seconds. For example, record 1000 with a
		// period of 1,000,000 nS gives "1.000000 S". With no annotations the period is 0, so every
		// time shows 0.
		return String.format("%.6f S", annotation.getStartRecordNumber() * (double) samplePeriod_nS / 1e9);
	}

	private class AnnotationCell extends ListCell<Annotation> {
		private final ColorPropertyProvider colors = ColorManager.getInstance().getMutableFallbackColors();

		@Override
		protected void updateItem(Annotation item, boolean empty) {
			super.updateItem(item, empty);
			setText(null);
			if (empty || item == null) {
				setGraphic(null);
				setContextMenu(null);
				return;
			}
			// Chooses the comment or annotation colour from the item's type.
			ObservableValue<Color> lineColor = colors.getElementColorAsProperty(
					item.getAnnotationType() == AnnotationTypes.COMMENT ? ColoredElement.COMMENTS : ColoredElement.ANNOTATIONS);
			UserTypeObject userType = AnnotationData.getInstance().userTypes.getSpecificType(item.getUserType());
			if (userType != null && userType.getTypeColor() != null) {
				// A marker colour overrides the type colour. It is read once, so the cell shows
				// the colour it had when the cell was last updated.
				lineColor = new SimpleObjectProperty<>(Annotations.stringToColor(userType.getTypeColor()));
			}
			Label indicator = new AnnotationIndicatorLabel("", colors.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
					lineColor, new SimpleObjectProperty<>(item.getAnnotationType()), true).getLabel();
			Label textLabel = new Label(item.getTextAsString());
			VBox content = new VBox(2, new HBox(5, indicator, new Label(timeText(item)), textLabel));
			// Extra text is shown only when the item is expanded and has some.
			if (expandedItems.contains(item) && !item.getAdditionText().isEmpty()) {
				Label detail = new Label(String.join("\n", item.getAdditionText()));
				detail.setWrapText(true);
				content.getChildren().add(detail);
			}
			setGraphic(content);

			MenuItem detailItem = new MenuItem(expandedItems.contains(item) ? "Hide Detail" : "Show Detail");
			detailItem.setOnAction(event -> {
				// remove returns false when the item was not expanded, so the item is then added:
				// one action toggles both ways.
				if (!expandedItems.remove(item)) {
					expandedItems.add(item);
				}
				listView.refresh();
			});
			MenuItem editItem = new MenuItem("Edit...");
			editItem.setOnAction(event -> {
				getAnnotationDialog().showEdit(item);
				refreshAnnotationListItems();
			});
			MenuItem deleteItem = new MenuItem("Delete");
			deleteItem.setOnAction(event -> {
				// Marks the item deleted instead of removing it; the rebuild then leaves it out.
				item.setDeleted(true);
				refreshAnnotationListItems();
			});
			setContextMenu(new ContextMenu(detailItem, editItem, deleteItem));
		}
	}
}
