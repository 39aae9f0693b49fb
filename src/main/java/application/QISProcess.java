package application;

import application.userMessages.UserMessageDialog;

import com.quarch.qc.utils.Utilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Handle a QIS if needed
 *
 */
public class QISProcess implements Runnable {

	protected Process process;
	
	/**
	 * Indicator if we started QIS in this process or the QPS GUI was just tapping into a pre-existing QIS
	 */
	protected boolean weStartedQIS = false;

	/**
	 * The first check runs 10 s after construction, then every 2 s.
	 */
	private final long initialDelay_S = 10L; // delay before first run in seconds
	private final long period_S = 2L; // period between successive runs in seconds
	
	private int testConnectionCounter = 0;
	/**
	 * Three consecutive failing runs raise the counter to 3, and the fourth run shows the warning:
	 * about 6 s after the first failure.
	 */
	private int numberConnectionTests = 2;
	
	/**
	 * Whether the QIS process is still alive/connected
	 */
	private boolean isConnected = true;
	
	/**
	 * Show a warning dialog if we lose connection with QIS
	 */
	private boolean notifyLostQISProcess = true;
	
	private boolean notifiedLostQISProcess = false;
	
	/**
	 * this(null) sets weStartedQIS to true and starts the scheduler, so the reset to false must
	 * follow it.
	 */
	public QISProcess() {
		this(null);
		this.weStartedQIS = false;
	}
	
	public QISProcess(final Process process) {
		this.process = process;
		this.weStartedQIS = true;
		
		// run each <time> seconds after an initial delay
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		scheduler.scheduleAtFixedRate(this, initialDelay_S, period_S, TimeUnit.SECONDS);
	}
	
	public boolean weStartedQIS() {
		return this.weStartedQIS;
	}
	
	/**
	 * Return the pid of the QIS process if we started it
	 * or lookup the Java based QIS process id
	 * @return the pid, or -1 when not found
	 */
	public long pid() {
		
		long pid = -1;
		
		// With no Process object, the pid is looked up from a running Java app named "qis".
		if(process == null) {
			//Running OS QIS process
			final String appNameToCheck = "qis";
			final boolean isRunning = Utilities.isJavaAppRunning(appNameToCheck);
			if(isRunning) {
				pid = Utilities.javaAppPID(appNameToCheck);
			}
		}else {
			pid = process.pid();
		}
		
		return pid;
	}
	
	/**
	 * Check if the current QIS process is still live and communicating with it
	 * @return true when a connection to a process is available
	 */
	public synchronized boolean isQISRunning() {
		return this.isConnected;
	}
	
	/**
	 * Check if we will show warning/notification dialog when QIS is no longer active
	 * @return true when the user is notified
	 */
	public boolean isNotifyLostQISProcess() {
		return this.notifyLostQISProcess;
	}

	/**
	 * Allow control if we will show the QIS no longer available or not in warning/notification dialog
	 * @param notifyLostQISProcess When true we will notify the user when QIS is no longer available
	 */
	public void setNotifyLostQISProcess(final boolean notifyLostQISProcess) {
		this.notifyLostQISProcess = notifyLostQISProcess;
	}


	/**
	 * Warning/notification dialog when the QIS connection is no longer valid
	 */
	private void notifyLostQISProcess() {

		//We only notify once
		if(this.notifiedLostQISProcess) {
			return;
		}
		
		String headerText = "Error: QIS Connection Lost";
		String content = "The QIS connection has been lost.";
		content += "\n";
		content += "This will impact both communicating with and streaming from a device.";
		content += "\n";
		content += "You may want to consider restarting Lumen Analyzer.";
        
        UserMessageDialog.showError(headerText, content,
        		UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
        
        // Set only after the dialog call, so the warning is issued once per instance.
        this.notifiedLostQISProcess = true;
    }
	
	/**
	 * Call back function to handle a regular check on if QIS is still running 
	 */
	@Override
	public void run() {
		
		//Warning popup time
		if(this.testConnectionCounter > this.numberConnectionTests) {
			if(this.notifyLostQISProcess) {
				notifyLostQISProcess();
			}
			return;
		}else {
			this.testConnectionCounter++;
		}
		
		// A QIS this instance launched is checked through its process, any other through the socket.
		if(this.process != null) {
			
			this.isConnected = process.isAlive();
			
			if(this.isConnected) {
				// Any successful check resets the failure count.
				this.testConnectionCounter = 0;
			}
			
		}else {
			
			if(qpsMainData.qisIO == null) {
				// A missing qisIO counts as a failed check.
				this.isConnected = false;
			}else {
				this.isConnected = qpsMainData.qisIO.isConnected();
			}
			
			if(this.isConnected) {
				this.testConnectionCounter = 0;
			}
			
		}
	}
}
