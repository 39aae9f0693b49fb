/*
 * Static start-up logic that gets this application connected to a QIS server and keeps the shared
 * connection, process handles and display data. initialise starts a thread that waits first for
 * the command-line latch and then for the control-server latch, connects qisIO and calls
 * connectQIS. If no server is found and the target is the local host, connectQIS launches qis.jar
 * with the JVM running this application. Two background tasks then wait up to 20 seconds for the
 * connection. One checks the server's version and shows a message, and the other registers this
 * instance's process id with the server.
 */
package application;

import CCS.CCSData;

import IO.QISIOServer;
import IO.QISServerConnectionBlock;

import command.CmdStruct;

import appBase.AppVersion;

import application.userMessages.UserMessageDialog;

import com.quarch.qc.utils.OS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.collections.ListChangeListener;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.AppState;

import utils.CommonFiles;

public class qpsMainData
{
	private static final Logger LOGGER = LoggerFactory.getLogger(qpsMainData.class);

	/**
	 * Shared by the version check and the instance registration as the wait for qisIO's connected
	 * future.
	 */
	private static final int QIS_CONNECTION_CHECK_TIMEOUT_SECONDS = 20;

	private static final String defaultQISAddress = "127.0.0.1";
	private static String defaultQIS = "tcp::" + defaultQISAddress + ":" + QISServerConnectionBlock.tcpPort;
	protected static CCSData ccsData = new CCSData();

	/**
	 * Set to true only when startQis produced a running process.
	 */
	protected static boolean weStartedQis = false;
	public static QISIOServer qisIO = new QISIOServer();

	public static QISProcess qisProcess;
	public static QPSProcess qpsProcess;

	/**
	 * Both latches start at one count; the QIS start thread blocks until each has been counted
	 * down elsewhere.
	 */
	public static CountDownLatch cmdLineArgsProcessedLatch = new CountDownLatch(1);
	public static CountDownLatch controlServerProcessedLatch = new CountDownLatch(1);


	public static CCSData getCCSData()
	{
		return ccsData;
	}

	public static QISIOServer getQisIO()
	{
		return qisIO;
	}

	public static void createQisIO()
	{
		qisIO = new QISIOServer();
	}


	public static void initialise()
	{
		qpsProcess = new QPSProcess();

		Thread qisStartThread = new Thread(() ->
		{
			try {
				cmdLineArgsProcessedLatch.await();

				if( AppProperties.getInstance().isQisPortSpecified())
				{
					// Rebuilding the string rereads tcpPort, so a port value set while arguments
					// were processed is used.
					defaultQIS = "tcp::" + defaultQISAddress + ":" + QISServerConnectionBlock.tcpPort;
				}

				controlServerProcessedLatch.await();
				qisIO.connect(defaultQIS);
				connectQIS();

			} catch (InterruptedException ex ) {
				LOGGER.error("Interrupted on connection to QIS", ex);
			}

		}, "QIS Start");


		qisStartThread.start();

	}


	public static void connectQIS()
	{

		// The listener only flags that a list update arrived. A NullPointerException from a
		// missing connection block or connection is logged and not rethrown.
		qisIO.oDeviceList.addListener((ListChangeListener) change ->
		{
			try {
				qisIO.getConnectionBlock().getConnection().receivedListUpdate = true;
			} catch (NullPointerException ex) {
				LOGGER.error("Device list update fail.", ex);
			}

		});


		// When no server is found and the target is not the local host, nothing is started, but
		// registration is still attempted below.
		if(qisIO.getConnectionBlock().isServerFound() == false) {

			if (qisIO.getConnectionBlock().isLocalHost()) {

				ccsData.setPlaceHolderText("Connecting to QIS");

				qisProcess = startQis();
				// The process is null when qis.jar is missing or failed to launch; the jar path is
				// then shown in the placeholder text and stored in ccsData.
				if (qisProcess.process == null) {
					LOGGER.error("Failed to start QIS");
					ccsData.setPlaceHolderText("Failed to start QIS (" + qisJarFilePath + ")");
					ccsData.qisJarPath = qisJarFilePath;
					ccsData.failedToStartQIS.set(true);
				} else {
					ccsData.setPlaceHolderText("");

					ccsData.setPlaceHolderText("Scanning for Devices");

					weStartedQis = true;

					defaultQIS = "tcp::" + defaultQISAddress + ":" + QISServerConnectionBlock.tcpPort;

					boolean showAlreadyRunningMessage = false;
					doQisVersionCheck(showAlreadyRunningMessage);
				}
			}
		} else  {
			// An existing server is wrapped in a QISProcess created without a process. The
			// already-running message is suppressed only when the restart argument is given with
			// the value "true".
			qisProcess = new QISProcess();
			boolean showAlreadyRunningMessage = true;
			if (cmdLineArgs.contains_restart() && cmdLineArgs.getRestartValue().equals("true")) {
				showAlreadyRunningMessage = false;
			}
			doQisVersionCheck(showAlreadyRunningMessage);
		}

		notifyQISOfQPSInstance();
	}

