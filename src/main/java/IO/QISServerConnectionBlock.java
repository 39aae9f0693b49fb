/*
 * Parses a connection specifier of the form protocol::address:port%timeout into its parts and
 * holds the state of one server connection. The constructor decodes the string at once. valid
 * becomes true only when the address resolves, any port and timeout parse as integers, and the
 * protocol is tcp or rest. QISIOServer later attaches a QUISIOServerConnection and reads and sets
 * the volatile connected, serverFound and valid flags from both caller threads and its poll
 * thread.
 */
package IO;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QISServerConnectionBlock {
    private static final Logger LOGGER = LoggerFactory.getLogger(QISServerConnectionBlock.class);

    /**
     * The port field starts at the first ':' after '::', while '%' is searched for from the start
     * of the whole string.
     */
    private static final String addressPrefix = "::";
    private static final String portPrefix = ":";
    private static final String timeoutPrefix = "%";

    /**
     * Static and public, so one port value is shared by every block. QISIOServer.connect
     * increments it and copies it into a block when it moves to the next local port.
     */
    public static int tcpPort = 9722;

    private String protocolStr = null;
    private String addressStr = null;
    private String portStr = null;
    private String timeoutStr = null;

    private InetAddress iAddress;
    /**
     * -1 means no port field was given. The same holds for maximumReadAttemptsPerOperation, which
     * is filled from the timeout field.
     */
    private int devicePort = -1;
    private int maximumReadAttemptsPerOperation = -1;

    /**
     * Volatile because the poll thread in QISIOServer reads these flags while other threads change
     * them.
     */
    private volatile boolean connected = false;
    private volatile boolean serverFound = false;
    private volatile boolean valid = false;

    /**
     * Null until QISIOServer.connect assigns a TCPConnectionNIO for the tcp protocol.
     */
    private QUISIOServerConnection connection;

    public QISServerConnectionBlock(String connectionStr) {
        decodeConnectionString(connectionStr);
    }

    public boolean isLocalHost() {
        try {
            InetAddress defaultAddr = InetAddress.getByName("localhost");
            return getiAddress().equals(defaultAddr);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public void decodeConnectionString(String connection) {
        int addressPrefixIdx = connection.indexOf(addressPrefix);
        int portPrefixIdx = connection.indexOf(portPrefix, addressPrefixIdx + addressPrefix.length());
        int timeoutPrefixIdx = connection.indexOf(timeoutPrefix);

        // protocol is not specified, we don't accept connection strings without protocol
        if (addressPrefixIdx != -1) {
            setProtocolStr(connection.substring(0, addressPrefixIdx).toLowerCase());

            // address could be followed by either port or timeout or none
            if (portPrefixIdx == -1 && timeoutPrefixIdx == -1) {
                // Address is the last specifier
                setAddressStr(connection.substring(addressPrefixIdx + addressPrefix.length()));
            } else {

                // From here on we a single element i.e. port or timeout could follow address element
                if (portPrefixIdx == -1) {
                    // A missing separator becomes Integer.MAX_VALUE, so min picks the present one
                    // as the end of the address and max shows whether a second field exists.
                    portPrefixIdx = Integer.MAX_VALUE;
                }
                if (timeoutPrefixIdx == -1) {
                    timeoutPrefixIdx = Integer.MAX_VALUE;
                }
                int nextField = Integer.min(portPrefixIdx, timeoutPrefixIdx);
                int lastField = Integer.max(portPrefixIdx, timeoutPrefixIdx);
                setAddressStr(connection.substring(addressPrefixIdx + addressPrefix.length(), nextField));
                int fieldEnd;
                // With only one field, it runs to the end of the string; otherwise it stops where
                // the other field begins.
                if (lastField == Integer.MAX_VALUE) {
                    fieldEnd = connection.length();
                } else {
                    fieldEnd = lastField;
                }
                if (nextField == portPrefixIdx) {
                    setPortStr(connection.substring(portPrefixIdx + portPrefix.length(), fieldEnd));
                } else {
                    setTimeoutStr(connection.substring(timeoutPrefixIdx + timeoutPrefix.length(), fieldEnd));
                }
                // The later of the two fields takes everything after its separator up to the end
                // of the string.
                if (lastField != Integer.MAX_VALUE) {
                    if (lastField == portPrefixIdx) {
                        setPortStr(connection.substring(lastField + portPrefix.length()));
                    } else {
                        setTimeoutStr(connection.substring(lastField + timeoutPrefix.length()));
                    }
                }
            }

            // getByName may do a DNS lookup, so construction can block on name resolution. A bad
            // number or an unresolvable address is logged and leaves valid unchanged, which is
            // false for a new block, while fields already set stay set.
            try {
                setiAddress(InetAddress.getByName(getAddressStr()));
                if (getPortStr() != null) {
                    setDevicePort(Integer.parseInt(getPortStr()));
                }
                if (getTimeoutStr() != null) {
                    setMaximumReadAttemptsPerOperation(Integer.parseInt(getTimeoutStr()));
                }

                // The protocol was lowercased above, so TCP:: and tcp:: both pass.
                setValid(getProtocolStr().contentEquals("tcp") || getProtocolStr().contentEquals("rest"));
            } catch (NumberFormatException e) {
                LOGGER.error("Failed to parse port or timeout string", e);
            } catch (UnknownHostException e) {
                LOGGER.error("Failed to set inet address", e);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    public boolean isServerFound() {
        return serverFound;
    }

    public void setServerFound(boolean isServerFound) {
        this.serverFound = isServerFound;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean isValid) {
        this.valid = isValid;
    }

    public String getProtocolStr() {
        return protocolStr;
    }

    public void setProtocolStr(String protocolStr) {
        this.protocolStr = protocolStr;
    }

    public String getAddressStr() {
        return addressStr;
    }

    public void setAddressStr(String addressStr) {
        this.addressStr = addressStr;
    }

    public String getPortStr() {
        return portStr;
    }

    public void setPortStr(String portStr) {
        this.portStr = portStr;
    }

    public String getTimeoutStr() {
        return timeoutStr;
    }

    public void setTimeoutStr(String timeoutStr) {
        this.timeoutStr = timeoutStr;
    }

    public InetAddress getiAddress() {
        return iAddress;
    }

    public void setiAddress(InetAddress iAddress) {
        this.iAddress = iAddress;
    }

    public int getDevicePort() {
        return devicePort;
    }

    public void setDevicePort(int devicePort) {
        this.devicePort = devicePort;
    }

    public int getMaximumReadAttemptsPerOperation() {
        return maximumReadAttemptsPerOperation;
    }

    public void setMaximumReadAttemptsPerOperation(int maximumReadAttemptsPerOperation) {
        this.maximumReadAttemptsPerOperation = maximumReadAttemptsPerOperation;
    }

    public QUISIOServerConnection getConnection() {
        return connection;
    }

    public void setConnection(QUISIOServerConnection connection) {
        this.connection = connection;
    }
}
