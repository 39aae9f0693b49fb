package FileIO;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Used by the StreamFileSet class for handling DAQ data with a defined as used
 * in data from Gateways and vDsappp.
 */

public class StreamOutFile extends StreamFile implements IfDataOutFile
{
	public StreamOutFile(String fileBaseDir, String baseFileName, int fileIndex, int fileNumber) {
		
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
		this.fileIndex    = fileIndex;
		this.fileNumber   = fileNumber;
	}

	/**
	 * Open the file when writing
	 */
	@Override
	public void open() throws FileNotFoundException {
		
		file = new File(fileBaseDir, fileName());
		// "rw" creates a missing file but does not truncate an existing one, so writes from
		// position 0 overwrite it in place.
		raFile = new RandomAccessFile (file, "rw");
		fChannel = raFile.getChannel();

        fileTracker = new FileTracker("OUT", file.getPath(), Thread.currentThread().getName(), raFile, fChannel, file);
        debugOpenFiles.add(fileTracker);

        ChartWindowController controller =
                (ChartWindowController) Globals.chartWindowClass;
        files.put(file, controller.getVirtualDevice().isDeviceResponding());

        raFiles.add(raFile);
        fileChannels.add(fChannel);


	    // Set last; from here setFileNumber and incFileNumber are refused.
	    isOpen = true;
	}

	/**
	 * Write to the file using the supplied ByteBuffer
	 * 
	 * @param bBuffer the Bytebuffer to write
	 */

	@Override
	public void write (ByteBuffer bBuffer) throws IOException {
		
		// Silently does nothing when not opened or after close; the written byte count is
		// discarded.
		if (fChannel != null) fChannel.write (bBuffer);
	}

	/**
	 * Record-based writes are ignored by this class.
	 */
	@Override
	public void write(long recNumber, double value) throws IOException
	{
		//NA
	}
}
