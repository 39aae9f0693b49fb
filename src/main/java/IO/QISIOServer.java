/*
 * Manages a client link to a QIS server and keeps an observable device list current for a JavaFX
 * UI. The connect methods parse a specifier into a QISServerConnectionBlock, close any earlier
 * block's connection and pass the new block to connect(QISServerConnectionBlock), which builds a
 * TCPConnectionNIO for tcp. A background thread started by the constructor shares that volatile
 * block. Once a second it reconnects if needed, completes futures handed out by
 * getConnectedFuture, and pushes the device list into oDeviceList on the FX thread. Other methods
 * send $-prefixed text commands through the current connection.
 */
package IO;

import command.CmdStruct;

import deviceUIControllerInterface.DeviceCommandInterface;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

public class QISIOServer implements DeviceCommandInterface  {
	private static final Logger LOGGER = LoggerFactory.getLogger(QISIOServer.class);

	// Last attempted (or current)
	private volatile QISServerConnectionBlock connectionBlock = null;

	/**
	 * The poll thread changes this list only inside Platform.runLater, so UI bindings see updates
	 * on the JavaFX application thread.
	 */
	public final ObservableList<String> oDeviceList = FXCollections.observableArrayList();

	public QISIOServer() {
		// The poll thread starts here, so each instance runs its own polling thread from
		// construction until close sets terminatePoll.
		createPoll();
	}
	
	/**
	 * When true, the poll thread still reconnects and completes futures but skips the device-list
	 * refresh.
	 */
	private volatile boolean pauseDevicePoll = false;

	volatile boolean terminatePoll = false;
	/**
	 * Class-wide counter that gives each poll thread a distinct name: QPoll-0, QPoll-1 and so on.
	 */
	private static int threadNumber = 0;
	/**
	 * Holds futures from getConnectedFuture that are still waiting for the server. The poll thread
	 * drains them with true once the block reports serverFound, or with false after its loop ends.
	 */
	private final Queue<CompletableFuture<Boolean>> connectionTriggers = new ConcurrentLinkedQueue <> ();

	private void createPoll() {
		Thread pollThread = new Thread(() -> {
			// loop until terminated and poll the device connection
			while (!terminatePoll) {
				try {
					// The one-second sleep sets the polling period. An interrupt is logged and the
					// loop carries on, so only terminatePoll ends it.
					Thread.sleep(1000L);

					if (connectionBlock != null) {
						if (!connectionBlock.isConnected()) {
							// Retries the connection on every tick while the block reports not
							// connected.
							connectionBlock.getConnection().connect();
						}

						if (connectionBlock.isServerFound() && !connectionTriggers.isEmpty()){
							// Polls until null rather than relying on the isEmpty check, so
							// futures queued meanwhile are completed too.
							CompletableFuture<Boolean> future = connectionTriggers.poll();
							while (future != null){
								future.complete(true);
								future = connectionTriggers.poll();
							}
						}
					}

					// Only refresh device list if polling is not paused
					if (!isPauseDevicePoll() && connectionBlock != null && refreshDeviceList()) {
						// refreshDeviceList comes last in the condition because it dereferences
						// connectionBlock, and the list is fetched only when it reports a change.
						// The snapshot is taken here on the poll thread, and the runLater lambda
						// replaces the observable contents with that fixed list.
						List<String> devices = connectionBlock.getConnection().getAttachedDeviceList();
						Platform.runLater(() -> {
							oDeviceList.clear();
							oDeviceList.addAll(devices);
						});
					}
				} catch (InterruptedException e) {
					LOGGER.error("Interrupted during device poll", e);
				}
			}

			// After the loop ends, any caller still waiting is released with false rather than
			// left pending.
			if (!connectionTriggers.isEmpty()){
				CompletableFuture<Boolean> future = connectionTriggers.poll();
				while (future != null){
					future.complete(false);
					future = connectionTriggers.poll();
				}
			}
		}, "QPoll-" + threadNumber++);

		pollThread.start();
	}

