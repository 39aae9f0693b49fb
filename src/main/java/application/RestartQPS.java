package application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts QPS again in a new process, connected to the given device (-connect) or opening the given
 * recording (-open), and ends this one; or, after an irrecoverable fault, tells the user and ends.
 */
public class RestartQPS {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestartQPS.class);

	private static final String MAIN_CLASS = "application.qpsMain";
	private static final String MODULE_NAME = "qpowerstudio";

	private final qpsMainController mainController;
	private final List<String> appArgs = new ArrayList<>();
	private final List<String> vmArgs;

	/**
	 * Only for showExitDialog.
	 */
	public RestartQPS() {
		this.mainController = Globals.qpsMainController;
		this.vmArgs = new ArrayList<>();
	}

	public RestartQPS(qpsMainController mainController, String rawDeviceString, List<String> vmArgs) {
		this.mainController = mainController;
		this.vmArgs = vmArgs;
		appArgs.add("-connect");
		appArgs.add(rawDeviceString);
		appArgs.add("-restart");
		appArgs.add("true");
	}

	public RestartQPS(qpsMainController mainController, File qpsFile, List<String> vmArgs) {
		this.mainController = mainController;
		this.vmArgs = vmArgs;
		appArgs.add("-open");
		appArgs.add(qpsFile.getAbsolutePath());
		appArgs.add("-restart");
		appArgs.add("true");
	}

	/**
	 * The QIS this QPS started is left running for the new QPS, which takes it over (-restart).
	 */
	public void restart() {
		List<String> command = restartCommand();
		LOGGER.info("Restarting QPS: {}", command);
		try {
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			LOGGER.error("Unable to restart QPS", e);
			return;
		}
		qpsMainData.weStartedQis = false;
		mainController.shutdown();
	}

	List<String> restartCommand() {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(vmArgs);
		String modulePath = System.getProperty("jdk.module.path");
		if (modulePath != null && !modulePath.isEmpty()) {
			command.add("-p");
			command.add(modulePath);
			command.add("-m");
			command.add(MODULE_NAME + "/" + MAIN_CLASS);
		} else {
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(MAIN_CLASS);
		}
		command.addAll(appArgs);
		return command;
	}

	/**
	 * Tells the user and ends QPS once the message is closed.
	 */
	public void showExitDialog(Alert.AlertType alertType, String title, String header, String content) {
		Alert alert = new Alert(alertType, content);
		alert.setTitle(title);
		alert.setHeaderText(header);
		if (Globals.primaryStage != null && Globals.primaryStage.isShowing()) {
			alert.initOwner(Globals.primaryStage);
		}
		alert.showAndWait();
		if (mainController != null) {
			mainController.shutdown();
		} else {
			System.exit(1);
		}
	}
}
