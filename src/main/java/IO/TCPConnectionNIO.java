/*
 * Sends line-terminated text commands to a QIS server over a TCP SocketChannel and collects either
 * text reply lines or a binary bulk-data block into a CmdStruct. Both execute methods take a fair
 * one-permit semaphore, so only one command uses the channel at a time, and then call openSocket,
 * which connects lazily with up to four attempts and reads a greeting from the server. Reads are
 * non-blocking and polled, bounded by the per-operation attempt count held in the connection
 * block. A failed send or an empty text reply closes the channel through forceClose, so the next
 * command reopens it and shows a reconnection warning.
 */
package IO;

import command.CmdStruct;

import application.userMessages.UserMessageDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPConnectionNIO extends QUISIOServerConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(TCPConnectionNIO.class);
	private static final Logger CMD_LOGGER = LoggerFactory.getLogger("CommandResponseLogger");
	/**
	 * Used both as the socket's SO_RCVBUF size and as the capacity of readByteBuffer, so one bulk
	 * reply can hold at most 131072 bytes.
	 */
	private static final int RECEIVE_BUFFER_SIZE = 128 * 1024;
	
    /**
     * One permit with fairness, so executeCommand and executeBulkDataCommand run one at a time and
     * waiting threads are served in arrival order.
     */
    private final Semaphore cmdLock = new Semaphore(1, true);
	private final QISIOServer qisioServer;
	/**
	 * Volatile so a close or reopen by one thread is seen by another thread calling socketIsOpen.
	 */
	private volatile SocketChannel socketChannel;
	private final int maximumReadAttemptsPerOperation;
	/**
	 * Holds the chunk from the latest text read; cleared on close and on each new connection.
	 */
	private DeviceDataBuffer tcpDataBuffer = null;
	/**
	 * Reused by every bulk read, so its contents are overwritten by the next bulk command.
	 */
	private final ByteBuffer readByteBuffer = ByteBuffer.allocateDirect(RECEIVE_BUFFER_SIZE);
    
    public TCPConnectionNIO(QISIOServer qisio) {
		this.qisioServer = qisio;
	
		// A value of -1 means unset; the defaults are written back into the shared connection
		// block, not only into this object.
		if(qisioServer.getConnectionBlock().getDevicePort() == -1)qisioServer.getConnectionBlock().setDevicePort(QISServerConnectionBlock.tcpPort);
		if(qisioServer.getConnectionBlock().getMaximumReadAttemptsPerOperation() == -1) {
			qisioServer.getConnectionBlock().setMaximumReadAttemptsPerOperation(4000);
		}
		this.maximumReadAttemptsPerOperation = qisioServer.getConnectionBlock().getMaximumReadAttemptsPerOperation();
	}
    
    /**
     * Binding succeeds only when nothing else holds localhost on tcpPort, so true means the port
     * is free. Any failure, including name lookup, gives false.
     */
    @Override
	public boolean isLocalQISPortAvailable() {
		//Check whether the local QIS port can still be bound
		try (ServerSocket serverSocket = new ServerSocket()) {
		    serverSocket.setReuseAddress(false);
		    serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), QISServerConnectionBlock.tcpPort), 1);
		    serverSocket.close();
		    return true;
		} catch (Exception ex) {
			LOGGER.debug("Local QIS port was not available", ex);
		    return false;
		}
	}
    
    @Override
    public void connect() {
    	// Passes false, so a first connection raises no reconnection warning.
    	openSocket(false);
    }

    @Override
    public void forceClose() {
    	LOGGER.debug("Closing QIS socket");
    	if(socketChannel != null) {
	    	try {
				socketChannel.close();
			} catch (IOException e) {
				LOGGER.error("Error while closing socket", e);
			}
    	}
    	// With the channel null, socketIsOpen returns false and the next command reconnects.
    	socketChannel = null;
    	tcpDataBuffer = null;
    }

    @Override
    public boolean socketIsOpen() {
    	return socketChannel != null && socketChannel.isConnected();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        cmdLock.acquireUninterruptibly();
        try {
        	boolean socketIsOpen = openSocket(true);
        	if(!socketIsOpen) return;
    		try {
    			doTextCommand(cmd);
    			// An empty reply is treated as a broken link, so the channel is dropped and
    			// rebuilt on the next call.
    			if (cmd.response.isEmpty()) {
    				LOGGER.error("Error: Send Packet 0 Length Response (" + cmd.command + ")");
    				forceClose();
    			}
    		} catch (IOException e) {
    			LOGGER.error("Error: Send Packet Fail (" + cmd.command + ")", e);
    			forceClose();
    		}
        } catch (NotYetConnectedException | NullPointerException e) {
        	LOGGER.error("Failed to execute cmd " + cmd.command, e);
        }
        finally {
            cmdLock.release(); //always release the command lock!
        }
        
        // Logged after the permit is released, so formatting the trace does not hold up other
        // commands.
        if(!cmd.response.isEmpty()) {
        	CMD_LOGGER.trace("\nSent:\n{}\nReceived:\n{}", cmd.command, String.join("\n",cmd.response));
        }
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        cmdLock.acquireUninterruptibly();
        try {
        	boolean socketIsOpen = openSocket(true);
        	if(!socketIsOpen) return;
    		try {
    			doBulkDataCommand(cmd);
    		} catch (IOException e) {
    			LOGGER.error("Send Packet Fail (" + cmd.command + ")", e);
    			// A failed send still leaves reply text ending in a ">" line in the command.
    			cmd.addReplyStr("Send Packet Fail\n\r");
    			cmd.addReplyStr(">");
    			forceClose();
    		}
        } finally {
            cmdLock.release(); //always release the command lock!
        }
    }



    /**
     * Returns true at once if already connected. Otherwise tries up to four times, and true means
     * connected even if the greeting read failed. warnOnReconnect is true only from the execute
     * paths, which reach this point only after the link has dropped.
     */
    private boolean openSocket(boolean warnOnReconnect) {
    	if(socketIsOpen()) return true; 
    	
    	LOGGER.debug("Opening QIS socket");
    	
    	List<Exception> connectionExceptions = new ArrayList<>();
    	int maxAttempts = 4;
		for(int attempt = 0 ; attempt < maxAttempts ; attempt++){
			try {
				// Each attempt starts from a freshly opened channel; the previous one is closed
				// first.
				if(socketChannel != null) socketChannel.close();
				socketChannel = SocketChannel.open();
				socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
				socketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
				socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
				socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, RECEIVE_BUFFER_SIZE);
				// Connects in blocking mode, waiting up to 2000 ms, then switches to non-blocking reads.
				socketChannel.socket().connect(new InetSocketAddress(qisioServer.getConnectionBlock().getiAddress(), qisioServer.getConnectionBlock().getDevicePort()), 2000);
				// Non-blocking from here on: read returns 0 instead of waiting, and the polling
				// loops below depend on that.
				socketChannel.configureBlocking(false);
			} catch (IOException e) {
				LOGGER.warn("Exception while attempting to connect to QIS on attempt " + attempt);
				connectionExceptions.add(e);
			}
			
			if(socketChannel.isConnected()) {
				tcpDataBuffer = null;
				qisioServer.getConnectionBlock().setConnected(true);
				
				//Check QIS handshake message - not fatal if fails, just to improve user messages
				try {
		    		// The server's first message is read as a greeting. Non-empty text sets
		    		// serverFound; a timeout is only logged.
		    		byte[] bytes = readTCP();
		    		if (bytes != null) {
		    			String firstString = parseString(bytes).trim();
		    			LOGGER.debug("Handshake string from QIS " + firstString);
		    			if(!firstString.isEmpty()) {
		    				qisioServer.getConnectionBlock().setServerFound(true);
		    			}
		    			
		    		}
		    	} catch (IOException e) {
		    		LOGGER.error("Failed to read handshake from QIS", e);
		    	}
				
				LOGGER.debug("Successfully connected to QIS");
				if(warnOnReconnect) {
					LOGGER.warn("A reconnection to QIS was required when a connection was expected to already be open");
					
					String content = "The QIS connection was lost and reestablished.";
					content += "\n";
					content += "This may have caused QPS to not accurately reflect the device state.";
					content += "\n";
					content += "You may want to consider restarting Quarch Power Studio.";
					UserMessageDialog.showWarning("QIS Reconnection", content);
				}
				return true;
			}else {
				LOGGER.warn("QIS connection attempt " + attempt + " failed");
				// Back-off grows per attempt: failed attempts 0, 1 and 2 wait 0, 500 and 1000 ms,
				// and the last attempt does not wait.
				if(attempt < maxAttempts - 1) {
					try {
						Thread.sleep(attempt * 500L);
					} catch (InterruptedException e) {
						LOGGER.error("Interrupted while waiting between QIS connection attempts", e);
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
		
		LOGGER.error("Failed to open connection to QIS on all attempts");
		for(Exception connectionException : connectionExceptions) {
			LOGGER.error("Exception caught during connection attempts", connectionException);
		}
		// Both flags are cleared so the connection block reports neither a link nor a server.
		qisioServer.getConnectionBlock().setConnected(false);
		qisioServer.getConnectionBlock().setServerFound(false);
		
		return false;
    }

	/**
	 * Wraps the caller's array without copying and passes it to the channel in one write call.
	 */
	private void writeTCP(byte buff[]) throws IOException, NotYetConnectedException {
		ByteBuffer bBuffer = ByteBuffer.wrap(buff);
	
		socketChannel.write(bBuffer);
	}

	private int tcpReadNIO(byte buff[], int maxLength) throws IOException {
		int offset = 0;
		int length = 0;
		int readOperationsCountdown = maximumReadAttemptsPerOperation;
		
		// Each pass sleeps 1 ms, so the default 4000 attempts wait at least about 4 seconds. Once
		// some data has arrived, the first empty read ends the loop. Nothing read within the
		// attempts, or the server closing the socket, gives -1.
		while(maxLength > 0 && readOperationsCountdown-- > 0) {
			// The window starts after the bytes already read, so reads append. Example: 100 bytes
			// into a 4096-byte array gives offset 100 and maxLength 3996.
			ByteBuffer bBuffer = ByteBuffer.wrap(buff, offset, maxLength);
			try {
				Thread.sleep(1);  //The minimum available sleep is of 1ms, this will allow the data bytes some time to be transfered so the NIO read will be performed more than once.
			} catch (InterruptedException e) {
				LOGGER.error("Interrupted while waiting during read from QIS", e);
			}
			int bytesRead = socketChannel.read(bBuffer);
			if(bytesRead > 0) {
				offset += bytesRead;
				maxLength -= bytesRead;
				length += bytesRead;
			}else if(length > 0) break;
			else if(bytesRead < 0) return -1;
		}
		
		// Never returns 0: any read that got no bytes gives -1, which readTCP turns into a
		// "Timeout" IOException.
		return length > 0 ? length : -1;
	}

	/**
	 * Each call allocates a fresh zeroed 4096-byte array and returns all of it, not just the bytes
	 * read; parseString finds the end at the first zero byte.
	 */
	private byte[] readTCP() throws IOException {
		tcpDataBuffer = new DeviceDataBuffer();
		tcpDataBuffer.buffer = new byte[4096];
		
		tcpDataBuffer.length = tcpReadNIO(tcpDataBuffer.buffer, tcpDataBuffer.buffer.length);
		if (tcpDataBuffer.length < 0) throw new IOException("Timeout");
		
		if (tcpDataBuffer.length > 0) {
			return tcpDataBuffer.buffer;
		}
		
		return null;
	}


	private void doBulkDataCommand(CmdStruct cmd) throws IOException{
		// Strips every line break and appends CRLF, so the server always gets exactly one line.
		String command = cmd.command.replaceAll("\\R", "") + "\r\n";
		writeTCP(command.getBytes());

		ByteBuffer byteBuffer = readStreamDataToByteBuffer();
		if(byteBuffer != null){
			// Rewound to position 0 for the consumer. The duplicate shares content with
			// readByteBuffer, so its bytes stay valid only until the next bulk read.
			byteBuffer.rewind();
			cmd.bBuffer = byteBuffer.duplicate();
		}else{
			cmd.bArray = null;
		}
	}
	
	private ByteBuffer readStreamDataToByteBuffer(){
		int bytesRead = 0;
		int bytesReadSum = 0;
		int expectedData;
		int readOperationsCountdown;
		long readStartMillis;
		readByteBuffer.clear();
		// Reset on every call, because a previous call may have left the buffer big-endian.
		readByteBuffer.order(ByteOrder.LITTLE_ENDIAN);


		//Wait for at least 8 bytes of data for detecting the response type
		readStartMillis = System.currentTimeMillis();
		try {
			// Polls without sleeping for up to 2000 ms until at least 8 bytes arrive, enough for
			// the type word and the next int; end of stream stops early.
			while(bytesReadSum < 8) {
				if(System.currentTimeMillis() - readStartMillis < 2000) {
					bytesRead = socketChannel.read(readByteBuffer);
					if(bytesRead < 0) break;
					bytesReadSum += bytesRead;
				}else break;
			}
			
			if(bytesReadSum > 0) {
				//We have data to read so lets assume it is the full response and implement a timeout mechanism
				readOperationsCountdown = maximumReadAttemptsPerOperation;
				int retrivedType = readByteBuffer.getInt(0);
				// A little-endian 4 at offset 0 marks the framed header; any other value means the
				// big-endian int at offset 4 is the total byte count.
				if(retrivedType != 0x00000004) {
					readByteBuffer.order(ByteOrder.BIG_ENDIAN);
					
					expectedData = readByteBuffer.getInt(4);
				}else { //It is 0x00000004 - header size in ints
					int fwMagic = retrivedType;
					int fwVersion = readByteBuffer.getInt(4);
					int fwNumPad = readByteBuffer.getInt(8);
					readByteBuffer.getInt(12);
					int sizeofInt = 4;
					
					// Four header ints of 4 bytes each, plus the ints at offsets 4 and 8
					// multiplied together, times 4 bytes. Example: values 2 and 3 give 16 + 2*3*4
					// = 40 bytes.
					expectedData = (fwMagic * sizeofInt) + (fwVersion * fwNumPad * sizeofInt);
				}
				//Lets keep trying to read all the expected data, bounded by the remaining read attempts
				//First lets set the limit of the Byte buffer to the expected amount of data
				if(bytesReadSum < expectedData) {
					// Capping the limit at the expected size stops a read from taking bytes past
					// this reply.
					readByteBuffer.limit(expectedData);
					// Sleeps 1 ms only after an empty read, so the default 4000 attempts allow
					// roughly 4 s of waiting.
					while((bytesReadSum < expectedData) && readOperationsCountdown-- > 0) {
						bytesRead = socketChannel.read(readByteBuffer);
						if(bytesRead < 0) break;
						bytesReadSum += bytesRead;
						if(bytesRead == 0) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				//Keep reading while data is still expected and read attempts remain
				while((bytesReadSum < expectedData) && readOperationsCountdown-- > 0) {
					bytesRead = socketChannel.read(readByteBuffer);
					if(bytesRead < 0) break;
					bytesReadSum += bytesRead;
				}
				
			}
			// The limit becomes the received count, so the returned buffer exposes only bytes that
			// actually arrived.
			readByteBuffer.limit(bytesReadSum);
		}catch (Exception e) {
			LOGGER.error("Exception during read stream", e);
			// Any failure, such as an expected size above the buffer capacity, is reported to the
			// caller as null.
			bytesReadSum = 0;
		}
		if (bytesReadSum == 0) {
			return null;
		}
		return readByteBuffer;
	}
	
	private void doTextCommand(CmdStruct cmd) throws IOException, NotYetConnectedException {
		String command = cmd.command.replaceAll("\\R", "") + "\r\n";
		StringBuilder textIOSB = new StringBuilder();

		writeTCP(command.getBytes());

		boolean replyDone = false;

		do {
			try {
				textIOSB.setLength(0);

				// Collects chunks until one ends with ">" or CRLF. A read timeout throws, and the
				// catch below ends the whole reply.
				do {
					byte[] bytes = readTCP();
					if(bytes != null) {
						String str = parseString(bytes);
						textIOSB.append(str);

						if ((str.endsWith(">")) || (str.endsWith("\r\n"))) {
							break; //Dropout of the loop after we detect the end of the reply line.
						}
					}
				} while(true);

			} catch (IOException e) {
				LOGGER.error("Exception during doTextCommand", e);

				replyDone = true;
			}

			if (!replyDone) {
				// Splits on any line break. Example: "OK\r\n>" gives "OK" and ">"; both are added,
				// and ">" ends the reply.
				String[] textStr = textIOSB.toString().split("\\R");

				if (textStr.length == 0) {
					replyDone = true;
				} else {

					for (String s : textStr) {
						//We should drop leading blank lines here, attached to the start of the response.
						//However, blank lines anywhere else in the response should be kept and included.
						boolean leadingBlankLine = (cmd.response.isEmpty() && s.isEmpty());

						if (leadingBlankLine == false) {
							cmd.addReplyStr(s);
						}

						// The prompt line itself is added to the response before the loop stops.
						if (s.startsWith(">")) {
							replyDone = true;
							break;
						}
					}
				}
			}
		} while (!replyDone);
	}
	
	/**
	 * Stops at the first zero byte, which after readTCP marks the end of the data; the bytes are
	 * decoded with the platform default charset.
	 */
	private String parseString(byte[] bytes) {
		//Trim any null characters stuffed in the string response in the raw bytes
		int dataLength = bytes.length;
		for(int i=0; i < bytes.length; i++) {
			if(bytes[i] == 0) {
				dataLength = i;
				break;
			}
		}
		
		return new String(bytes, 0, dataLength);
	}

	public QISIOServer getQisioServer() {
		return qisioServer;
	}
    
    /**
     * Pairs a read array with the count from tcpReadNIO, which is positive or -1.
     */
    private static class DeviceDataBuffer {
        public int length = 0;
        public byte[] buffer;
    }
}
