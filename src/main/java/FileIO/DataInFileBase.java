package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DataInFileBase implements IfDataInFile {

	protected String fileBaseDir = null;
	protected String baseFileName;

	// filenames look like baseFileName_fileIndex_fileNumber
	public int fileIndex;
	public int fileNumber;

	protected boolean isOpen = false;

	/**
	 * Set filename and Index parameters
	 *
	 * @param fileName String
	 */
	public void parseFileName(String fileName) {

		// Splits at the first two underscores, so baseFileName itself cannot contain one.
		// "chan_002_000000015" gives base "chan", index 2 and number 15. A name without two
		// underscores makes substring throw, and non-numeric parts throw NumberFormatException.
		int pos = fileName.indexOf("_");
		baseFileName = fileName.substring(0,pos);

		pos++;
		int pos2 = fileName.indexOf("_", pos);
		fileIndex = Integer.parseInt(fileName.substring(pos, pos2));

		// skip _
		fileNumber = Integer.parseInt(fileName.substring(pos2 + 1));

	}

	public String getFileBaseDir() {
		return fileBaseDir;
	}

	/**
	 * Construct the fileName from baseFileName and the index and number parameters
	 *
	 * @return String filename
	 */
	public String fileName() {
		// Pads to 3 and 9 digits, so index 2 and number 15 give "chan_002_000000015". Wider values
		// are not cut and still parse back.
		String dataIdStr = String.format("%03d", fileIndex);
		String fileNumberStr = String.format("%09d", fileNumber);
		return baseFileName + "_" + dataIdStr + "_" + fileNumberStr ;
	}

	/**
	 * Set the file number - must be used before the file is opened
	 *
	 * @param newNumber int new number
	 * @return boolean ok
	 */
	public boolean setFileNumber(int newNumber) {
		// Refused while open, because the open file was named from the current number.
		if (!isOpen) {
			fileNumber = newNumber;
			return true;
		}
		return false;
	}

	/**
	 * Increment the file number - must be used before the file is opened
	 *
	 * @return boolean ok
	 */
	 public boolean incFileNumber() {
		if (!isOpen) {
			fileNumber ++;
			return true;
		}
		return false;
	}

	/**
	 * Open the file - needs to be overridden by a derived class
	 *
	 * @throws FileNotFoundException
	 */
	public void open() throws FileNotFoundException {}

	/**
	 * Close the file - needs to be overridden by a derived class
	 */
	public void closeRW() {}

	/**
	 * Close the file - needs to be overridden by a derived class
	 */
	public void closeRO() {}

	/**
	 * Set the current position in the file
	 */
	@Override
	public boolean position(long pos) {return true;}

	/**
	 * Read from the current position - needs to be overridden by derived class
	 */
	@Override
	public int read(ByteBuffer bBuffer) throws IOException {return 0;}

	/**
	 * Get the current position in the file
	 */
	@Override
	public long position() {return 0;}

	public void setCacheMode(String groupId, boolean mode)
	{}

}
