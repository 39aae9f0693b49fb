package command;

/**
 * Checks on the shape of a reply held in a CmdStruct. A reply is its lines followed by the
 * prompt line ">".
 */
public class CmdStructUtilities {

	/**
	 * True for a reply of exactly one line "OK" followed by the prompt.
	 */
	public static boolean isTwoLineResponseOK(CmdStruct cmdStruct) {
		if (cmdStruct == null || cmdStruct.response == null || cmdStruct.response.size() != 2) {
			return false;
		}
		return cmdStruct.response.get(0).trim().equals("OK") && cmdStruct.response.get(1).startsWith(">");
	}

	/**
	 * True when the reply holds more than one line before the prompt, as an identity reply does.
	 */
	public static boolean isMultiLineResponse(CmdStruct cmdStruct) {
		if (cmdStruct == null || cmdStruct.response == null) {
			return false;
		}
		return cmdStruct.response.size() > 2;
	}
}
