package command;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of a device to one command, sorted into success, failure or timeout. The prompt line
 * that ends every reply is left out of responseString and responseXML.
 */
public class DeviceResponseObject {

	public String command;
	public List<String> rawDeviceResponse;
	/** The reply lines before the prompt, joined by new lines. */
	public String responseString = "";
	/** The reply lines joined without separators when they hold XML, otherwise null. */
	public String responseXML = null;
	public boolean isSUCCESS = false;
	public boolean isFAIL = false;
	public boolean isTIMEOUT = false;

	public DeviceResponseObject(CmdStruct cmdStruct) {
		command = cmdStruct.command;
		rawDeviceResponse = cmdStruct.response;

		List<String> lines = responseLines(cmdStruct.response);
		responseString = String.join("\n", lines).trim();

		if (lines.isEmpty()) {
			// No reply at all: the connection timed out or was lost.
			isTIMEOUT = cmdStruct.response == null || cmdStruct.response.isEmpty();
			isSUCCESS = !isTIMEOUT;
			return;
		}

		String first = lines.getFirst().trim();
		String upper = first.toUpperCase();
		if (upper.contains("CONNECTION TIMEOUT") || upper.startsWith("TIMEOUT")) {
			isTIMEOUT = true;
		} else if (upper.startsWith("FAIL") || upper.contains("INVALID OR NO LONGER VALID")) {
			isFAIL = true;
		} else {
			isSUCCESS = true;
			if (first.startsWith("<")) {
				responseXML = String.join("", lines);
			}
		}
	}

	/**
	 * The reply without the closing prompt line.
	 */
	public static List<String> responseLines(List<String> response) {
		List<String> lines = new ArrayList<>();
		if (response == null) {
			return lines;
		}
		for (String line : response) {
			if (line.startsWith(">")) {
				break;
			}
			lines.add(line);
		}
		return lines;
	}
}