	/**
	 * Returns an already completed true future when the current block is valid and connected.
	 * Otherwise it queues a new future for the poll thread to complete later.
	 */
	public CompletableFuture<Boolean> getConnectedFuture(){
		if (connectionBlock != null && connectionBlock.isValid() && connectionBlock.isConnected()){
			return CompletableFuture.completedFuture(true);
		}

		CompletableFuture<Boolean> future = new CompletableFuture<>();
		connectionTriggers.offer(future);

		return future;
	}

	/**
	 * Stops the loop by flag only. The poll thread notices after its current sleep of up to a
	 * second, then fails any pending futures.
	 */
	public void close() {
		terminatePoll = true;
		getConnectionBlock().getConnection().forceClose();
	}
	/**
	 * Sends $list details and turns the reply into the connection's device list. It returns true
	 * when the list changed or the reply was empty, which the poll thread takes as the signal to
	 * republish. It returns false when not connected.
	 */
	public boolean refreshDeviceList() {
		boolean retVal = false;
		if (connectionBlock.isConnected()) {
			CmdStruct cmd=new CmdStruct();
			cmd.command= "$list details";
			connectionBlock.getConnection().executeCommand(cmd);
			if (!cmd.response.isEmpty()) {
				retVal = connectionBlock.getConnection().responseToDeviceList(cmd.response);
			} else {
				// No devices attached
				connectionBlock.getConnection().clearDeviceList();
				retVal = true;
			}
		}
		return retVal;
	}

	public void invalidateDeviceList() {
		getConnectionBlock().getConnection().invalidateDeviceList();
	}

	public void showQISTerminal() {
		if (connectionBlock.isConnected()) {
			CmdStruct cmd=new CmdStruct();
			cmd.command= "$showterminal";
			connectionBlock.getConnection().executeCommand(cmd);
		}
	}

	/**
	 * Appends the given text, after a space, to $showterminal. Like the other terminal commands,
	 * it does nothing unless connected.
	 */
	public void showQISTerminal(String command) {
		if (connectionBlock.isConnected()) {
			CmdStruct cmd=new CmdStruct();
			cmd.command= "$showterminal " + command;
			connectionBlock.getConnection().executeCommand(cmd);
		}
	}

	public void hideQISTerminal() {
		if (connectionBlock.isConnected()) {
			CmdStruct cmd=new CmdStruct();
			cmd.command= "$hideterminal";
			connectionBlock.getConnection().executeCommand(cmd);
		}
	}

	/**
	 * Reads only the first reply line. An empty reply, or anything other than YES in any letter
	 * case, gives false.
	 */
	public boolean isQISTerminalShowing() {
		if (connectionBlock.isConnected()) {
			CmdStruct cmd=new CmdStruct();
			cmd.command= "$isterminalshowing";
			connectionBlock.getConnection().executeCommand(cmd);
			if (cmd.response.isEmpty()){
				return false;
			}

			String response = cmd.response.getFirst();

			return response.equalsIgnoreCase("YES");
		}

		return false;
	}

	public void shutdownQIS() {
		if (getConnectionBlock().isConnected()) {
			CmdStruct cmd=new CmdStruct();
			cmd.command= "$shutdown";
			getConnectionBlock().getConnection().executeCommand(cmd);
		}
	}

