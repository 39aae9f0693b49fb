/*
 * Builds the annotation tab's pop-over menu: a grid of fixed-width buttons that open the add
 * dialog, delete all annotations, lock or unlock and show or hide text on the main chart's
 * annotation nodes, and expand or collapse the navigation list. Every button hides the pop-over
 * after its action. Chart nodes are fetched from the main chart at click time through the
 * navigation's window controller. Deletion goes through the global annotation store after the user
 * confirms.
 */
package annotations;

import chart.FXChart2d;

import application.ChartWindowController;
import application.Globals;

import eventCanvas.EcnAnnotation;

import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.controlsfx.control.PopOver;

public class AnnotationsTabPopOver {

	private final AnnotationsNavigation annotationsNavigation;
	private final PopOver popOver;

	public AnnotationsTabPopOver( AnnotationsNavigation annotationsNavigation) {
		this.annotationsNavigation = annotationsNavigation;

		ChartWindowController chartWindowController = this.annotationsNavigation.getChartWindowController();

		// One dialog is created with the pop-over and reused by every Add click.
		AnnotationDialog annotationDialog = new AnnotationDialog( chartWindowController.getMainChartWindowLocationManager(), true);

		GridPane content = new GridPane(5,5);
		content.setPadding(new Insets(5));

		popOver = new PopOver( content );
		popOver.setTitle("");
		popOver.setHeaderAlwaysVisible(true);
		popOver.setAnimated(false);
		popOver.setHideOnEscape( true );
		popOver.setDetachable( true );
		popOver.setArrowLocation( PopOver.ArrowLocation.TOP_CENTER );
		// Auto-hide and hide-on-escape close it on an outside click or Escape, and it can be
		// detached into its own window.
		popOver.setAutoHide( true );

		// Row
		int row = 0;
		Button addButton = createButton("Add...", event -> {
			annotationDialog.showAdd(null, null);
			popOver.hide();
		});
		// Column 0 is left empty in this row so the buttons line up with the buttons beside the
		// labels in the rows below.
		content.add(addButton, 1, row);
		Button deleteAllButton = createButton("Delete All", event -> {
			deleteAllAnnotations();
			popOver.hide();
		});
		content.add(deleteAllButton, 2, row);

		row++;
		Button lockAllButton = createButton("Lock All", event -> {
			// Nodes are looked up on each click, so nodes added after the pop-over was built are
			// included.
			getAnnotationChartNodes().forEach( ecnAnnotation -> ecnAnnotation.setPositionLocked( true ) );
			popOver.hide();
		});
		Button unlockAllButton = createButton("Unlock All", event -> {
			getAnnotationChartNodes().forEach( ecnAnnotation -> ecnAnnotation.setPositionLocked( false ) );
			popOver.hide();
		});
		content.addRow(row, new Label("Time"), lockAllButton, unlockAllButton);

		row++;
		Button showTextButton = createButton("Show All", event -> {
			getAnnotationChartNodes().forEach( ecnAnnotation -> ecnAnnotation.setShowText( true ) );
			popOver.hide();
		});
		Button hideTextButton = createButton("Hide All", event -> {
			getAnnotationChartNodes().forEach( ecnAnnotation -> ecnAnnotation.setShowText( false ) );
			popOver.hide();
		});
		content.addRow(row, new Label("Text"), showTextButton, hideTextButton);

		row++;
		Button expandButton = createButton("Expand All", event -> {
			annotationsNavigation.setShowDetailAllItems( true );
			popOver.hide();
		});
		Button collapseButton = createButton("Collapse All", event -> {
			annotationsNavigation.setShowDetailAllItems( false );
			popOver.hide();
		});
		content.addRow(row, new Label("List"), expandButton, collapseButton);
	}

	/**
	 * Setting preferred, minimum and maximum width all to 100 keeps every button the same size
	 * whatever its text.
	 */
	private Button createButton( String text, EventHandler<ActionEvent> actionEventEventHandler)
	{
		Button addButton = new Button(text);
		double width = 100;
		addButton.setPrefWidth( width );
		addButton.setMinWidth( width );
		addButton.setMaxWidth( width );
		addButton.setOnAction( actionEventEventHandler );
		return addButton;
	}

	/**
	 * Proceeds only on OK. Closing the alert gives an empty or cancel result. Annotations are only
	 * flagged here (the list hides them) and are dropped from the file on the next save.
	 */
	private void deleteAllAnnotations()
	{
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Confirm Delete All Annotations");
		String userMessage = "Permanently delete all annotations?";
		alert.setContentText(userMessage);
		Optional<ButtonType> request = alert.showAndWait();
		if(request.isPresent() && request.get().equals(ButtonType.OK)){
			Globals.annotations.setDeleteAll();
			// Refreshing makes the navigation list pick up the new flags right away.
			annotationsNavigation.refreshAnnotationListItems();
		}
	}

	/**
	 * Returns the main chart's list as given; the lock and text buttons act on every entry in it.
	 */
	private List<EcnAnnotation> getAnnotationChartNodes() {
		ChartWindowController chartWindowController = annotationsNavigation.getChartWindowController();
		FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
		return mainChart.getEcnAnnotations();
	}

	public void show(Node owner) {
		popOver.show( owner );
	}
}
