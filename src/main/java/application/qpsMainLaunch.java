/*
 * Starts the JavaFX desktop application and ties its global state together before the main window
 * shows. init applies the application-wide stylesheet and, on macOS, the dock icon, all before
 * start runs. start records the startup phase and calls preLaunchSetup. preLaunchSetup logs the
 * arguments, starts the telnet control server, queues the startup alert and the disk check, parses
 * the command line into qpsMainData.cmdLineArgs, and sets up logging, the exception handler, the
 * archive paths and global data. start then checks the parsed arguments, loads qpsMain.fxml,
 * publishes the stage, root and controller through Globals, and wires the shutdown handling. Last,
 * it restores the window geometry and runs the recording cleanup.
 */
package application;

import appBase.IconsFX;

import application.recordingCleanup.RecordingCleanup;
import application.userMessages.UserMessageDialog;

import com.quarch.qc.utils.OS;
import com.quarch.qc.utils.Utilities;

import externalInterface.TelnetServer;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.AppState;
import properties.StartupCheck;

import utils.CommonFiles;
import utils.DebugUtil;

public class qpsMainLaunch extends Application {

    private static final Logger LOGGER = LoggerFactory.getLogger(qpsMainLaunch.class);


    @Override
    public void init() throws Exception  {

        // The stylesheet URL is kept in Globals so other code can reach it, and
        // setUserAgentStylesheet applies it to every window the application opens.
        Globals.applicationStyleSheet = this.getClass().getResource("/appBase/AppStyleSheet.css");
        setUserAgentStylesheet(Globals.applicationStyleSheet.toString());

        // Runs in init, so the dock icon is in place before start creates any window.
        initialiseMacDockIcon();

    }