	/**
	 * For tcp on localhost, a connection that reports the local QIS port available ends the call
	 * without connecting or refreshing. Otherwise, if a QIS port was set in AppProperties, the
	 * method moves to the next port and calls itself; each level runs refreshDeviceList as it
	 * returns.
	 */
	public void connect(QISServerConnectionBlock connectionBlock) {
		if (connectionBlock.isValid() && !connectionBlock.isConnected()) {
			if (connectionBlock.getProtocolStr().equals("tcp")) {
				connectionBlock.setConnection(new TCPConnectionNIO(this));
				if (connectionBlock.isLocalHost()) {
					if (connectionBlock.getConnection().isLocalQISPortAvailable()) {
						return;
					}
				}

				// If a QIS port was specified, auto-increment to the next port and retry
				if (connectionBlock.isLocalHost() && AppProperties.getInstance().isQisPortSpecified()){
					// The block's own parsed port is replaced by the class-wide tcpPort, and the
					// REST port rises by one as well. For example, 9722 becomes 9723, and the
					// retry builds a fresh TCPConnectionNIO.
					QISServerConnectionBlock.tcpPort++;
                    connectionBlock.setDevicePort(QISServerConnectionBlock.tcpPort);

					// Increment the assumed REST port as well
					AppProperties.getInstance().setQisRestPort(AppProperties.getInstance().getQisRestPort() + 1);

					connect(connectionBlock);
				} else {
					connectionBlock.getConnection().connect();
				}
				refreshDeviceList();
			} else if (connectionBlock.getProtocolStr().equals("rest")) {
				connectREST();
			}
		}
	}

	public boolean isConnected_PREV() {
		return (getConnectionBlock() != null) && getConnectionBlock().isValid() && getConnectionBlock().isConnected();
	}

	/**
	 * Unlike isConnected_PREV, this asks the live connection whether its socket is open instead of
	 * reading the block's connected flag.
	 */
	public boolean isConnected(){
		if (connectionBlock == null){
			return false;
		} else if (!connectionBlock.isValid()){
			return false;
		}

		return connectionBlock.getConnection().socketIsOpen();
	}
	public QISServerConnectionBlock connectTCP(String address, String port, String timeout) {
		setConnectionBlock(new QISServerConnectionBlock("tcp::"+address+":"+port+"%"+timeout));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}

	public QISServerConnectionBlock connectREST(String address, String port, String timeout) {
		setConnectionBlock(new QISServerConnectionBlock("rest::"+address+":"+port+"%"+timeout));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}

	public QISServerConnectionBlock connectTCP(String connectionSpecifier) {
		setConnectionBlock(new QISServerConnectionBlock("tcp::"+connectionSpecifier));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}

	public QISServerConnectionBlock connectREST(String connectionSpecifier) {
		setConnectionBlock(new QISServerConnectionBlock("rest::"+connectionSpecifier));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}

	/**
	 * Takes a specifier that already carries its protocol, for example rest::host:port%timeout.
	 */
	public QISServerConnectionBlock connect(String fullConnectionSpecifier) {
		setConnectionBlock(new QISServerConnectionBlock(fullConnectionSpecifier));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}

	public boolean isPauseDevicePoll() {
		return pauseDevicePoll;
	}

	public void setPauseDevicePoll(boolean pauseDevicePoll) {
		this.pauseDevicePoll = pauseDevicePoll;
	}

	/**
	 * Resetting receivedListUpdate first means the next responseToDeviceList call fills deviceList
	 * but leaves prevResponse empty. Each refresh then reports a change until that flag is set
	 * true again.
	 */
	public void restartDeviceMonitor() {
		getConnectionBlock().getConnection().receivedListUpdate = false;
		invalidateDeviceList();
		refreshDeviceList();
	}
	
	@Override
	public void executeCommand(CmdStruct cmd) {
		// Without a valid, connected block, the command gets a failure line added to its response
		// instead of an exception, so callers reading cmd.response still find a reply.
		if (getConnectionBlock() != null && getConnectionBlock().isValid() && getConnectionBlock().isConnected()) {
			getConnectionBlock().getConnection().executeCommand(cmd);
		} else {
			cmd.response.add("Fail: No QIS connection found\r\n>");
		}
	}

	public void connectREST() {
	
	}
	
	public QISServerConnectionBlock getConnectionBlock() {
		return connectionBlock;
	}

	/**
	 * The new block is published before the old connection is force-closed, so poll iterations
	 * that start after the swap use the new block.
	 */
	private void setConnectionBlock(QISServerConnectionBlock connectionBlock) {
		QISServerConnectionBlock previous = this.connectionBlock;
		this.connectionBlock = connectionBlock;
		if (previous != null && previous.getConnection() != null) {
			previous.getConnection().forceClose();
		}
	}
}
