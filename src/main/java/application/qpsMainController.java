/*
 * Runs the application's main window: it wires the menu bar, opens the connection screen, and
 * turns the user's choice into a live device chart view, a chart view for a breaker-measurement
 * device, a standalone breaker window or a recording chart view. A change listener on
 * Globals.selectedArchive drives recording selection, and checkCCSData drives device selection
 * once the connection screen closes. Both paths first call closeWindows, then build a
 * TreeDeviceEntry or TreeFileEntry, a ChartWindow and the menu enable states. The current live
 * Device, the open-entry lists and many Globals fields are shared across these steps. initialise
 * must run first, because the menu handlers, recentRecordings, macApplicationMenu and qisTerminal
 * are created there.
 */
package application;

import CCS.CCSData;
import CCS.CCSWindow;

import FileIO.FileDeletionManager;

import IO.QISIOServer;

import command.CmdStruct;
import command.DeviceResponseObject;

import annotations.Annotation;

import appBase.AboutDialog;
import appBase.AppVersion;
import appBase.AppVersionChecker;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.performance.DevicePerformanceControlsWindow;
import application.chartWindow.tabPanes.controls.performance.PerformanceControlsWindow;
import application.logging.LogViewerDialog;
import application.mac.MacApplicationMenu;
import application.notification.usb.CheckUSBDevices;
import application.userMessages.UserMessageDialog;

import archive.Archive;
import archive.dsconverter.batchconverter.BatchDataStorageConverterDialog;

import breaker.controller.ErrorListener;
import breaker.controller.HardwareBreakerController;
import breaker.model.support.BreakerSupport;
import breaker.view.standalone.BreakerOnlyMain;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.files.sparse.FileProperties;
import com.quarch.qc.files.sparse.SparseDataStorage;

import csvUtils.importer.recording.CSVRecordingImporter;
import csvUtils.importer.sparse.CSVSparseDataImporter;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;

import deviceUI.ChartMode;
import deviceUI.Device;
import deviceUI.DeviceConfigurationArchive;
import deviceUI.RecordingProperties;
import deviceUI.StreamProperties;

import deviceUIControllerInterface.DeviceCommandInterface;
import deviceUIControllerInterface.DeviceInfoBase;
import deviceUIControllerInterface.DeviceUIController;

import externalInterface.TelnetServer;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.AppState;
import properties.StatsGridProperties;

import device.virtualDevice.ArchivedDevice;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

import utils.CommonFiles;
import utils.DebugUtil;
import utils.FileUtils;
import utils.FrameRateMeter;
import utils.Utilities;
import utils.stats.CacheConfig;
import utils.stats.CacheStats;

/**
 * Controller for the main window, with its menu items injected by FXML; it switches the centre of
 * mainBorderPane between device and recording chart windows.
 */
public class qpsMainController {

	private static final Logger LOGGER = LoggerFactory.getLogger(qpsMainController.class);

	/**
	 * The import and export submenus: in the device view export follows
	 * Globals.saveClass.canSave(), and in the recording view both are set enabled directly.
	 */
	@FXML
	private Menu subMenuImport, subMenuExport;
	@FXML
	private AnchorPane mainAnchorPane;
	@FXML
	private Pane splitRightPane;
	@FXML
	private VBox vbLoadingDisplay;
	@FXML
	private BorderPane mainBorderPane;
	@FXML
	protected MenuBar tbMenuBar;

	/**
	 * Several of these items have their disable property bound in one view and set directly in the
	 * other, so removeMenuItemBinds or an explicit unbind has to run before any setDisable call,
	 * since JavaFX throws when a bound property is set.
	 */
	@FXML
	private MenuItem mnuNew, mnuSave, mnuExportToCSV, mnuIExportCSV_WT, mnuIExportTrace_CS, mnuIExportCSV_CS, mnuIImportCSV_NewRecording, mnuIImportCSV_CustomChs, mnuOpen, mnuPreferences, mnuClose, mnuStatsGridWin, mnuQISTerminal;

	@FXML
	private Menu mnuRecentRecordings;

	@FXML
	private ImageView ivLoadingImage;

	@FXML
	private Label ivLoadingLabel;

        
	// Private fields.
	private String recordingDirectory = "";

	@FXML
	private Menu mnuDisplay;

	@FXML
	private CheckMenuItem hoverHighlightMenuItem;

	@FXML
	private MenuItem resetTabPositions;

	@FXML
	private Menu mnuChart;

	@FXML
	private Menu mnuChartAnnotate;

	@FXML
	private MenuItem mnuChartAddAnnotation;

	@FXML
	private MenuItem mnuChartAddComment;

	@FXML
	private Menu mnuChartScale;

	@FXML
	private Menu mnuChartZoom;

	@FXML
	private Menu mnuAxis;

	@FXML
	private Menu mnuTimeline;

	@FXML
	private Menu mnuTimelineAnnotate;

	@FXML
	private MenuItem mnuTimelineAddAnnotation;

	@FXML
	private MenuItem mnuTimelineAddComment;

	@FXML
	private MenuItem mnuTimelineBetweenTimes;

	@FXML
	private MenuItem mnuTimelineSaveRegionAs;

	@FXML
	private MenuItem mnuTimelineExportToCSV;

	@FXML
	private Menu mnuDevice;

	@FXML
	private MenuItem mnuDeviceDefaultState;

	@FXML
	private MenuItem mnuDeviceDefaultFactory;

	@FXML
	private MenuItem mnuDeviceResetFaults;

	@FXML
	private Menu mnuProperties;

	@FXML
	private MenuItem mnuDeviceProperties;

    @FXML
    private MenuItem mnuRecordingProperties;

    @FXML
    private MenuItem mnuStreamProperties;

	@FXML
	private Menu toolsMenu;
	@FXML
	private MenuItem toolsRecordingsConverterMenuItem;
	@FXML
	private MenuItem toolsImportCSVNewRecordingMenuItem;

	@FXML
	private MenuItem menuHelpAbout;

	@FXML
	private MenuItem menuHelpWhatsNew;

	@FXML
	private MenuItem menuHelpUpdates;

	@FXML
	private MenuItem menuHelpOpenDocQPSAutomationManual;
        
	@FXML
	private MenuItem menuHelpOpenDocCommandReference;

	@FXML
	private MenuItem mnuRealTimeLogViewer, mnuLogViewer, mnuLogDir, mnuKeyboardShortcuts;

	@FXML
	private MenuItem debugPerformanceMenuItem;

	@FXML
	private MenuItem devicePerformanceMenuItem;

	@FXML
	private Menu debugMenu;
        
	/**
	 * Fetched from the singleton in initialise; doShutdownTasks saves it, so that method needs
	 * initialise to have run first.
	 */
	private AppProperties appProperties;
	/**
	 * The connection screen. The window built in initialise has no owner; after a session ends the
	 * watcher in showCCS sets this to null, and the next showCCS then builds one owned by the
	 * primary stage.
	 */
	private CCSWindow ccs = null;