	private static void notifyQISOfQPSInstance() {

		// Runs off the calling thread and does nothing if the connection is not reported within 20
		// seconds or the wait fails.
		CompletableFuture.runAsync(() -> {

			CompletableFuture<Boolean> future1 = qisIO.getConnectedFuture();

			try {
				boolean connected = future1.get(QIS_CONNECTION_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);

				if (connected == false)
					return;

			} catch (InterruptedException | ExecutionException | TimeoutException e) {

				return;
			}

			String command;
			// The final word tells the server whether this instance launched it, for example
			// "$addQPSInstance 1234 yes".
			if (qisProcess.weStartedQIS()) {
				command = "$addQPSInstance " + qpsProcess.pid() + " yes";
			}
			else
			{
				command = "$addQPSInstance " + qpsProcess.pid() + " no";
			}

			CmdStruct addCommand = new CmdStruct(command);

			qisIO.executeCommand(addCommand);

			// Success needs exactly two response lines, the first being "OK". Any other size logs
			// a warning that includes the first line when there is one.
			if (addCommand.response.size() == 2)
			{
				if (!addCommand.response.getFirst().equalsIgnoreCase("OK"))
				{
					String logMsg = "Unable to inform the QIS instance of this QPS instance.";
					logMsg += " Reason: " + addCommand.response.getFirst();
					LOGGER.warn(logMsg);
				}
			}
			else
			{
				String logMsg = "Unable to inform the QIS instance of this QPS instance.";
				if (!addCommand.response.isEmpty())
				{
					logMsg += " Reason: " + addCommand.response.getFirst();
				}
				LOGGER.warn(logMsg);
			}
		});
	}

