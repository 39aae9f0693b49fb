/*
 * Each action looks up Globals.chartWindowClass at the moment it runs and casts it to
 * ChartWindowController, so the menu always acts on the current chart window. The menu's onShowing
 * calls refresh, which enables or disables the items and copies the controller's scale mode and
 * hover setting into them. The actions assume a chart window exists, and refresh makes sure of
 * that by disabling the items otherwise. The x-axis items write to AppProperties instead of the
 * controller.
 */
package application;

import chart.ZoomDirection;

import annotations.AnnotationDialog;
import annotations.AnnotationTypes;

import timeline.TimelineBetweenTimes;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;

import location.WindowLocationManager;

import properties.AppProperties;

import scale.ScaleMode;

import axis.XAxisModes;

/**
 * The Display menu of the main window: it acts on the chart window that is open
 * (Globals.chartWindowClass), and its items are disabled while there is none.
 */
public class DisplayMenuManager {

	/**
	 * Disabled and enabled together by refresh. The array holds the scale and zoom menus
	 * themselves, which disables their submenus too. The axis menu is not in it, so the x-axis
	 * choice stays usable without a chart window.
	 */
	private final MenuItem[] chartWindowItems;
	private final Menu chartScale;
	private final CheckMenuItem hoverHighlight;

	public DisplayMenuManager(Menu display, MenuItem chartAddAnnotation, MenuItem chartAddComment, Menu chartScale,
			Menu chartZoom, Menu axis, MenuItem timelineAddAnnotation, MenuItem timelineAddComment,
			MenuItem timelineBetweenTimes, MenuItem timelineSaveRegionAs, MenuItem timelineExportToCSV,
			CheckMenuItem hoverHighlight, MenuItem resetTabPositions) {
		this.chartScale = chartScale;
		this.hoverHighlight = hoverHighlight;
		this.chartWindowItems = new MenuItem[] {chartAddAnnotation, chartAddComment, chartScale, chartZoom,
				timelineAddAnnotation, timelineAddComment, timelineBetweenTimes, timelineSaveRegionAs,
				timelineExportToCSV, hoverHighlight, resetTabPositions};

		// true selects the main chart's location manager, false the timeline's.
		chartAddAnnotation.setOnAction(event -> addAnnotation(true, AnnotationTypes.ANNOTATION));
		chartAddComment.setOnAction(event -> addAnnotation(true, AnnotationTypes.COMMENT));
		timelineAddAnnotation.setOnAction(event -> addAnnotation(false, AnnotationTypes.ANNOTATION));
		timelineAddComment.setOnAction(event -> addAnnotation(false, AnnotationTypes.COMMENT));

		ToggleGroup scaleGroup = new ToggleGroup();
		addScaleItem(scaleGroup, "Fit to All Time Limits", ScaleMode.FIT_TO_ALL_TIME_LIMITS);
		addScaleItem(scaleGroup, "Fit to Local Limits", ScaleMode.FIT_TO_LOCAL_LIMITS);

		MenuItem zoomIn = new MenuItem("Zoom In");
		// As the + and - keys: 0.1 / 0.9 undoes a zoom in of 0.1.
		zoomIn.setOnAction(event -> mainChartLocation().zoomByWindowFractionTime(0.1, ZoomDirection.IN));
		MenuItem zoomOut = new MenuItem("Zoom Out");
		zoomOut.setOnAction(event -> mainChartLocation().zoomByWindowFractionTime(0.11111111111111112, ZoomDirection.OUT));
		chartZoom.getItems().setAll(zoomIn, zoomOut);

		ToggleGroup xAxisGroup = new ToggleGroup();
		// Their selection is set only here, from AppProperties; refresh does not update them.
		axis.getItems().setAll(
				xAxisItem(xAxisGroup, "Time from Recording Start", XAxisModes.ABSOLUTE),
				xAxisItem(xAxisGroup, "Time from Window Start", XAxisModes.RELATIVE));

		timelineBetweenTimes.setOnAction(event -> {
			ChartWindowController controller = chartWindowController();
			new TimelineBetweenTimes(controller, controller.getTimelineContextMenu()).show();
		});
		timelineSaveRegionAs.setOnAction(event -> Globals.timelineMenuClass.saveTimelineRangeAction());
		timelineExportToCSV.setOnAction(event -> Globals.timelineMenuClass.exportTimelineRangeAction());

		// Writes the check state into the controller's property; refresh reads it back each time
		// the menu opens.
		hoverHighlight.setOnAction(event -> chartWindowController().hoverHighlightProperty().set(hoverHighlight.isSelected()));
		resetTabPositions.setOnAction(event -> chartWindowController().resetTabPositions());

		display.setOnShowing(event -> refresh());
		// Called once now so the items start in the right state even before the menu is first
		// opened.
		refresh();
	}

	private static ChartWindowController chartWindowController() {
		return (ChartWindowController) Globals.chartWindowClass;
	}

	private static WindowLocationManager mainChartLocation() {
		return chartWindowController().getMainChartWindowLocationManager();
	}

	private static void addAnnotation(boolean mainChart, AnnotationTypes annotationType) {
		ChartWindowController controller = chartWindowController();
		WindowLocationManager locationManager = mainChart ? controller.getMainChartWindowLocationManager()
				: controller.getTimelineWindowLocationManager();
		new AnnotationDialog(locationManager, true).showAdd(null, annotationType);
	}

	private void addScaleItem(ToggleGroup group, String text, ScaleMode scaleMode) {
		RadioMenuItem item = new RadioMenuItem(text);
		item.setToggleGroup(group);
		// refresh compares this user data with the controller's mode to pick the selected item.
		item.setUserData(scaleMode);
		item.setOnAction(event -> chartWindowController().getScaleManager().setScaleMode(scaleMode));
		chartScale.getItems().add(item);
	}

	private static RadioMenuItem xAxisItem(ToggleGroup group, String text, XAxisModes mode) {
		RadioMenuItem item = new RadioMenuItem(text);
		item.setToggleGroup(group);
		// Each item's selection is taken from the saved x-axis mode; exactly one matches when the
		// saved mode is one of the two listed.
		item.setSelected(AppProperties.getInstance().getxAxisMode() == mode);
		item.setOnAction(event -> AppProperties.getInstance().getxAxisModeProperty().set(mode));
		return item;
	}

	/**
	 * Enables the items when a chart window is open, and shows its scale mode and hover setting.
	 */
	private void refresh() {
		boolean noChartWindow = Globals.chartWindowClass == null;
		for (MenuItem item : chartWindowItems) {
			item.setDisable(noChartWindow);
		}
		if (noChartWindow) {
			return;
		}
		ChartWindowController controller = chartWindowController();
		ScaleMode scaleMode = controller.getScaleManager().getScaleMode();
		for (MenuItem item : chartScale.getItems()) {
			((RadioMenuItem) item).setSelected(item.getUserData() == scaleMode);
		}
		hoverHighlight.setSelected(controller.hoverHighlightProperty().get());
	}
}
