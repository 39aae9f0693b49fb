package application;

import annotations.Annotations;

import breaker.model.support.BreakerSupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Class to store the global/shared variables across the application
 *
 */
public class Globals {
	
	/**
	 * Shared mutable state set from elsewhere in the application. Object fields stay null until
	 * something assigns them.
	 */
	public static Stage primaryStage;
	public static final List<Image> applicationIcons = new ArrayList<>();
	public static AnchorPane root;
	public static boolean exitRequested = false;
	public static URL applicationStyleSheet;
	public static MenuItem mnuDisplayChart;
	public static MenuItem mnuDisplayTimeline;
	/**
	 * Starts with a null value.
	 */
	public static StringProperty selectedArchive = new SimpleStringProperty(null);

	/**
	 * KeyEventUtils casts chartWindowClass to ChartWindowController, so it must hold that type
	 * when zoom keys are used.
	 */
	public static ChartWindowInterface chartWindowClass = null;
	public static SaveAsInterface saveClass = null;
	public static ExportToCSVInterface exportToCSVClass = null;
	public static TimelineMenuInterface timelineMenuClass = null;

	/**
	 * The streaming interface used for streaming operations in the application
	 */
	public static StreamingInterface streamingInterfaceClass = null;
	
	/**
	 * AtomicBoolean so the flag can be read and set from different threads.
	 */
	public static AtomicBoolean allowGUI = new AtomicBoolean(true);

	/**
	 * The properties for a stream operation
	 */
	public static final StreamControlProperties STREAM_CONTROL_PROPERTIES = new StreamControlProperties();

	/**
	 * The annotations
	 */
	public static Annotations annotations = null;
	
	//CCS Specific
    public static Stage ccsStage;
	/**
	 * CCS menu item, null until assigned.
	 */
	public static MenuItem mnuStatsGridWin;
	
	/**
	 * Property used to control if exporting to a .csv file is disabled
	 */
	public static final BooleanProperty csvExportDisabledProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Null until assigned.
	 */
	public static String windowTitleBase;
	
	/**
	 * Flag for hiding CCS
	 */
	public static boolean hideCCS = false;
	
	/**
	 * Flag for minimising CCS
	 */
	public static boolean minimiseCCS = false;

	/**
	 * The main controller
	 */
	public static qpsMainController qpsMainController;
	/**
	 * Optional standalone BreakerSupport
	 */
	public static BreakerSupport standaloneBreakerSupport = null;
	
	/**
	 * The current QPS state change
	 */
	public static QPSStateChange qpsStateChange = QPSStateChange.INITIAL;
	
}