    @Override
    public void start(final Stage primaryStage)  {

        // Marks the phase before anything else, so later phase checks see that startup has begun.
        AppState.getInstance().setToComplete(AppState.AppPhase.STARTING_QPS);
        AppProperties appProperties = AppProperties.getInstance();
        LOGGER.info("QPS is starting");
        // Must run before the checks below, because it fills qpsMainData.cmdLineArgs and sets the
        // log viewer path they read.
        preLaunchSetup();

        try {

            primaryStage.setMinHeight(200);
            primaryStage.setMinWidth(200);

            // These checks depend on preLaunchSetup having already parsed the arguments. Both exit
            // with a non-zero status on error.
            if (qpsMainData.cmdLineArgs.contains_open() && !qpsMainData.cmdLineArgs.isValidOpen()) {
                System.err.println(qpsMainData.cmdLineArgs.getErrMsg());
                System.exit(1);
            }

            if (qpsMainData.cmdLineArgs.contains_logviewer_dir()) {
                String logViewDir = appProperties.getQpsLogviewer().getLogviewerFilePath();
                // The directory here is the one initialiseLogging stored from the saved log viewer
                // setting.
                File jarFile = new File(logViewDir, "olv-exec.jar");

                if (!jarFile.exists()) {
                    System.err.println("-logviewer: olv-exec.jar not found in the specified directory");
                    // This exit and the one above happen before the shutdown hook is registered
                    // further down, so doShutdownTasks does not run on these paths.
                    System.exit(1);
                }

                appProperties.getQpsLogviewer().launchLogviewer(true);

            }

            // Clearing first keeps the shared icon list from holding duplicates if it was filled
            // earlier.
            Globals.applicationIcons.clear();
            Globals.applicationIcons.addAll(IconsFX.getAppIcons());

            Globals.primaryStage = primaryStage;

            primaryStage.getIcons().addAll(Globals.applicationIcons);

            URL url = this.getClass().getResource("qpsMain.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(url);
            // Sets a class loader only when none is set, so one already configured elsewhere is
            // kept.
            if (FXMLLoader.getDefaultClassLoader() == null) {
                FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
            }
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            AnchorPane root = fxmlLoader.load();
            Globals.root = root;

            // The controller only exists once load has returned, so it cannot be fetched earlier.
            qpsMainController mainController = fxmlLoader.getController();
            Globals.qpsMainController = mainController;
            mainController.initialise();
            // The hook reads the controller through Globals at JVM exit, so it covers any
            // System.exit from here on as well as a normal exit.
            Runtime.getRuntime().addShutdownHook(new Thread(
                    () -> Globals.qpsMainController.doShutdownTasks()));

            // On a window close request, this marks the phase, saves the window position and size
            // while the stage still holds them, and then asks the controller to shut down.
            primaryStage.setOnCloseRequest(new EventHandler<>() {

                @Override
                public void handle(WindowEvent we) {
                    AppState.getInstance().setToComplete(AppState.AppPhase.STAGE_CLOSING);
                    LOGGER.debug("Stage is closing");
                    setClosingWindowProperties(primaryStage);
                    mainController.shutdown();
                }
            });

            Scene scene = new Scene(root);

            // A missing application.css throws here. The catch below logs the exception and exits,
            // and the scene is never set.
            scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
            primaryStage.setScene(scene);

            // Runs after setScene so the saved size and position apply to a window that already
            // has its content.
            setOpeningWindowProperties(primaryStage);

            ApplicationMouseAndKeyListener mouseListener = new ApplicationMouseAndKeyListener();
            mouseListener.setEnabled(true);

            // Runs last, once the UI is built, and returns at once if an exit has already been
            // requested.
            recordingCleanup();

        } catch (Exception e) {
            LOGGER.error("Error loading the main application UI", e);
            System.exit(1);
        }

    }

    /**
     * Lists each stored startup issue as "timestamp message" on its own line, shows them in one
     * warning dialog, and clears them so they are not shown again. It does nothing when the list
     * is empty. Because start runs on the FX thread, the queued task only runs after start
     * returns.
     */
    public void displayStartupAlert() {

        Platform.runLater(() -> {
            StringBuilder alertContent = new StringBuilder();

            List<StartupCheck> startupChecks = AppProperties.getInstance().getStartupChecks();
            if (!startupChecks.isEmpty()) {
                for (StartupCheck check : startupChecks) {
                    alertContent.append(check.getTimeStamp()).append(" ").append(check.getMessage()).append("\n");
                    LOGGER.warn(check.getMessage());
                }

                UserMessageDialog.showWarning("There were issues during startup", alertContent.toString());
                AppProperties.getInstance().clearStartupChecks();
            }
        });
    }

    /**
     * Compares the usable space under the archive root with the configured minimum. Below the
     * minimum it shows an error dialog. Below 110% of the minimum it raises only a notification,
     * because the warning uses DO_NOT_SHOW. Example with a minimum of 1,000,000,000 bytes:
     * 900,000,000 gives the error, 1,050,000,000 gives the warning, and 1,200,000,000 returns with
     * nothing logged.
     */
    private void checkFreeDiskSpace() {
        Platform.runLater(() -> {

            AppProperties appProperties = AppProperties.getInstance();

            File f = new File(appProperties.getArchiveRoot());
            // A missing archive root skips the check. verifyArchiveRoot replaces such a path
            // during setup, but this task is queued before that.
            if (!f.exists()) {
                return;
            }

            long freeBytes = f.getUsableSpace();

            boolean lowSpace = freeBytes < appProperties.getMinimumFreeSpace();

            String msg = null;

            if (lowSpace) {
                msg = "The disk space limit has been reached, and may interfere with recording.";
                UserMessageDialog.showError("Low Disk Space", msg,
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                        UserMessageDialog.NotificationBehaviour.ACTIVE);
            } else if (freeBytes < appProperties.getMinimumFreeSpace() * 1.1) {
                msg = "The disk space is low, and may interfere with recording.";
                UserMessageDialog.showWarning("Low Disk Space", msg,
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
                        UserMessageDialog.NotificationBehaviour.ACTIVE);
            } else {
                return;
            }

            LOGGER.warn(msg);
        });

    }

    /**
     * Do the stuff that needs to occur before the Application start() method completes.
     *
     */
    private void preLaunchSetup() {

        // Save the command line arguments
        Application.Parameters params = this.getParameters();
        List<String> rawArgs = params.getRaw();
        String[] mainArgs = Utilities.toStringArray(rawArgs);
        // Joins the arguments with commas for the log only. An empty join means no arguments were
        // given.
        String mainArgsStr = String.join(",", mainArgs);
        if (mainArgsStr.isEmpty()) {
            mainArgsStr = "NONE SPECIFIED";
        }
        LOGGER.info("Command-line arguments: {}", mainArgsStr);


        // Start the control server
        startControlServer();

        // Report any issues recorded during startup and check the free disk space
        displayStartupAlert();
        // These two calls only queue work on the FX thread, so they run after command-line parsing
        // even though they come first here.
        checkFreeDiskSpace();


        // Read the command line arguments
        qpsMainData.cmdLineArgs = new CommandLineArgs(mainArgs);
        // A false result exits the process. With an error message it prints the message and the
        // help text and exits with status 1. Without one it exits with status 0.
        boolean ok = qpsMainData.cmdLineArgs.parse();

        if (!ok) {

            if (!qpsMainData.cmdLineArgs.getErrMsg().isEmpty()) {

                System.err.println(qpsMainData.cmdLineArgs.getErrMsg());
                qpsMainData.cmdLineArgs.printHelp();
                System.exit(1);
            }
            System.exit(0);
            return;
        }

        AppProperties appProperties = AppProperties.getInstance();

        initialiseLogging();

        // With implicit exit off, closing the last window does not stop the JavaFX runtime, so the
        // close handler and the controller's shutdown must end the process.
        Platform.setImplicitExit(false);

        // Handle any unexpected exceptions that reach the handler without being caught.
        initialiseUncaughtExceptionHandler();

        // Ensure that the root archive recording directory exists
        verifyArchiveRoot();

        //Initialise remaining global data
        qpsMainData.initialise();

        AppState.getInstance().setToComplete(AppState.AppPhase.LAUNCHING);
        LOGGER.info("Launching QPS");

        DebugUtil.debugMsgln("Calling Launch()");
        // Font sizes are applied from the saved fonts XML before start builds the UI, so the FXML
        // loads with them in place.
        appProperties.getAppFonts().setFontSizes(appProperties.getAppFontsXml());

    }

    /**
     * Restores the saved window position and size, or maximises the window.
     *
     * @param primaryStage the main application window
     */
    private void setOpeningWindowProperties(Stage primaryStage) {

        AppProperties appProperties = AppProperties.getInstance();

        // The "Open in Full Screen" setting leads to the maximised window below, not to JavaFX
        // full-screen mode.
        boolean isFullscreen = appProperties.getWindowBehaviourOnStartup().equals("Open in Full Screen");

        // The 800x600 default is used only when reading the saved values throws
        // NumberFormatException.
        int[] xywh = {0,0,800,600};
        try {
            xywh = appProperties.getClosingWindowProperties();
        } catch (NumberFormatException exception) {
            LOGGER.warn("Error loading previously saved window dimensions", exception);
        }

        // Saved geometry is used only for a non-negative origin and a positive size. For example,
        // {-10, 50, 1024, 768} fails the x test, so the window is maximised instead.
        if (xywh[0] >=0 && xywh[1] >=0 && xywh[2] > 0 && xywh[3] > 0 && !isFullscreen) {
            primaryStage.setX(xywh[0]);
            primaryStage.setY(xywh[1]);
            primaryStage.setWidth(xywh[2]);
            primaryStage.setHeight(xywh[3]);
        } else {
            primaryStage.setMaximized(true);
        }
    }

    private void setClosingWindowProperties(Stage primaryStage) {

        AppProperties.getInstance().setClosingWindowProperties(primaryStage);

    }

    /**
     * Ensure that the archive root directory exists
     */
    private void verifyArchiveRoot() {
        AppProperties appProperties = AppProperties.getInstance();
        File f = new File(appProperties.getArchiveRoot());
        // A missing archive root is replaced with the default recording path and saved back to the
        // properties.
        if (!f.exists()) {
            String archiveRoot = CommonFiles.getDefaultRecordingPath().toString();
            appProperties.setArchiveRoot(archiveRoot);
        }

        // Recordings start in the archive root; the file directory falls back to it if missing
        appProperties.setNextRecordingRootPath(appProperties.getArchiveRoot());
        f = new File(appProperties.getFileDirectory());
        if (!f.exists()) {
            appProperties.setFileDirectory(appProperties.getArchiveRoot());
        }

    }

    private void recordingCleanup() {

        if (qpsMainData.ccsData.exitRequested) {
            return;
        }

        // Cleanup runs only when its notification preference is enabled, and it scans the
        // preferred recording directory.
        if (AppProperties.getInstance().getNotifications_recordingCleanup()) {
            RecordingCleanup recordingCleanup = new RecordingCleanup(
                    AppProperties.getInstance().getRecordingDirectoryPreference());
            recordingCleanup.cleanup();
        }

    }




    /**
     * The headless property is set before the toolkit and graphics environment are first touched,
     * because AWT reads it when they initialise. The call to isHeadless then reports the mode that
     * took effect.
     */
    private void dealWithHeadless() {

        System.setProperty("java.awt.headless", "true");

        // Force AWT init
        Toolkit.getDefaultToolkit();

        GraphicsEnvironment.getLocalGraphicsEnvironment();
        DebugUtil.debugMsgln("Headless mode: " + GraphicsEnvironment.isHeadless());

        Globals.allowGUI.set(true);
    }

    private void startControlServer() {

        // The server shares qpsMainData.qisIO and runs on its own thread, so it accepts
        // connections while the FX thread goes on starting up.
        TelnetServer telnetServer = new TelnetServer(qpsMainData.qisIO);
        Thread errorCatch = new Thread(telnetServer);
        errorCatch.start();

    }

    private void initialiseLogging() {

        // Set the log viewer directory

        AppProperties appProperties = AppProperties.getInstance();
        String logViewerDir =  appProperties.getLogViewerDirectory();

        // A null directory is stored as an empty string, so later path building never sees null.
        if (logViewerDir == null) {
            logViewerDir = "";
        }
        appProperties.getQpsLogviewer().setLogviewerFilePath(logViewerDir);

        Level logLevel = appProperties.getLogLevel();

        //Overide with command line argument
        if (qpsMainData.cmdLineArgs.contains_loglevel()) {
            logLevel = qpsMainData.cmdLineArgs.getLogLevel();
        }
        if (logLevel != null) {
            setCustomLogLevel(logLevel);
        }

        boolean commandLogging =  appProperties.isCommandLogging();

        if (commandLogging) {
            // Runs before enableConsoleLogging, so the CommandResponseLogger config already exists
            // at TRACE when the console appender is attached to it.
            enableCommandResponseLogging();
        }

        if (appProperties.isConsoleLogging()) {
            enableConsoleLogging(commandLogging);
        }

    }

    /**
     * Public and static, so the level can be changed again at runtime. The root LoggerConfig is
     * changed only when it differs, and updateLoggers then applies the change to existing loggers.
     */
    public static void setCustomLogLevel(Level logLevel) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration logConfig = ctx.getConfiguration();

        // Update the root logger configuration
        LoggerConfig rootLogger = logConfig.getRootLogger();

        if (rootLogger.getLevel() != logLevel) {
            rootLogger.setLevel(logLevel);

            // Update the context with the new configuration
            ctx.updateLoggers();
        }

    }