	/**
	 * Entries for the open live-device views; closeWindows shuts their windows and empties the
	 * list before each new view is opened.
	 */
	private List<TreeDeviceEntry> newDeviceList = new LinkedList<>();
	/**
	 * Entries for the open recording views, handled by closeWindows in the same way as the device
	 * list.
	 */
	private List<TreeFileEntry> newArchiveList = new LinkedList<>();
	/**
	 * The live device currently driving the chart, or null. openRecordingView clears it after
	 * shutting it down; openDeviceView replaces it.
	 */
	private Device device;
	/**
	 * Configuration of the current view: openDeviceView sets it from the live device's initial
	 * config, and layoutTabs sets it from the archived device.
	 */
	private DeviceConfigurationArchive configArcive;
	/**
	 * Created by setupDebugMenu only when performance controls are enabled; closeWindows closes it
	 * and drops the reference.
	 */
	private PerformanceControlsWindow performanceControlsWindow;
	private BreakerOnlyMain breakerOnlyMain;
	/**
	 * Created at the end of initialise from the QIS terminal menu item; shutdownQIS shuts it down
	 * when present.
	 */
	private QISTerminal qisTerminal;

	/**
	 * Built in initMenus; every handler that updates it checks it for null first.
	 */
	private RecentRecordings recentRecordings;
	/**
	 * Set to true by the primary stage's onShown handler and never reset.
	 */
	private boolean isShown = false;

	/**
	 * Created in initMenus; initialise calls resetMenuName on it at the end, so initMenus must
	 * have run before then.
	 */
	protected MacApplicationMenu macApplicationMenu;

        private DevicePerformanceControlsWindow devicePerformanceControlsWindow;

