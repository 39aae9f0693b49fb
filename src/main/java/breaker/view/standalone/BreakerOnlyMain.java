/*
 * Builds and runs a standalone, non-modal window for one breaker device. The constructor loads the
 * FXML layout and its controller, adds stylesheets and a fixed size, then fills a four-column grid
 * of titled panels, a status bar and the menu actions, all sharing one BreakerController. show()
 * brings the window forward and marks the measurement panel visible. close() tears down the
 * controls window and the measurement cycle before closing the stage, and shutdown() also runs the
 * caller's close callback off the JavaFX thread. The constructor creates a Stage, so it must run
 * on the JavaFX application thread.
 */
package breaker.view.standalone;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.chartWindow.tabPanes.TabTitleBox;
import application.qpsMain;
import application.userMessages.UserMessageIndicatorButton;

import breaker.controller.BreakerController;
import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;
import breaker.view.lane.LanePanel;
import breaker.view.measurement.MeasurementPanel;
import breaker.view.powerinject.PowerInjectionSyncPanel;
import breaker.view.signals.SourcesPanel;
import breaker.view.triggering.TriggeringPanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import properties.AppProperties;

import utils.DebugUtil;
import utils.CommonFiles;
import utils.FileUtils;
import utils.Utilities;
import utils.javafx.QTooltip;

public class BreakerOnlyMain {
    private static final Logger LOGGER = Logger.getLogger(BreakerOnlyMain.class.getName());

    /**
     * Shared by the root pane and the grid so both paint the same background; the value is a
     * looked-up color, so it only takes effect if one of the scene's stylesheets defines that
     * name.
     */
    private static final String BACKGROUND_STYLE = "-fx-background-color : -fx-quarch-color-002;";

    private final Stage stage;
    private final BreakerOnlyMainLayout layout;
    private final BreakerController breakerController;

    /**
     * Kept as a field because the config-button handler created with it reads it back to anchor
     * the popover.
     */
    private TabTitleBox tabTitleBox;

    /**
     * Run synchronously on the JavaFX thread from the New Connection menu item.
     */
    private final Runnable onNewConnectionRunnable;
    /**
     * Run asynchronously by shutdown() once the window has closed.
     */
    private final Runnable onCloseRunnable;

    /**
     * Both are assigned in initMainUI and used later by show() and close(), so they rely on the
     * constructor having run initMainUI.
     */
    private MeasurementPanel measurementPanel;
    private BreakerControlsWindow breakerControlsWindow;

    public BreakerOnlyMain(BreakerController breakerController, Runnable onNewConnectionRunnable, Runnable onCloseRunnable) {
        this.breakerController = breakerController;
        this.onNewConnectionRunnable = onNewConnectionRunnable;
        this.onCloseRunnable = onCloseRunnable;

        URL url = BreakerOnlyMain.class.getResource("/breaker/view/standalone/BreakerOnlyMainLayout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A default class loader is set only when none exists, so one configured elsewhere in the
        // application is not replaced.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

        // The location is set even though the FXML is read from a stream, so relative references
        // inside the file resolve against its URL.
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        AnchorPane pane;
        try (InputStream fxmlStream = url.openStream()) {
            pane = fxmlLoader.load(fxmlStream);
            Scene scene = new Scene(pane);
            // Each resource name resolves relative to the package of the class it is called on, so
            // these sheets come from two different packages.
            scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);

            if (Globals.windowTitleBase != null) {
                stage.setTitle(Globals.windowTitleBase);
            }

            stage.setScene(scene);
            // JavaFX requires initOwner and initModality to be called before the stage is first
            // shown.
            stage.initOwner(Globals.primaryStage);
            stage.initModality(Modality.NONE);
            stage.setWidth(1200);
            stage.setHeight(600);
            // The controller is the BreakerOnlyMainLayout whose @FXML fields are now injected;
            // every init step below reads from it.
            layout = fxmlLoader.getController();
        } catch (IOException e){
            LOGGER.severe("Failed to get layout for BreakerControls");
            // The final fields stage and layout are assigned only inside the try, so the catch
            // must throw; construction fails outright instead of leaving a half-built window.
            throw new IllegalStateException("Could not create Breaker Controls window");
        }

        // Closing from the title bar behaves like the Exit menu, including running the close
        // callback.
        stage.setOnCloseRequest(event -> shutdown());

        // These tab styles are added to the scroll pane's subtree only, not to the whole scene.
        String stylesheet = getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
        layout.mainContentScroll.getStylesheets().add(stylesheet);

        pane.setStyle(BACKGROUND_STYLE);

        // BorderStroke.DEFAULT_WIDTHS gives a one-pixel white line on every side.
        pane.setBorder(new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));

