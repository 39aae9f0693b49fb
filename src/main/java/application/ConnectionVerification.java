/*
 * Checks whether the current data connection is usable and records the outcome as a validity flag,
 * a Verification category and the device's response lines. verifyConnection chooses its path from
 * the connection type read through qpsMainData. An archive type or a null type counts as valid, a
 * connected device is sent a self-test query, and a disconnected device yields CONNECTION_ERROR.
 * The response list also stores the error message, so getErrorMessage and setErrorMessage read and
 * replace the same list that the self-test fills.
 */
package application;

import CCS.CCSData;

import command.CmdStruct;
import command.CmdStructUtilities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionVerification {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionVerification.class);
	private boolean isValid;
	private List<String> deviceResponse;
	/**
	 * Category from the last verifyConnection call; no constructor sets it, so it is null until
	 * that method has run.
	 */
	private Verification verification;
	
	public enum Verification {OK, FAIL, PAST_FAIL, TIMEOUT, CONNECTION_ERROR}
	
	public ConnectionVerification() {
		this.isValid = false;
		this.deviceResponse = null;
	}

	public ConnectionVerification(boolean isValid) {
		this.isValid = isValid;
		this.deviceResponse = null;
	}

	public ConnectionVerification(boolean isValid, String responseMessage) {
		this.isValid=isValid;
		this.deviceResponse=new ArrayList<>();
		this.deviceResponse.add(responseMessage);
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public List<String> getDeviceResponse() {
		return deviceResponse;
	}

	public void setDeviceResponse(List<String> deviceResponse) {
		this.deviceResponse = deviceResponse;
	}

	// Joins all response lines that are not prompt lines (starting with ">").
	public String getErrorMessage() {
		// This default is returned when there are no lines. Each kept line gets a trailing
		// newline, so ["Error X", ">"] gives "Error X\n", and a list of only prompt lines gives an
		// empty string.
		String errorMsg = "Unknown error";
		if (deviceResponse!=null && !deviceResponse.isEmpty()) {
			StringBuilder sb=new StringBuilder();
			for (int i=0; i<deviceResponse.size();i++) {
				String s = deviceResponse.get(i);
				if (!s.startsWith(">")) {
					sb.append(deviceResponse.get(i));
					sb.append("\n");
				}
			}
			errorMsg=sb.toString();
		}
		return errorMsg;
	}

	/**
	 * Replaces the whole response list with a single line, discarding any stored device reply.
	 */
	public void setErrorMessage(String errorMsg) {
		this.deviceResponse=new ArrayList<>();
		this.deviceResponse.add(errorMsg);
	}

	public Verification getVerification() {
		return verification;
	}

	public void verifyConnection() {

		// Resets both results so each call starts fresh; a connection type other than the three
		// handled here leaves isValid false with verification OK.
		isValid = false;
		verification = Verification.OK;
		
		CCSData.ConnectionType connectionType = qpsMainData.getCCSData().getConnectionType();
		if (connectionType==CCSData.ConnectionType.ARCHIVE) {
			isValid=true;
		}
		else if (connectionType==CCSData.ConnectionType.DEVICE) {
			if (qpsMainData.getQisIO().getConnectionBlock().isConnected()) {
				executeCommand_tst();
			}
			else {
				isValid=false;
				verification=Verification.CONNECTION_ERROR;
				setErrorMessage("No connection");
			}
		}
		else if (connectionType==null) {
			isValid=true;
		}
	}

	/**
	 * Sends the connected device's self-test query and derives both results from the reply:
	 * isValid comes from the two-line check, while the Verification category comes from the reply
	 * text.
	 */
	private void executeCommand_tst() {
		String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
		String cmdStr=connectedDevice+" *tst?";
		CmdStruct cmdStruct=new CmdStruct(cmdStr);
		qpsMainData.getQisIO().getConnectionBlock().getConnection().executeCommand(cmdStruct);
		
		deviceResponse=cmdStruct.response;
		
		if (CmdStructUtilities.isTwoLineResponseOK(cmdStruct)) {
			isValid=true;
		}
		else {
			isValid=false;
		}
		
		// The joined text skips prompt lines, so it starts with the first non-prompt line. A reply
		// of "OK" then ">" gives OK, while a first line that begins with OK but carries more text
		// gives PAST_FAIL.
		String errorMsg = getErrorMessage();
		if (errorMsg.startsWith("OK")) {
			if (!deviceResponse.isEmpty() && deviceResponse.get(0).equals("OK"))
				verification = Verification.OK;
			else {
				verification = Verification.PAST_FAIL;
			}
		}
		else if (errorMsg.contains("Connection Timeout"))
			verification = Verification.TIMEOUT;
		else {
			// An absent or empty reply yields the default text, which is rewritten as a timeout
			// message before FAIL is reported. A reply of only prompt lines gives empty text, so
			// it is reported as FAIL with no message set.
			if (errorMsg.contains("Unknown error"))
				setErrorMessage("Connection Timeout");
			verification = Verification.FAIL;
		}
		
		// The debug entry shows the first reply line and, when there is one, the second line as
		// the reason unless that line is just the prompt.
		if (cmdStruct.response!=null && !cmdStruct.response.isEmpty()) {
			String logMsg="ConnectionVerification; Cmd: "+cmdStruct.command+"; Res: "+cmdStruct.response.get(0);
			if (cmdStruct.response.size()>=2) {
				String response1 = cmdStruct.response.get(1);
				if (!response1.equals(">")) 
					logMsg+=", reason: "+response1;
			}
			LOGGER.debug(logMsg);
		}
	}

	/**
	 * Identity query variant: valid only when the reply is multi-line, and it leaves
	 * deviceResponse and verification untouched.
	 */
	private void executeCommand_idn() {
		String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
		String cmdStr=connectedDevice+" *idn?";
		CmdStruct cmdStruct=new CmdStruct(cmdStr);
		qpsMainData.getQisIO().getConnectionBlock().getConnection().executeCommand(cmdStruct);
		
		if (CmdStructUtilities.isMultiLineResponse(cmdStruct)) {
			isValid=true;
		}
		else {
			isValid=false;
		}
		if (cmdStruct.response!=null && !cmdStruct.response.isEmpty()) {
			String logMsg="ConnectionVerification; Cmd: "+cmdStruct.command+"; Res: "+cmdStruct.response.get(0);
			LOGGER.debug(logMsg);
		}
	}
}