	/**
	 * Registers resize handling, hides the loading display, loads properties and menus, starts
	 * watching for recording selection, then shows the connection screen unless Globals.hideCCS is
	 * set.
	 */
	@FXML
	protected void initialise() {
		// Make sure we resize components proportionally.
		ChangeListener<Number> resizeListener = (observable, oldValue, newValue) -> window_SizeChanged();
		// Width and height changes both recentre the loading display.
		mainAnchorPane.widthProperty().addListener(resizeListener);
		mainAnchorPane.heightProperty().addListener(resizeListener);

		// Hide loading display.
		ivLoadingImage.setVisible(false);
		ivLoadingLabel.setVisible(false);

		// Load application properties.
		appProperties = AppProperties.getInstance();
		// Must come before the archive listener and before the final macApplicationMenu call,
		// since both rely on fields that initMenus creates.
		initMenus();

		// Listen for archive selected events.
		Globals.selectedArchive.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String qpsRecordingFilePath) {
                // The listener itself sets the property back to null further down, which fires
                // this listener again; the null check ignores that second event.
                if (qpsRecordingFilePath != null) {
                    String archive = qpsRecordingFilePath;
                    // A path containing ".qps" is taken as the recording file and its parent
                    // directory becomes the archive, for example "/data/run1/run1.qps" opens
                    // "/data/run1". Any other path is used as the directory itself.
                    if (qpsRecordingFilePath.contains(".qps")) {
                        File f = new File(qpsRecordingFilePath);
                        archive = f.getParent();
                    }
                    if (archive != null && !archive.isEmpty()) {
                        // The recording currently shown is told not to delete its files when
                        // closed, so switching to the new recording keeps them.
                        if (Globals.chartWindowClass != null) {
                            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
                            // Disable deletion on close for previous recording.
                            chartWindowController.getStreamSource().setDeleteOnClose(false);
                        }
                        // The conversion check gets the path as selected, either the .qps file or
                        // the directory, before the view opens.
                        Archive.checkAndConvertOldRecording(new File(qpsRecordingFilePath));
                        newArchiveSelected(archive);
                        // Resetting to null means selecting the same path again is still a change
                        // and fires the listener.
                        Globals.selectedArchive.set(null);
                        // save file paths
                        if (recentRecordings != null) {
                            // The recent list stores the .qps file path: directory "/data/run1" is
                            // stored as "/data/run1/run1.qps".
                            String recording = archive;
                            if (!recording.contains(".qps")) {
                                final int dirIndex = recording.lastIndexOf(File.separator);
                                // If there is no separator, or the path ends with one, the name
                                // cannot be derived and the path is stored unchanged.
                                if (dirIndex != -1 && dirIndex < recording.length() - 1) {
                                    String recordingName = recording.substring(dirIndex + 1);
                                    recording += File.separator + recordingName + ".qps";
                                }
                            }
                            recentRecordings.add(recording);
                            recentRecordings.updateMenu();
                        }
                    }
                }
			}
		});

		// Show common connection screen.
		ccs = new CCSWindow(null, qpsMainData.qisIO, qpsMainData.ccsData);

		// launchType MAIN marks the connection screen shown at start-up, as opposed to
		// NEW_CONNECTION from the New menu item.
		if (!Globals.hideCCS) {
			qpsMainData.ccsData.launchType = CCSData.LaunchType.MAIN;
			showCCS();
		}

		Globals.primaryStage.setOnShown(event -> isShown = true);

		qisTerminal = new QISTerminal(mnuQISTerminal);

		macApplicationMenu.resetMenuName();
	}

	/**
	 * Replaces whatever is open with the recording in the given directory, registering a new
	 * TreeFileEntry and titling the window "<app name> <qualified version> : <directory>".
	 */
	private void newArchiveSelected(String newArchive) {
		// Close previous window(s).
		closeWindows();
		try {
			// A 100 ms pause after closing; if the thread is interrupted, the interrupt is only
			// logged and the switch goes ahead.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			LOGGER.error("Interrupted during new archive selected", e1);
		}
		// A recording, not a device, is chosen: the device strings are cleared as when a failed
		// verification is declined, so closing the connection screen does not open the old device.
		Globals.STREAM_CONTROL_PROPERTIES.setUserDeviceString(null);
		Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString(null);
		// The entry's alias holds the directory path, which openRecordingView later reads to find
		// the data files.
		TreeFileEntry tfe = new TreeFileEntry(newArchive);
		newArchiveList.add(tfe);
		// Do initial screen setup.
		Globals.windowTitleBase = AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() + " : " + newArchive;
		Globals.primaryStage.setTitle(Globals.windowTitleBase);
		openRecordingView(tfe);
	}

	/**
	 * Clears the connection data, then follows one of three routes: the -open argument opens a
	 * recording directly, the -connect argument sets the device string, and otherwise the
	 * interactive connection screen is shown modally. After that a queued task waits for the
	 * screen to close and calls checkCCSData.
	 */
	public void showCCS() {
		qpsMainData.ccsData.clear();

		// Create common connection screen if not already created.
		if (ccs == null) {
			// ccs is only null after a previous session's watcher has cleared it; the device
			// monitor is restarted alongside the new window.
			ccs = new CCSWindow(Globals.primaryStage, qpsMainData.qisIO, qpsMainData.ccsData);
			qpsMainData.qisIO.restartDeviceMonitor();
		}

		// Handle command line arguments
		if (qpsMainData.cmdLineArgs.contains_open()) {
			// Each command-line flag is cleared after use, so later calls to showCCS take the
			// interactive route.
			if (qpsMainData.cmdLineArgs.isValidOpen()) {
				
				// If launching with -open, then just open it and don't force the rest of the code below.
				boolean openOK = qpsMainData.cmdLineArgs.openArchive();

				if (!openOK) {
					System.err.println("Error opening file.");
				}
			} else {
				System.err.println("Invalid path and file specified with the -open command line argument.");
			}
			
			// Reset the flag.
			qpsMainData.cmdLineArgs.setContainsOpen(false);
		} else if (qpsMainData.cmdLineArgs.contains_connect()) {
			if (qpsMainData.cmdLineArgs.isValidConnect()) {
				String connectDeviceString = qpsMainData.cmdLineArgs.getConnectDeviceString();
				// The empty value is always set before the real string, so the second call starts
				// from an empty connected device.
				Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice("");
				Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice(connectDeviceString);

				// Reset the flags.
				qpsMainData.cmdLineArgs.setContainsConnect(false);
				qpsMainData.cmdLineArgs.setConnectDeviceString("");

				// With restart set to "true", QIS counts as started by this application, so
				// shutdownQIS will send it a shutdown command.
				if (qpsMainData.cmdLineArgs.contains_restart() && qpsMainData.cmdLineArgs.getRestartValue().equals("true")) {
					qpsMainData.weStartedQis = true;
				}
			} else {
				System.err.println("Invalid device connection string specified with the -connect command line argument.");
				qpsMainData.cmdLineArgs.setContainsConnect(false);
			}
		} else {
			// Interactive route: version check, cleared user messages and a USB device check come
			// before the blocking verification loop.
			AppVersionChecker versionChecker = new AppVersionChecker(this);
			versionChecker.checkLatestVersion();
			UserMessageDialog.getInstance().clearAll();
			CheckUSBDevices checkUSBDevices = new CheckUSBDevices();
			checkUSBDevices.check();

			connectionVerification();
		}

		// The queued task polls the connection screen every 100 ms. Once the screen is no longer
		// showing, it passes the result to checkCCSData and clears ccs, so the next showCCS builds
		// a fresh window.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				boolean quit = false;

				while (!quit) {
					if (ccs != null) {
						quit = !ccs.isShowing();
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				checkCCSData();
				ccs = null;
			}
		});
	}

	/**
	 * Shows the connection screen modally until the choice is valid or the user accepts a faulty
	 * connection. Declining clears the recording, the device strings and the connection type, and
	 * the loop then shows the screen again.
	 */
	private void connectionVerification() {
		boolean keepValidating = true;
		while (keepValidating) {
			ConnectionVerification validLaunch = ccs.showModal();
			if (validLaunch.isValid()) {
				keepValidating = false;
				continue;
			}

			String errorMsg = validLaunch.getErrorMessage();
			ConnectionVerification.Verification verification = validLaunch.getVerification();

			String contentTitle;
			String contentText;
			// FAIL and CONNECTION_ERROR produce the same dialog text, including the fault message;
			// TIMEOUT has no message.
			if (verification == ConnectionVerification.Verification.FAIL) {
				contentTitle = "Device Error";
				contentText = "This device has failed a verification test.\n"
						+ "Fault message:\n"
						+ errorMsg
						+ "\nDo you still want to connect?";
			} else if (verification == ConnectionVerification.Verification.PAST_FAIL) {
				// PAST_FAIL, like any verification not listed, leaves the loop with no dialog and
				// keeps the current selection.
				return;
			} else if (verification == ConnectionVerification.Verification.TIMEOUT) {
				contentTitle = "Connection Timeout";
				contentText = "The device did not respond to commands.\n";
				contentText += "Do you still want to connect?";
			} else if (verification == ConnectionVerification.Verification.CONNECTION_ERROR) {
				contentTitle = "Device Error";
				contentText = "This device has failed a verification test.\n"
						+ "Fault message:\n"
						+ errorMsg
						+ "\nDo you still want to connect?";
			} else {
				return;
			}

			Alert alert = new Alert(Alert.AlertType.ERROR, contentText, ButtonType.YES, ButtonType.NO);

			Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
			// NO is the default button, so pressing Enter declines a connection to a device that
			// failed.
			yesButton.setDefaultButton(false);

			Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
			noButton.setDefaultButton(true);

			// The alert is owned by the connection screen and raised to the front when shown, so
			// it is not hidden behind that modal window.
			alert.initOwner(ccs.getStage());
			alert.setTitle(contentTitle);
			alert.setHeaderText("Error found while establishing a connection");
			alert.setOnShown(event -> {
				((Stage) alert.getDialogPane().getScene().getWindow()).toFront();
			});

			Optional<ButtonType> userSelection = alert.showAndWait();

			ButtonType selection = userSelection.get();
			if (ButtonType.YES.equals(selection)) {
				keepValidating = false;
			} else {
				// Declining also clears the values that checkCCSData reads later, so no device or
				// recording is opened from them.
				qpsMainData.ccsData.recording = null;
				Globals.STREAM_CONTROL_PROPERTIES.setUserDeviceString(null);
				Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString(null);
				qpsMainData.ccsData.setConnectionType(null);
			}
		}
	}

	public boolean getIsShown() {
		return isShown;
	}

	public MenuBar getTbMenuBar() {
		return tbMenuBar;
	}

	public CCSWindow getCCS() {
		return ccs;
	}

	/**
	 * With no exit requested, the recording and device strings are wrapped in a SourceInfoBlock
	 * and opened. Otherwise the application shuts down only if the main window is not showing:
	 * closing the screen at start-up exits, while closing it over an open view does not.
	 */
	public void checkCCSData() {

		if (!qpsMainData.ccsData.exitRequested && !Globals.exitRequested) {			
			sourceSelected(new SourceInfoBlock(qpsMainData.qisIO, qpsMainData.ccsData.recording, Globals.STREAM_CONTROL_PROPERTIES.getUserDeviceString(), Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString(), Globals.standaloneBreakerSupport));
		} else {
			// If the main window is not showing, then exit
			if (!Globals.primaryStage.isShowing()) {
				Globals.exitRequested = true;
				shutdown();
			}
		}
	}

	public MacApplicationMenu getMacApplicationMenu() {
		return macApplicationMenu;
	}

	public void sourceSelected(SourceInfoBlock sib) {
		// With no raw device string, the main window is only shown; no view is opened here.
		if (sib.deviceRaw != null) {

			BreakerSupport standaloneBreakerSupport = sib.standaloneBreakerSupport;
			boolean supportsBreakerMeasurementStream = false;
			if (standaloneBreakerSupport != null) {
				// A breaker counts as streaming measurements when any measurement type other than
				// "selfvoltage" is present (case-insensitive). [selfvoltage] alone gives false and
				// a standalone window; [selfvoltage, current] gives true and a chart view.
				supportsBreakerMeasurementStream = standaloneBreakerSupport.getMeasurementsAsList()
					.stream()
					.anyMatch(measurement -> !measurement.getType().equalsIgnoreCase("selfvoltage"));
			}

			// Only show the main window when it will host a chart view.
			if (standaloneBreakerSupport == null || supportsBreakerMeasurementStream) {
				Globals.primaryStage.show();
			}

			// Close all existing windows.
			closeWindows();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The title uses the user-facing device string, e.g. "<app name> <version> : <user
			// device>".
			Globals.windowTitleBase = AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() + " : " + sib.deviceUser;

			// Three cases: no breaker support gives a normal device view, a breaker with
			// measurements gives a breaker-measurement chart, and a breaker with only self voltage
			// gives the standalone breaker window.
			if (standaloneBreakerSupport == null) {
				TreeDeviceEntry tde = new TreeDeviceEntry(sib.deviceRaw, sib.deviceUser);
				newDeviceList.add(tde);

				Globals.primaryStage.setTitle(Globals.windowTitleBase);
				openDeviceView(tde);
			} else if (supportsBreakerMeasurementStream) {
				Globals.primaryStage.setTitle(Globals.windowTitleBase);
				TreeDeviceEntry tde = new TreeDeviceEntry(sib.deviceRaw, sib.deviceUser);
				tde.isBreakerMeasureDevice = true;
				tde.standaloneBreakerSupport = standaloneBreakerSupport;
				newDeviceList.add(tde);
				openDeviceView(tde);
			} else {
				// Handle the breaker only main launch - hide the old windows, create the new one using the model in breaker, and launch it
				openBreakerStandaloneWindow(sib.qisIO, sib.deviceRaw, standaloneBreakerSupport);
			}
		} else {
			Globals.primaryStage.show();
		}

		// Show applicable notifications on connect
		WhatsNewWindow.showWhatsNewNotification();
	}

	// Methods.
	/**
	 * Ensure that things resize proportionally when the window does.
	 */
	private void window_SizeChanged() {
		// Recentre loading display.
		double centreX = mainAnchorPane.getWidth() / 2;
		double centreY = mainAnchorPane.getHeight() / 2;
		double halfTotalWidth = vbLoadingDisplay.getBoundsInParent().getWidth() / 2;
		double halfTotalHeight = vbLoadingDisplay.getBoundsInParent().getHeight() / 2;
		vbLoadingDisplay.setLayoutX(centreX - halfTotalWidth);
		vbLoadingDisplay.setLayoutY(centreY - halfTotalHeight);
	}

	private void buildFPSTimer() {
		FrameRateMeter.startFrameRateMeter();
	}

	/**
	 * Marks the app as shutting down, stops any recording, saves the cache stats range and closes
	 * every window. System.exit then ends the JVM, so anything that must happen on exit belongs
	 * before it.
	 */
	public void shutdown() {
		AppState.getInstance().setToComplete(AppState.AppPhase.SHUTTING_DOWN);
		LOGGER.info("QPS is shutting down");
		Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(false, false);
		saveCacheStatsRange();
		closeWindows();
		System.exit(0);
	}

	/**
	 * Order matters: closeConnection needs qisIO, which shutdownQIS sets to null, so the device
	 * connection is closed before QIS is stopped; Platform.exit comes last.
	 */
	public void doShutdownTasks() {
		TelnetServer.shutdownServer(false);
		appProperties.saveAppProperties();
		closeConnection();
		shutdownQIS();
		FileDeletionManager.getInstance().shutdown();

		Platform.exit();
	}

	/**
	 * Returns true when QIS is not running, since there is nothing to close, or when the "close"
	 * command gets a non-empty, successful response. It returns false when there is no device or
	 * the response is empty or unsuccessful.
	 */
	public boolean closeConnection() {
		boolean disconnected = false;
		if (device != null) {
			boolean isQISRunning = qpsMainData.qisProcess.isQISRunning();
			if (!isQISRunning) {
				return true;
			}

			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(device.getVirtualDevice(), "close");
			// Only a non-empty response is checked for success and logged, with its first line.
			if ((devResObj.rawDeviceResponse != null) && !devResObj.rawDeviceResponse.isEmpty()) {
				if (devResObj.isSUCCESS) {
					disconnected = true;
				}
				String msg = "Closing connection; Cmd: " + devResObj.command + ", Res: " + devResObj.rawDeviceResponse.getFirst();
				LOGGER.debug(msg);
			}
		}
		return disconnected;
	}

	/**
	 * QIS is sent a shutdown only when this application started it; the connection is closed and
	 * cleared whenever QIS is running. The terminal is shut down in either case.
	 */
	public void shutdownQIS() {
		if (qpsMainData.qisProcess == null) {
			return;
		}
		boolean isQISRunning = qpsMainData.qisProcess.isQISRunning();
		if (isQISRunning) {
			if (qpsMainData.weStartedQis && qpsMainData.qisIO != null) {
				qpsMainData.qisIO.shutdownQIS();
			}
			if (qpsMainData.qisIO != null) {
				qpsMainData.qisIO.close();
			}
			qpsMainData.qisIO = null;
		}

		if (qisTerminal != null) {
			qisTerminal.shutdown();
		}
	}

	/**
	 * Each chart window's shutdown result is stored on its entry before the lists are cleared; the
	 * performance and breaker windows are closed and their references nulled.
	 */
	protected void closeWindows() {

		// Close all open devices.
		for (TreeDeviceEntry te : newDeviceList) {
			if (te.win != null) {
				te.chartWindowPersistentData = te.win.shutdown();
			}
		}

		newDeviceList.clear();

		// Close all open archives.
		for (TreeFileEntry te : newArchiveList) {
			if (te.win != null) {
				te.chartWindowPersistentData = te.win.shutdown();
			}
		}

		newArchiveList.clear();

		// Close the performance controls window and clear the reference.
		if (performanceControlsWindow != null) {
			performanceControlsWindow.close();
			performanceControlsWindow = null;
		}

		if (devicePerformanceControlsWindow != null) {
			devicePerformanceControlsWindow.onShutdown();
			devicePerformanceControlsWindow = null;
		}

		if (breakerOnlyMain != null) {
			breakerOnlyMain.close();
			breakerOnlyMain = null;
		}
	}

	/**
	 * The range file is written only while stats caching is enabled; openDeviceView turns caching
	 * off for live views.
	 */
	protected void saveCacheStatsRange() {
		if (CacheStats.getInstance().isEnabled()) {
			CacheStats.getInstance().saveCacheStatsRangeFile();
		}
	}

	/**
	 * Binds every menu handler. Handlers read fields such as recentRecordings and device only when
	 * clicked, so creating recentRecordings after the Save and Open handlers is fine.
	 */
	private void initMenus() {
		macApplicationMenu = new MacApplicationMenu(this);
		macApplicationMenu.initialiseMenu();

		// Bind events.
		mnuNew.setOnAction(t -> {
			qpsMainData.ccsData.launchType = CCSData.LaunchType.NEW_CONNECTION;
			showCCS();
		});

		// Hook up recent recordings
		mnuSave.setOnAction(e -> {
			// saveAllData returns the saved recording path, or null when nothing was saved; only a
			// path is added to the recent list.
			if (Globals.saveClass != null) {
				String savedRec = Globals.saveClass.saveAllData();
				if (savedRec != null && recentRecordings != null) {
					recentRecordings.add(savedRec);
					recentRecordings.updateMenu();
				}
			}
		});
		mnuIExportCSV_WT.setOnAction(event -> {
			if (Globals.exportToCSVClass != null) {
				Globals.exportToCSVClass.exportAllToCSV();
			}
		});
		mnuIExportTrace_CS.setOnAction(event -> {
			if (Globals.timelineMenuClass != null) {
				Globals.timelineMenuClass.saveTimelineRangeAction();
			}
		});
		mnuIExportCSV_CS.setOnAction(event -> {
			if (Globals.timelineMenuClass != null) {
				Globals.timelineMenuClass.exportTimelineRangeAction();
			}
		});
		// The same importer is also reached through the tools menu item bound below.
		mnuIImportCSV_NewRecording.setOnAction(event -> {
			// Create a new recording importer based on the currently open recording and the
			// provided CSV or CSV directory.
			CSVRecordingImporter csvImporter = new CSVRecordingImporter();
			// Show it modally.
			csvImporter.show();
		});
		mnuIImportCSV_CustomChs.setOnAction(event -> {
			// Create a custom channel importer based on data supplied via CSV.
			CSVSparseDataImporter csvSparseDataImporter = new CSVSparseDataImporter();
			// Show it modally.
			csvSparseDataImporter.show();
		});
		mnuOpen.setOnAction(e -> {
			// A null result, for example when the chooser is cancelled, leaves the recent list
			// unchanged.
			String openedRec = Archive.selectArchive(Globals.primaryStage, true);
			if (openedRec != null && recentRecordings != null) {
				recentRecordings.add(openedRec);
				recentRecordings.updateMenu();
			}
		});
		// Set up recent recordings menu.
		recentRecordings = new RecentRecordings(mnuRecentRecordings, true, Globals.primaryStage);
		mnuRecentRecordings.setVisible(true);
		mnuPreferences.setOnAction(e -> PreferencesWindow.showWindow());
		mnuClose.setOnAction(t -> {
			// Closing-window properties are recorded before shutdown, because shutdown ends the
			// process.
			AppProperties.getInstance().setClosingWindowProperties(Globals.primaryStage);
			Stage ourStage = Globals.primaryStage;
			shutdown();
			ourStage.close();
		});
		// The stats grid item is published through Globals and the view code binds its enable
		// state; no handler is set here.
		Globals.mnuStatsGridWin = mnuStatsGridWin;
		mnuQISTerminal.setOnAction(event -> {
			qisTerminal.show();
		});

		Globals.mnuDisplayChart = mnuChart;
		Globals.mnuDisplayTimeline = mnuTimeline;

		// Initialises menu and binds to enabled state of various items.
		new DisplayMenuManager(mnuDisplay, mnuChartAddAnnotation, mnuChartAddComment, mnuChartScale, mnuChartZoom, mnuAxis,
				mnuTimelineAddAnnotation, mnuTimelineAddComment,
				mnuTimelineBetweenTimes, mnuTimelineSaveRegionAs, mnuTimelineExportToCSV,
				hoverHighlightMenuItem, resetTabPositions);

		// Bind events.
		mnuDeviceDefaultState.setOnAction(e -> device.resetToDefaultState());
		mnuDeviceDefaultFactory.setOnAction(e -> device.resetToFactoryState());
		mnuDeviceResetFaults.setOnAction((event) -> {
			// Reads the current chart window controller from Globals at click time.
			final ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
			ResetFaults resetFaults = new ResetFaults(chartWindowController, chartWindowController.getStreamSource());
			resetFaults.handle();
		});

		mnuDeviceProperties.setOnAction(e -> device.deviceProperties());

		// Recording properties
		mnuRecordingProperties.setOnAction(e -> {
			final ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
			RecordingProperties recordingProperties = new RecordingProperties(chartWindowController);
			recordingProperties.show();
		});

		// Stream properties
		mnuStreamProperties.setOnAction(e -> {
			final ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
			StreamProperties streamProperties = new StreamProperties(chartWindowController);
			streamProperties.show();
		});

        toolsRecordingsConverterMenuItem.setOnAction(e -> {
            BatchDataStorageConverterDialog batchConverter = new BatchDataStorageConverterDialog();
            batchConverter.show();
        });
        
        // Hook up menu with CSV import action
        toolsImportCSVNewRecordingMenuItem.setOnAction(e -> {
            // Create a new recording importer based on the currently open recording and the
            // provided CSV or CSV directory.
            CSVRecordingImporter csvImporter = new CSVRecordingImporter();
            // Show it modally.
            csvImporter.show();
        });

		menuHelpAbout.setOnAction(t -> {
			AboutDialog.showWindow();
		});
        
		menuHelpWhatsNew.setOnAction(event -> WhatsNewWindow.showWindow());

		menuHelpOpenDocQPSAutomationManual.setOnAction(event -> {
			Utilities.startBrowser("https://manuals.example/file/user-manual");
		});
        
		menuHelpOpenDocCommandReference.setOnAction(event -> {
            try {
                // The command reference is opened as a file URL built from the application
                // directory; a malformed URL is rethrown as an unchecked exception.
                String htmlPath = CommonFiles.getApplicationDirectoryPath();
                htmlPath += File.separator + "qps-command-reference.html";
                String file = new File(htmlPath).toURI().toURL().toString();
                
                Utilities.startBrowser(file);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
		});

		menuHelpUpdates.setOnAction(t -> {
			CheckForUpdatesDialog.showWindow();
		});

		// Only visible in dev mode
		mnuRealTimeLogViewer.setVisible(DebugUtil.isShowDevTools());
		mnuRealTimeLogViewer.setOnAction((event) -> LogViewerDialog.showWindow());

		mnuLogViewer.setOnAction((e) -> {
			AppProperties.getInstance().getQpsLogviewer().launchLogviewer(false);
		});

		mnuLogDir.setOnAction((event) -> FileUtils.openLogDirectoryInExplorer());

		mnuKeyboardShortcuts.setOnAction((e) -> new KeyboardShortcutsDialog().show());

		// Without developer tools the log viewer item is hidden as well.
		if (!DebugUtil.isShowDevTools()) {
			mnuLogViewer.setVisible(false);
		}
	}

	/**
	 * Releases the bindings set in the device view so that each view can then set these items
	 * directly; the CSV new-recording import item is not bound here, so it is not listed.
	 */
	private void removeMenuItemBinds() {
		mnuSave.disableProperty().unbind();
		mnuLogViewer.disableProperty().unbind();
		mnuStatsGridWin.disableProperty().unbind();
		mnuExportToCSV.disableProperty().unbind();
		mnuIExportCSV_WT.disableProperty().unbind();
		mnuIExportTrace_CS.disableProperty().unbind();
		mnuIExportCSV_CS.disableProperty().unbind();
		mnuIImportCSV_CustomChs.disableProperty().unbind();
		mnuNew.disableProperty().unbind();
		mnuOpen.disableProperty().unbind();
		subMenuExport.disableProperty().unbind();
		subMenuImport.disableProperty().unbind();
	}

    /**
     * Sends "<raw device name> config:supports?" and builds XML from the reply. It needs more than
     * two response lines, joins all but the last and prepends an XML declaration if the first line
     * lacks "<?". It returns null when there is no raw name or too few lines, and
     * createVirtualDevice then falls back to the XML file.
     */
    private String getLiveConfigurationXML(DeviceCommandInterface deviceCommandInterface, DeviceInfoBase dib) {
		String retVal = null;
		String rawDeviceName = dib.getRawDeviceName();
		if (rawDeviceName == null) {
			return retVal;
        }

        CmdStruct cmd = new CmdStruct();
        cmd.command = dib.getRawDeviceName() + " config:supports?";

        deviceCommandInterface.executeCommand(cmd);
		if ( cmd.response.size() > 2 ){
            StringBuilder sb = new StringBuilder();

			// Check if our first line has the xml tag, if not then add one
            if (!cmd.response.getFirst().contains("<?")){
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            }

            for ( int i = 0; i < cmd.response.size() - 1; i++ ){
                sb.append( cmd.response.get(i));
            } 

            retVal = sb.toString();
        }

		// The summary is logged even on failure; the empty string then yields "N/A" for every
		// field.
		String summaryString = getConfigSupportsSummaryString(cmd.command, retVal != null ? retVal : "");
		LOGGER.debug(summaryString);

        return retVal;
    }

	/**
	 * Pulls the first Class, Part and FwVersion tags out of the response. For example
	 * "<Class>A</Class><Part>B</Part>" with command c gives "Cmd: c, Res: Device: A - Part: B -
	 * FwVersion: N/A".
	 */
	private String getConfigSupportsSummaryString(String command, String response) {
		StringBuilder builder = new StringBuilder("Cmd: " + command + ", Res: ");

		Pattern classPattern = Pattern.compile("<Class>(?<value>.*?)</Class>");
		Matcher classMatcher = classPattern.matcher(response);
		if (classMatcher.find()) {
			String value = classMatcher.group("value").trim();
			builder.append("Device: ").append(value);
		} else {
			builder.append("Device: N/A");
		}

		Pattern partPattern = Pattern.compile("<Part>(?<value>.*?)</Part>");
		Matcher partMatcher = partPattern.matcher(response);
		if (partMatcher.find()) {
			String value = partMatcher.group("value").trim();
			builder.append(" - Part: ").append(value);
		} else {
			builder.append(" - Part: N/A");
		}

		Pattern fwVersionPattern = Pattern.compile("<FwVersion>(?<value>.*?)</FwVersion>");
		Matcher fwVersionMatcher = fwVersionPattern.matcher(response);
		if (fwVersionMatcher.find()) {
			String value = fwVersionMatcher.group("value").trim();
			builder.append(" - FwVersion: ").append(value).append(" ...");
		} else {
			builder.append(" - FwVersion: N/A");
		}

		return builder.toString();
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Replaces the current device reference without shutting down the previous one.
	 */
	public void createDevice(VirtualDevice virtualDevice) {
		device = new Device(virtualDevice);
	}

    /**
     * Sets the stream properties item's disable state directly; isStreamPropertiesMenuEnabled
     * reports the inverse of it.
     */
    public void mnuStreamProperties(boolean disable) {
        mnuStreamProperties.setDisable(disable);
    }

    public boolean isStreamPropertiesMenuEnabled(){
        return !mnuStreamProperties.isDisable();
    }

	/**
	 * A window entry without saved data gets new persistent data, whose stats grid settings are
	 * deep-copied from the application-wide properties.
	 */
	private void checkPersistentData(TreeBaseEntry tbe) {
		// If no persistent data for this device or archive, create a new one and set the gui stats on it.
		if (tbe.chartWindowPersistentData == null) {
			tbe.chartWindowPersistentData = new ChartWindowPersistentData();
			StatsGridProperties statsGridProperties = new StatsGridProperties();
			statsGridProperties.deepCopy(AppProperties.getInstance().getStatsGridProperties());
			tbe.chartWindowPersistentData.setStatsGridProperties(statsGridProperties);
		}
	}

	/**
	 * Records the state change, shuts down any previous live device, then, for an entry without a
	 * window, builds the virtual device, the chart window and the Device. It then sets up menus,
	 * storage, caching, loop recording, fixture checks and breaker annotations. The virtual device
	 * must exist before the Device and the controller link, and bindings are cleared before any
	 * item is set.
	 */
	private void openDeviceView(TreeDeviceEntry tde) {
		AppState.getInstance().setToDeviceView();

		QPSStateChange qpsStateChange = QPSStateChange.NEW_CONNECTION;
        // Example: after a recording was open, the state becomes CHANGING_ARCHIVE_TO_CONNECTION;
        // on the first launch it stays NEW_CONNECTION.
        if (!Globals.qpsStateChange.isInitial() && (Globals.qpsStateChange.isChangingArchive() || Globals.qpsStateChange.isNewArchive() || Globals.qpsStateChange.isChangingFromConnectionToArchive())) {
			qpsStateChange = QPSStateChange.CHANGING_ARCHIVE_TO_CONNECTION;
            Globals.qpsStateChange = QPSStateChange.CHANGING_ARCHIVE_TO_CONNECTION;
		}

		// Clean if switching between devices
		if (device != null) {
			qpsStateChange = QPSStateChange.CHANGING_CONNECTION;
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION;
			// Close streams and help file management
			VirtualDevice virtualDevice = device.getVirtualDevice();
			virtualDevice.shutdown();
			closeConnection();
		}

		// Entries arrive fresh from sourceSelected after the lists were cleared, so the else
		// branch only raises a window that already exists.
		if (tde.win == null) {

			DeviceUIController deviceUIController = new DeviceUIController(qpsMainData.qisIO);
			
            VirtualDevice virtualDevice = createVirtualDevice(tde, deviceUIController);
			
            checkPersistentData(tde);
			// Build up controlled UI.
			tde.win = new ChartWindow(tde, tde.chartWindowPersistentData);
			ChartWindowController chartWindowController = tde.win.getChartWindowController();
			device = new Device(virtualDevice);
			// Builds the configuration from the power setup, then stores the device's initial
			// configuration as the current archive configuration.
			device.getDeviceConfiguration().build(device.addPower());
			setArchiveConfig(device.getInitialConfig());
			chartWindowController.setVirtualDevice(virtualDevice);
			virtualDevice.layoutChartWindowTabs(chartWindowController);
			mainBorderPane.setCenter(tde.win.pane);
			mainBorderPane.layout();

			// Remove existing menu item bindings.
			removeMenuItemBinds();

			// Enable the device menu items.
			mnuDeviceDefaultState.setDisable(false);
			mnuDeviceDefaultFactory.setDisable(false);
			mnuDeviceResetFaults.setDisable(false);
			mnuDeviceProperties.setDisable(false);

            // In the live view stream properties are on and recording properties are off;
            // openRecordingView does the opposite.
            mnuRecordingProperties.setDisable(true);
            mnuStreamProperties.setDisable(false);

            toolsImportCSVNewRecordingMenuItem.setDisable(false);

			// Bind enabled state of menu items to interface property.
			if (Globals.saveClass != null) {
				mnuSave.disableProperty().bind(Globals.saveClass.canSave());
				subMenuExport.disableProperty().bind(Globals.saveClass.canSave());	// Will also be disabled if save isn't allowed at the moment.
			}

			// Disable windows and exporters.
			mnuStatsGridWin.disableProperty().unbind();
			mnuIExportCSV_WT.disableProperty().unbind();
			mnuIExportTrace_CS.disableProperty().unbind();
			mnuIExportCSV_CS.disableProperty().unbind();
			mnuIImportCSV_NewRecording.setDisable(false);
            mnuIImportCSV_CustomChs.disableProperty().unbind();
			mnuStatsGridWin.setDisable(true);
			mnuIExportCSV_WT.setDisable(true);
			mnuIExportTrace_CS.setDisable(true);
			mnuIExportCSV_CS.setDisable(true);
            mnuIImportCSV_CustomChs.setDisable(true);

			// When an exporter is registered, the exports, the custom-channel import and the stats
			// grid become enabled only once chart data is available; csvExportDisabledProperty
			// follows the export item.
			if (Globals.exportToCSVClass != null) {
                Globals.csvExportDisabledProperty.bind(mnuIExportCSV_WT.disableProperty());
				mnuIExportCSV_WT.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
				mnuIExportTrace_CS.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
				mnuIExportCSV_CS.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                mnuIImportCSV_CustomChs.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
				mnuStatsGridWin.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
			}

			// Disable changing file while streaming.
			if (Globals.streamingInterfaceClass != null) {
				// New and Open are disabled while a stream runs.
				mnuNew.disableProperty().bind(Globals.streamingInterfaceClass.getIsStreamRunningProperty());
				mnuOpen.disableProperty().bind(Globals.streamingInterfaceClass.getIsStreamRunningProperty());
			}

			// Initialise data file.
			DataStorage.getInstance().getDataFormatVersion().initialise();

			// Disable statistics caching flag.
			CacheStats.getInstance().setEnabled(false);
			CacheStats.getInstance().setLive(true);
			boolean isLiveCaching = CacheConfig.isLiveCaching();
			CacheConfig.setIsLiveCaching(isLiveCaching);

			// Set up loop recording.
			LoopRecordingManager.getInstance().initialiseChartWindowController(chartWindowController);
			DataStorage.getInstance().registerStreamStateEvents(chartWindowController);

			// Set up sparse data storage.
			SparseDataStorage.getInstance().initialise();

			// PAM devices get no simple stats window.
			if (virtualDevice.getIdentity().isPAM()) {
				tde.getDeviceInfo().setHasSimpleStatsWindow(false);
			}

			// After building the virtual device, inform the control tab to init the user accessible controls.
			chartWindowController.initRHSTabs();
			
			// Toggle the debug menu based on various control preferences from properties or devel mode
			setupDebugMenu(chartWindowController);

			// Check fixture connected correctly
			ChartWindowController finalChartWindowController = chartWindowController;
			// The fixture is checked only for PAM devices that are not PPM_PAM; an invalid
			// connection raises the no-fixture alert.
			if (virtualDevice.getIdentity().isPAM() && !virtualDevice.getIdentity().isPPM_PAM()) {
				Fixture fixture = virtualDevice.getFixture();
				FixtureProperties fixtureProperties = fixture.getFixtureProperties();
				if (!fixtureProperties.isValidConnection()) {
					Fixture.noFixtureAlert(virtualDevice);
				}
			}

			if (virtualDevice.supportsBreaker()) {
				// Breaker events are annotated only while streaming, at the record at the
				// timeline's maximum extent, with the same start and end record.
				virtualDevice.getBreakerController().setAnnotationConsumer(config -> {
					// Only annotate if streaming.

					boolean streaming = finalChartWindowController.getIsStreamRunningProperty().get();
					if (streaming) {

						WindowLocationManager locationManager = finalChartWindowController.getTimelineWindowLocationManager();

						// Always set the annotation at the far right of the window
						long recordNumber = locationManager.toRecordNumber(locationManager.getMaximumExtent());

						Annotation annotation = new Annotation(config.getAnnotationType(), recordNumber, recordNumber, config.getAnnotationString());
						annotation.setyPosition(config.getVerticalPosition());
						if (config.getMarker() != null) {
							annotation.setUserType(config.getMarker());
						}
						Globals.annotations.add(annotation);
					}
				});
			}

			// Reset recording directory display.
			RecordingDirControl.getInstance().setRecordingDir(AppProperties.getInstance().getArchiveRoot(), true);

		} else {
			tde.win.toFront();
		}
	}

	/**
	 * Construct a VirtualDevice object based on the passed parameters.
	 *
	 * @param tde The tree device entry we are constructing it for.
	 * @param deviceUIController The device UI controller we are using to communicate with the device.
	 *
	 * @return The newly constructed VirtualDevice.
	 */
	private VirtualDevice createVirtualDevice(TreeDeviceEntry tde, DeviceUIController deviceUIController) {
		// Breaker-measurement entries skip the configuration query. Other devices prefer the XML
		// reported by the live device and fall back to the named file in the device config
		// directory.
		VirtualDevice virtualDevice;
		if (tde.isBreakerMeasureDevice) {
			virtualDevice = new BreakerMeasureDevice(tde.device, deviceUIController, ChartMode.LiveIdle, tde.standaloneBreakerSupport);
		} else {
			String liveConfigXML = getLiveConfigurationXML(qpsMainData.qisIO, tde.getDeviceInfo());
			if (liveConfigXML != null) {
				virtualDevice = new VirtualDevice(tde.device, deviceUIController, liveConfigXML, ChartMode.LiveIdle);
			} else {
				String xmlFileName = tde.getDeviceInfo().getXMLFileName();
				virtualDevice = new VirtualDevice(tde.device, deviceUIController, CommonFiles.getApplicationDeviceConfigPath(), xmlFileName, ChartMode.LiveIdle);
			}
		}
		return virtualDevice;
	}

	/**
	 * Restarts only for a real switch: a device connection restarts when changing connection or
	 * coming from a recording, and a recording restarts when changing recording or coming from a
	 * connection. Restarts pass either the raw device string or the .qps file of the previous user
	 * directory, with empty VM arguments.
	 */
	private void restart(boolean isDeviceConnection, QPSStateChange qpsStateChange) {
		boolean restart = false;
		if (isDeviceConnection) {
			// Restart if we are coming from archive (switching _from_ archive to connection) or changing connections
			if (qpsStateChange.isChangingConnection() || qpsStateChange.isChangingFromArchiveToConnection()) {
				restart = true;
			}
		} else {
			// Restart if we are coming from a device connection (switching _from_ connection to archive) or changing archives
            if (qpsStateChange.isChangingArchive() || qpsStateChange.isChangingFromConnectionToArchive()) {
				restart = true;
			}
		}

		if (restart) {
			RestartQPS restartQPS;
			if (isDeviceConnection) {
				String deviceString = Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString();
				List<String> vmArgs = new ArrayList<>();
				restartQPS = new RestartQPS(this, deviceString, vmArgs);

			} else {
				String recDir = AppProperties.getInstance().getPreviousUserDirectory();
				File recFile = QPSFile.qpsFile(recDir);
				List<String> vmArgs = new ArrayList<>();
				restartQPS = new RestartQPS(this, recFile, vmArgs);
			}

			restartQPS.restart();
		}
	}

	/**
	 * Shuts down any live device, then builds a breaker controller whose commands are sent through
	 * QIS prefixed with the raw device string; "dev" plus "x?" is sent as "dev x?".
	 */
	private void openBreakerStandaloneWindow(QISIOServer qisIO, String rawDeviceString, BreakerSupport breakerSupport) {
		if (device != null) {
			// Close streams and help file management
			VirtualDevice virtualDevice = device.getVirtualDevice();
			virtualDevice.shutdown();
			closeConnection();
		}

		Function<String, DeviceResponseObject> commandExecutor = command -> {
			CmdStruct cmdStruct = new CmdStruct(rawDeviceString + " " + command);
			qisIO.executeCommand(cmdStruct);
			return new DeviceResponseObject(cmdStruct);
		};
		ErrorListener breakerErrorListener = error -> UserMessageDialog.showError("Breaker Error", error,
				UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
				UserMessageDialog.NotificationBehaviour.ACTIVE);
		HardwareBreakerController breakerController = new HardwareBreakerController(commandExecutor, breakerSupport, breakerErrorListener);
		// Initialisation runs asynchronously, off the caller's thread; a failure is only logged
		// and the window is still shown.
		CompletableFuture.runAsync(() -> {
			try {
				breakerController.initialize();
			} catch (Exception e) {
				LOGGER.error("Failed to initialize breaker controller", e);
			}
		});

		// The first callback reopens the connection screen as a new connection; the second shuts
		// down on the FX thread, logging any error.
		breakerOnlyMain = new BreakerOnlyMain(breakerController, () -> {
			qpsMainData.ccsData.launchType = CCSData.LaunchType.NEW_CONNECTION;
			showCCS();
		}, () -> {
			JavaFXUtilities.runOnFxThread(() -> {
				try {
					shutdown();
				} catch (Exception e) {
					LOGGER.error("Error during shutdown", e);
				}
			});
		});
		breakerOnlyMain.show();
	}

	/**
	 * Records the state change, shuts down and clears any live device, resets loop recording,
	 * fills sparse intervals for versions 2.1 and 2.2, and for an entry without a window builds
	 * the chart window, menus and recording directory. layoutTabs finishes the setup later.
	 */
	private void openRecordingView(TreeFileEntry tfe) {
		AppState.getInstance().setToArchiveView();

		QPSStateChange qpsStateChange = Globals.qpsStateChange;
		// Example: after a live device, the state becomes CHANGING_CONNECTION_TO_ARCHIVE.
		if (!Globals.qpsStateChange.isInitial() && (Globals.qpsStateChange.isChangingConnection() || Globals.qpsStateChange.isNewConnection() || Globals.qpsStateChange.isChangingFromArchiveToConnection())) {
			qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
		}

		// Clean if switching between a device and archive file.
		if (device != null) {
			qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
			// Close streams and help file management
			VirtualDevice virtualDevice = device.getVirtualDevice();
			virtualDevice.shutdown();
			closeConnection();
			device = null;
		}

		// Reset loop timeline when loading a new Recording.
		if (LoopRecordingManager.getInstance().isEnabled()) {
			LoopRecordingManager.getInstance().resetTimeline();
		}

		// Populate the sparse data intervals for data format versions 2.1 and 2.2.
		DataFormatVersion dfVersion = DataStorage.getInstance().getDataFormatVersion();
		double versionNumber = dfVersion.getDataStorageVersion();
		// Only data format versions 2.1 and 2.2 have sparse intervals filled from the data files
		// in the recording directory.
		if (versionNumber == 2.1d || versionNumber == 2.2d) {
			// Make sure the SparseDataStorage instance is initialised.
			SparseDataStorage.getInstance().initialise();

			File recDir = new File(tfe.alias);
			List<FileProperties> dataFiles = Archive.dataFiles(recDir);
			SparseDataStorage.getInstance().populateIntervals(recDir, versionNumber, dataFiles);
		}

		if (tfe.win == null) {
			// If no persistent data for this device or archive, create new one and set the gui stats on it.
			checkPersistentData(tfe);

			// Build up controlled UI.
			tfe.win = new ChartWindow(tfe, tfe.chartWindowPersistentData);
			mainBorderPane.setCenter(tfe.win.pane);
			mainBorderPane.layout();

			// Set up menu and sub menu.
			removeMenuItemBinds();
			// In the recording view exports are on, Save and the new-recording import are off, and
			// the device items are off.
			mnuStatsGridWin.setDisable(false);
			mnuIExportCSV_WT.setDisable(false);
			mnuIExportTrace_CS.setDisable(false);
			mnuIExportCSV_CS.setDisable(false);
            mnuIImportCSV_CustomChs.setDisable(false);
			mnuIImportCSV_NewRecording.setDisable(true);
			subMenuImport.setDisable(false);
			subMenuExport.setDisable(false);
			mnuSave.setDisable(true);
			mnuNew.setDisable(false);
			mnuOpen.setDisable(false);

			// Disable the device menu items.
			mnuDeviceDefaultState.setDisable(true);
			mnuDeviceDefaultFactory.setDisable(true);
			mnuDeviceResetFaults.setDisable(true);
			mnuDeviceProperties.setDisable(true);

            mnuRecordingProperties.setDisable(false);
            mnuStreamProperties.setDisable(true);

            toolsImportCSVNewRecordingMenuItem.setDisable(true);

					ChartWindowController chartWindowController = tfe.win.getChartWindowController();
			chartWindowController.initRHSTabs();

			// Toggle the debug menu based on various control preferences from properties or devel mode
			setupDebugMenu(chartWindowController);

			String recordingDir = tfe.alias; 	// Get the recording directory.
			// layoutTabs reads this later, so it must run after this method.
			recordingDirectory = recordingDir;	// Save it for use by layoutTabs().

			// Read stats.txt file in recording directory.
			Archive.readStatsFile(recordingDir);
			// Mark trace loading as starting.
			AppState.getInstance().setToComplete(AppState.AppPhase.TRACE_LOADING_STARTING);
			// Set recording directory in the control tab.
			RecordingDirControl.getInstance().setRecordingDir(recordingDir, false);
			LOGGER.info("Trace loading starting");
		} else {
			tfe.win.toFront();
		}
	}

	/**
	 * Builds an ArchivedDevice from the directory saved by openRecordingView, stores its
	 * configuration and lays out the left-hand tabs on the current chart controller.
	 */
	public void layoutTabs() {
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		ArchivedDevice archivedDevice = new ArchivedDevice(recordingDirectory, ChartMode.Archive);
		setArchiveConfig(archivedDevice.getArchiveConfig());
		chartWindowController.setVirtualDevice(archivedDevice);
		archivedDevice.layoutLHSTabs(chartWindowController);
	}

	public DeviceConfigurationArchive getArchiveConfig() {
		return configArcive;
	}

	public void setArchiveConfig(DeviceConfigurationArchive configArchive) {
		this.configArcive = configArchive;
	}

	/**
	 * The tools menu is visible only when developer tools are shown.
	 */
	private void setupToolsMenu(ChartWindowController chartWindowController) {
		if (DebugUtil.isShowDevTools()) {
			toolsMenu.setVisible(true);
		} else {
			toolsMenu.setVisible(false);
		}
	}

	/**
	 * The debug menu shows when developer tools or performance controls are on. The performance
	 * window is built only when performance controls are on. The device performance window is
	 * built only with developer tools for a live PAM device, never for an ArchivedDevice;
	 * otherwise its item is hidden.
	 */
	private void setupDebugMenu(ChartWindowController chartWindowController) {
		boolean showDebugMenu = (DebugUtil.isShowDevTools() || DebugUtil.isShowPerformanceControls());

		if (DebugUtil.isShowPerformanceControls()) {
			performanceControlsWindow = new PerformanceControlsWindow(
					chartWindowController.updateMinDelayPeriodSecondsProperty(), chartWindowController.pauseAllReadsProperty(), chartWindowController.pauseMainChartReadsProperty(),
					chartWindowController.mainChartReadMinDelayMsProperty(), chartWindowController.pauseTimelineReadsProperty(), chartWindowController.timelineReadMinDelayMsProperty(),
					chartWindowController.allowSimultaneousReadsProperty(), chartWindowController.statSampleCountProperty(),
					chartWindowController.getMainChartUIStats(), chartWindowController.getTimelineChartUIStats(), chartWindowController.getOverallUpdateLoop(),
					chartWindowController.getWriteStats(), chartWindowController.isLiveConnection(), chartWindowController.getIsStreamRunningProperty());

			debugPerformanceMenuItem.setOnAction((event) -> performanceControlsWindow.show());
		}

        VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
        if (DebugUtil.isShowDevTools() && virtualDevice != null && !(virtualDevice instanceof ArchivedDevice) && virtualDevice.getIdentity().isPAM()) {
            devicePerformanceControlsWindow = new DevicePerformanceControlsWindow(chartWindowController);

            devicePerformanceMenuItem.setOnAction((event) -> devicePerformanceControlsWindow.show());
            devicePerformanceMenuItem.setVisible(true);
        } else {
            // Hide the menu item as it won't do anything
            devicePerformanceMenuItem.setVisible(false);
        }

		debugMenu.setVisible(showDebugMenu);
	}
}