    private static void enableConsoleLogging(boolean commandLogging) {

        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration logConfig = ctx.getConfiguration();
        LoggerConfig rootLogger = logConfig.getRootLogger();


        // The pattern writes a millisecond timestamp, thread name and id, padded level, source
        // location and message for each event.
        PatternLayout consoleLayout = PatternLayout.newBuilder()
                .withPattern("%d{yyyy-MM-dd-HH:mm:ss.SSS} [%thread][%threadId] %-5level %location - %msg%n")
                .withConfiguration(logConfig)
                .build();
        ConsoleAppender consoleAppender = ConsoleAppender.newBuilder().setName("Console")
                .setTarget(ConsoleAppender.Target.SYSTEM_ERR)
                .setLayout(consoleLayout)
                .build();
        // The appender is started before it is attached, so it can write the first events routed
        // to it.
        consoleAppender.start();
        logConfig.addAppender(consoleAppender);
        // The appender is attached at the root level in force now, which initialiseLogging has
        // already set from the properties or the command line.
        rootLogger.addAppender(consoleAppender, rootLogger.getLevel(), null);
        // Also send the command/response logger to the console if command logging is enabled
        if (commandLogging) {
            LoggerConfig commandLoggerConfig = logConfig.getLoggerConfig("CommandResponseLogger");
            if (commandLoggerConfig != null) {
                // The command logger's copy of the appender is attached at TRACE, so all command
                // and response traffic reaches the console.
                commandLoggerConfig.addAppender(consoleAppender, Level.TRACE, null);
            }
        }

        ctx.updateLoggers();
    }

    private static void enableCommandResponseLogging() {
        // Enable trace level on the command/response logger
        Configurator.setLevel("CommandResponseLogger", Level.TRACE);
    }


    /**
     * Registers the handler for uncaught exceptions, unless running in debug mode.
     *
     */
    private void initialiseUncaughtExceptionHandler() {

        boolean isDebugMode = Utilities.isDebugMode();

        if (isDebugMode) {
            return;
        }
        // In debug mode this registration is skipped, so uncaught exceptions fall to the default
        // handling.
        QPSUncaughtExceptionHandler.registerHandler();
    }

    private void initialiseMacDockIcon() {

        // Each guard returns quietly, so on other systems, or where the taskbar or icon feature is
        // unsupported, the dock keeps its default icon.
        if (!OS.isMac() ) {
            return;
        }

        if (!Taskbar.isTaskbarSupported() ) {
            return;
        }

        final Taskbar taskbar = Taskbar.getTaskbar();

        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE) ) {
            return;
        }

        final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        final Image dockIcon = defaultToolkit.getImage( this.getClass().getResource( "/appBase/icons/QPS.png" ) );

        taskbar.setIconImage( dockIcon );
    }
}