        // initMainUI must run before show() or close() can be used, since it creates the
        // measurement panel and controls window they touch.
        initMainUI();
        initStatusBar();
        initMenuBar();
    }

    /**
     * Lays every panel out in row 0, moving one column right per group; each titled pane is
     * non-animated and non-collapsible so the layout stays fixed.
     */
    private void initMainUI(){
        GridPane mainPane = new GridPane();
        mainPane.setPadding(new Insets(10, 10, 10, 10));
        mainPane.setHgap(10);
        mainPane.setVgap(10);
        mainPane.setStyle(BACKGROUND_STYLE);

        int row = 0;
        int column = 0;

        // One controls window is shared by the sources and hot-swap panels and is closed again in
        // close().
        breakerControlsWindow = new BreakerControlsWindow(breakerController, stage);

        SourcesPanel sourcesPanel = new SourcesPanel(breakerController, breakerControlsWindow);
        TitledPane sourcesTitledPane = new TitledPane("Signals and Sources", sourcesPanel.getPane());
        sourcesTitledPane.setAnimated(false);
        sourcesTitledPane.setCollapsible(false);

        HotSwapPanel hotSwapPanel = new HotSwapPanel(breakerController, breakerControlsWindow, true);
        TitledPane hotSwapTitledPane = new TitledPane("Hot-Swap", hotSwapPanel.getPane());
        hotSwapTitledPane.setAnimated(false);
        hotSwapTitledPane.setCollapsible(false);

        // Add sourcesTitledPane and hotSwapTitledPane to first column
        VBox firstColumnVBox = new VBox(sourcesTitledPane, hotSwapTitledPane);
        firstColumnVBox.setSpacing(10);
        mainPane.add(firstColumnVBox, column, row);
        column++;

        GlitchingPanel glitchingPanel = new GlitchingPanel(breakerController);
        TitledPane glitchingTitledPane = new TitledPane("Signal Glitching", glitchingPanel.getPane());
        glitchingTitledPane.setAnimated(false);
        glitchingTitledPane.setCollapsible(false);

        // Add LanePanel below GlitchingPanel in same column
        LanePanel lanePanel = new LanePanel(breakerController);
        TitledPane laneTitledPane = new TitledPane("Lane Width", lanePanel.getPane());
        laneTitledPane.setAnimated(false);
        laneTitledPane.setCollapsible(false);

        VBox secondColumnVBox = new VBox(glitchingTitledPane, laneTitledPane);
        secondColumnVBox.setSpacing(10);
        mainPane.add(secondColumnVBox, column, row);
        column++;

        // Triggering panel, next column
        TriggeringPanel triggeringPanel = new TriggeringPanel(breakerController);
        TitledPane triggeringTitledPane = new TitledPane("Triggering", triggeringPanel.getPane());
        triggeringTitledPane.setAnimated(false);
        triggeringTitledPane.setCollapsible(false);

        // Power Injection Sync panel
        PowerInjectionSyncPanel powerInjectionSyncPanel = new PowerInjectionSyncPanel(breakerController);
        TitledPane powerInjectSyncTitledPane = new TitledPane("Power Injection Sync", powerInjectionSyncPanel.getPane());
        powerInjectSyncTitledPane.setAnimated(false);
        powerInjectSyncTitledPane.setCollapsible(false);

        VBox thirdColumnVBox = new VBox(triggeringTitledPane, powerInjectSyncTitledPane);
        thirdColumnVBox.setSpacing(10);
        mainPane.add(thirdColumnVBox, column, row);
        column++;

        // Breaker Measurements panel
        measurementPanel = new MeasurementPanel(breakerController, null);
        // The title is empty; the handler opens the measurement settings popover on the box's
        // config button and must return a value, so it returns null.
        tabTitleBox = new TabTitleBox("",
                "View basic measurements from the breaker", "Breaker measurement settings", event -> {
                    measurementPanel.getMeasurementPanelPopOver().show(tabTitleBox.getConfigButton());
                    return null;
                });

        VBox innerMeasurePanel = new VBox(tabTitleBox.titleBorderPane(), measurementPanel.getNode());
        innerMeasurePanel.setSpacing(10);
        TitledPane measurementTitledPane = new TitledPane("Breaker Measurements", innerMeasurePanel);
        measurementTitledPane.setAnimated(false);
        measurementTitledPane.setCollapsible(false);

        VBox fourthColumnVBox = new VBox(measurementTitledPane);
        fourthColumnVBox.setSpacing(10);
        mainPane.add(fourthColumnVBox, column, row);
        // The panel is marked visible as soon as it is placed; show() repeats this and close()
        // reverses it.
        measurementPanel.onChangeVisible(true);
        column++;

        // After four increments column is 4, so exactly four constraints are added, one per
        // column; at 250 px each plus three 10 px gaps and 20 px of padding, the grid needs 1050
        // px, under the 1200 px stage width.
        for (int i = 0; i < column; i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setMinWidth(250);
            columnConstraints.setHgrow(Priority.ALWAYS);

            mainPane.getColumnConstraints().add(columnConstraints);
        }

        layout.mainContentScroll.setContent(mainPane);
    }

    private void initStatusBar(){
        ToolBar bottomBar = layout.bottomButtonBar;

        // The connection type is the prefix of the connected device, e.g. "TCP" in "TCP::QTL2100-01-001".
        String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
        // Anything without the separator, including null, is reported as USB; the prefix is
        // upper-cased, so a lower-case "tcp" prefix also yields TCP.
        String conType = connectedDevice != null && connectedDevice.contains("::")
                ? connectedDevice.substring(0, connectedDevice.indexOf("::")).toUpperCase() : "USB";
        // Only TCP gets the LAN icon; every other prefix shows the USB icon, while the tooltip
        // still names the actual prefix.
        String icon = conType.equals("TCP") ? "/application/icons/lan-icon.png" : "/application/icons/usb-icon.png";
        // Scaled to 20 by 20 with the aspect ratio preserved and smooth filtering.
        Image connectionTypeImage = new Image(this.getClass().getResource(icon).toExternalForm(), 20, 20, true, true);
        ImageView connectionTypeImageView = new ImageView(connectionTypeImage);
        Button connectionTypeButton = new Button();
        connectionTypeButton.setGraphic(connectionTypeImageView);
        connectionTypeButton.setOnAction(e -> {

        });

        connectionTypeButton.setTooltip(new QTooltip("Device Connected Over: " + conType));
        // Disabled so it acts as a status indicator rather than an action.
        connectionTypeButton.setDisable(true);
        bottomBar.getItems().add(connectionTypeButton);

        // Added after the connection button, so it appears to its right in the toolbar.
        UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
        bottomBar.getItems().add(userMessageIndicatorButton.getNode());

    }

    /**
     * Wires each menu item; both Exit and the window close request go through shutdown(), and
     * Device Properties is always disabled in this window.
     */
    private void initMenuBar() {
        layout.mnuDeviceProperties.setDisable(true);
        layout.mnuNewConnection.setOnAction(event -> onNewConnectionRunnable.run());
        layout.mnuExit.setOnAction(event -> shutdown());

        layout.mnuPreferences.setOnAction(event -> PreferencesWindow.showWindow());

        layout.menuHelpAbout.setOnAction(event -> AboutDialog.showWindow());

        // Opens the user manual in the system browser.
        layout.menuHelpOpenDocQPSAutomationManual.setOnAction(event -> Utilities.startBrowser("https://vendor.example/file/power-studio-user-manual"));
        layout.menuHelpOpenDocCommandReference.setOnAction(event -> {
            String file = null;
            try {
                // The command reference is the one beside the program, as the connection window
                // opens it. MalformedURLException is rethrown unchecked because an event handler
                // cannot throw checked exceptions.
                file = new File(CommonFiles.getApplicationDirectoryPath(), "qps-command-reference.html").toURI().toURL().toString();
                Utilities.startBrowser(file);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        });

        layout.menuHelpWhatsNew.setOnAction(event -> WhatsNewWindow.showWindow());

        layout.menuHelpUpdates.setOnAction(event -> CheckForUpdatesDialog.showWindow());

        layout.mnuLogViewer.setOnAction(event -> AppProperties.getInstance().getQpsLogviewer().launchLogviewer(false));
        layout.mnuLogDir.setOnAction(event -> FileUtils.openLogDirectoryInExplorer());

        layout.mnuResetDeviceDefault.setOnAction(event -> onDeviceResetDefault());
        layout.mnuResetDeviceFactory.setOnAction(event -> onDeviceResetFactory());

        // Only the visibility changes; the log viewer handler stays attached either way.
        if (!DebugUtil.isShowDevTools()) {
            layout.mnuLogViewer.setVisible(false);
        }
    }

    /**
     * centerOnScreen runs before show so the window appears already placed, and toFront raises it
     * if it was behind others.
     */
    public void show() {
        stage.centerOnScreen();
        stage.show();
        stage.toFront();
        measurementPanel.onChangeVisible(true);
    }

    /**
     * Releases resources in order: the controls window, then the measurement panel's visibility
     * and cycle, and only then the stage; unlike shutdown(), the close callback is not run.
     */
    public void close() {
        breakerControlsWindow.close();

        measurementPanel.onChangeVisible(false);
        measurementPanel.doStopCycle();

        stage.close();
    }

    public void shutdown() {
        close();

        // runAsync uses the common fork-join pool, so shutdown() returns at once and any JavaFX
        // work in the callback has to be handed back to the JavaFX thread.
        CompletableFuture.runAsync(onCloseRunnable);
    }

    /**
     * Asks for confirmation and resets to default state only on an explicit YES; any other result,
     * including an empty one, leaves the device unchanged.
     */
    private void onDeviceResetDefault() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(stage);
        alert.setTitle("Confirm Resetting of the Device to Default State");
        alert.setHeaderText("Confirm the resetting of the device.");
        alert.setContentText("Are you sure you want to reset the device?");

        // The CONFIRMATION alert's stock OK and Cancel buttons are replaced with YES and NO.
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        // Making NO the default means pressing Enter declines the reset.
        noButton.setDefaultButton(true);

        Optional<ButtonType> option = alert.showAndWait();
        if (option.isPresent()) {
            if (option.get() == ButtonType.YES) {
                breakerController.resetDeviceDefaultState();
            }
        }
    }

    /**
     * Same confirmation flow as onDeviceResetDefault, with a note about LAN settings and a
     * factory-reset call instead.
     */
    private void onDeviceResetFactory(){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(stage);
        alert.setTitle("Confirm Resetting of the Device to Factory Settings");
        alert.setHeaderText("Confirm the resetting of the device.");
        alert.setContentText("Are you sure you want to reset the device?\n\n" +
                "Note that resetting the device to factory settings may require the LAN settings to be reset.");

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);

        Optional<ButtonType> option = alert.showAndWait();
        if (option.isPresent()) {
            if (option.get() == ButtonType.YES) {
                breakerController.resetDeviceFactoryState();
            }
        }
    }
}