	/**
	 * Waits for the connection like notifyQISOfQPSInstance, then asks for "$version". Two
	 * different errors cover a version mismatch, depending on whether the server was already
	 * running, and an info message covers a matching server that was already running.
	 */
	private static void doQisVersionCheck(boolean showAlreadyRunningMessage) {
		CompletableFuture.runAsync(() -> {

			String expectedQisVersion = AppVersion.getExpectedQisVersion();
			CompletableFuture<Boolean> future1 = qisIO.getConnectedFuture();

			try {
				boolean connected = future1.get(QIS_CONNECTION_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				if (!connected) {
					return;
				}
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				return;
			}

			CmdStruct versionCommand = new CmdStruct("$version");
			qisIO.executeCommand(versionCommand);
			List<String> response = versionCommand.response;
			// An empty response becomes "", which fails the pattern. The check then marks the
			// CONNECTED_TO_QIS phase, shows the unknown-version error and returns.
			String actualQisVersion = response.isEmpty() ? "" : response.get(0).trim();
			if (!AppVersion.QIS_VERSION_NUMBER_PATTERN.matcher(actualQisVersion).matches()) {
				AppState.getInstance().setToComplete(AppState.AppPhase.CONNECTED_TO_QIS);
				showFailedToGetVersionError(expectedQisVersion);
				return;
			}

			// A leading "v" is stripped before comparing, so a matching reply "v1.2" is compared
			// as "1.2" against the expected version, ignoring case.
			if(actualQisVersion.startsWith("v")) {
				actualQisVersion = actualQisVersion.substring(1);
			}
			AppState.getInstance().setToComplete(AppState.AppPhase.CONNECTED_TO_QIS);
			LOGGER.info("Connected to QIS v:" + actualQisVersion);

			// Both mismatch branches show an error; only their wording differs, stating whether
			// QIS was already running or just found.
			if (!expectedQisVersion.equalsIgnoreCase(actualQisVersion) && showAlreadyRunningMessage) {
				String content = "This version of QPS requires QIS " + expectedQisVersion + ". "
						+ "QIS " + actualQisVersion + " was already running and may not be compatible. "
						+ "We recommend you close this and relaunch QPS.";
				UserMessageDialog.showError(
						"QIS Version Error",
						content,
						UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
						UserMessageDialog.NotificationBehaviour.ACTIVE);

			} else if (!expectedQisVersion.equalsIgnoreCase(actualQisVersion)) {
				String content = "This version of QPS requires QIS " + expectedQisVersion + ". "
						+ "QIS " + actualQisVersion + " was found and may not be compatible. "
						+ "We recommend you close this and relaunch QPS.";
				UserMessageDialog.showError(
						"QIS Version Error",
						content,
						UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
						UserMessageDialog.NotificationBehaviour.ACTIVE);
			}
			else if (showAlreadyRunningMessage)
			{
				String content = "QPS connected to an existing running instance of QIS.\n";
				content += "Please check that the recording settings are correct before streaming.";
				UserMessageDialog.showInfo(
						"QIS Status",
						content,
						UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
						UserMessageDialog.NotificationBehaviour.ACTIVE);

			}
		});
	}

	private static void showFailedToGetVersionError(String expectedQisVersion) {
		String content = "QPS could not determine QIS version.\n";
		content += "Expected " + expectedQisVersion + " but was unable to determine QIS version.";
		UserMessageDialog.showError(
				"QIS Status",
				content,
				UserMessageDialog.DuplicateBehaviour.REPLACE,
				UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
				UserMessageDialog.NotificationBehaviour.ACTIVE);
	}


	protected static CommandLineArgs cmdLineArgs;


	private static String qisJarFilePath;

	/**
	 * The jar path is recorded before the existence check so that a failure message can show where
	 * it was looked for. A missing jar or an IOException on launch returns a QISProcess wrapping
	 * null.
	 */
	private static QISProcess startQis()
	{
		Process process = null;

		File applicationDirectoryFile = CommonFiles.getApplicationDirectoryFile();

		File qisFile = new File(applicationDirectoryFile, "qis" + AppProperties.fileSeparator + "qis.jar");

		qisJarFilePath = qisFile.getAbsolutePath();

		if( qisFile.exists() )
		{

			// Uses the java executable of the JVM running this application, under java.home/bin.
			String jreDir = System.getProperty("java.home");

			jreDir += File.separator + "bin" + File.separator;

			List<String> cmdArray = new ArrayList<>();
			cmdArray.add(jreDir + "java");
			if(OS.isMac()) {
				cmdArray.add("-Dapple.awt.UIElement=true");
			}
			cmdArray.add("-jar");
			cmdArray.add(qisJarFilePath);
			addLogging(cmdArray);

			addPorts( cmdArray);

			// Marks the STARTING_QIS phase before the launch, even if starting the process then
			// fails.
			AppState.getInstance().setToComplete(AppState.AppPhase.STARTING_QIS);
			LOGGER.info("Starting QIS cmd: " + cmdArray);


			ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);

			try
			{
				process = processBuilder.start();

			} catch( IOException e )
			{
				LOGGER.error("Failed to start QIS server "  + cmdArray, e);
			}

		}

		return new QISProcess(process);
	}


	/**
	 * Adds a flag only when QIS is set to use the same logging. A log level from the command line
	 * overrides the stored one, giving for example "-loglevel=DEBUG".
	 */
	private static void addLogging(List<String> cmdArray)
	{

		if( AppProperties.getInstance().getQisSameLogging() == false )
			return;

		Level logLevel = AppProperties.getInstance().getLogLevel();
		if (cmdLineArgs.contains_loglevel()) {
			logLevel = cmdLineArgs.getLogLevel();
		}
		cmdArray.add("-loglevel=" + logLevel.name() );
	}


	/**
	 * Each port flag is added only when that port was specified; otherwise QIS is left to use its
	 * own defaults.
	 */
	private static void addPorts(List<String> cmdArray)
	{
		if( AppProperties.getInstance().isQisPortSpecified())
		{
			cmdArray.add("-port=" + AppProperties.getInstance().getQisPort());
		}

		if( AppProperties.getInstance().isQisRestPortSpecified())
		{
			cmdArray.add("-restport=" + AppProperties.getInstance().getQisRestPort());
		}

	}

}
