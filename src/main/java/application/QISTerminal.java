/*
 * Polls the shared QIS connection on a background thread and enables the QIS terminal menu item
 * only while it reports connected. show and hide drive the terminal through qpsMainData.qisIO.
 * shutdown stops the polling.
 */
package application;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.MenuItem;

public class QISTerminal {

	private final MenuItem mnuQISTerminal;
	private ScheduledExecutorService executorService;

	public QISTerminal(final MenuItem mnuQISTerminal) {
		this.mnuQISTerminal = mnuQISTerminal;

		initialise();
	}


	private void initialise() {

		executorService = Executors.newSingleThreadScheduledExecutor();

		Runnable scheduledRunnable = () -> {
			
			// While qisIO is null, the menu item keeps its current disabled state.
			if (qpsMainData.qisIO != null) {
				final boolean isQISConnected = qpsMainData.qisIO.isConnected();
				// The menu item is changed on the FX thread.
				JavaFXUtilities.runOnFxThread(()->{mnuQISTerminal.setDisable(!isQISConnected);});
			}
		};

		// runs every <time> seconds after an initial delay
		executorService.scheduleAtFixedRate(scheduledRunnable, 30, 2, TimeUnit.SECONDS);
	}

	public void shutdown() {
		executorService.shutdown();
	}

	/**
	 * This uses qpsMainData.qisIO without a null check, so it must already be set.
	 */
	public void show() {
		final boolean isAlreadyShowing = qpsMainData.qisIO.isQISTerminalShowing();
		if(isAlreadyShowing) {
			qpsMainData.qisIO.showQISTerminal();
			return;
		}

		//Not showing
		final String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
		if((connectedDevice != null) && !connectedDevice.isEmpty()) {
			final String command = "$default " + connectedDevice;
			// A connected device of "dev1" gives the command "$default dev1".
			qpsMainData.qisIO.showQISTerminal(command);
			return;
		}

		//No connected device, show a plain terminal
		qpsMainData.qisIO.showQISTerminal();
	}

	public void hide() {
		qpsMainData.qisIO.hideQISTerminal();
	}
}
