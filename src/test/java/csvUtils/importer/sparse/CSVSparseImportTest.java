/*
 * Builds a five-record recording from SINGLE_RATE_CSV and opens it as the program's current
 * source. It then adds a custom channel X with SparseChannelHandler and logs a CSV column into it
 * through CSVImporter. Finally it reopens the recording from disk and reads X back through a view.
 */
package csvUtils.importer.sparse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import command.CmdStruct;

import csvUtils.CsvRecordings;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;

import externalInterface.CSVImporter;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVSparseImportTest
{
	@TempDir
	File dir;

	@AfterEach
	void closeRecording()
	{
		// Clears the global stream source and chart window that openInChart set, so no test leaves
		// them behind.
		CsvRecordings.close();
	}

	@Test
	void csvColumnIsLoggedIntoNewCustomChannelOfOpenRecording() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		CsvRecordings.openInChart(rec);

		SparseChannelHandler handler = new SparseChannelHandler("custom", "X", "mA", false);
		assertTrue(handler.createChannel(), handler.getErrorMsg());

		File csv = CsvRecordings.writeCsv(dir, "sparse.csv", "Time uS,X custom mA,Annotation Type\n1,7,\n3,9,\n9,11,\n");
		CSVImportTask task = new CSVImportTask(new SimpleDoubleProperty(), 4);
		// rows after 3 uS are outside the input range
		CSVImporter importer = new CSVImporter(csv.getAbsolutePath(), ",", "0uS", "3uS", "0nS", true,
				new String[]{"custom:X"}, task);
		CmdStruct result = importer.importFile();
		// The importer reports success as "OK" in the first response line; its error message is
		// shown on failure.
		assertEquals("OK", result.response.getFirst(), importer.getErrorMsg());
		// Column 1, the one after the time column, is mapped to channel X.
		assertEquals("X", importer.getColumnIndicesChannelGroupUnit().get(1)[0]);

		// the reopened recording holds the channel and its values
		StreamSource reopened = new StreamSource(null, rec.getAbsolutePath());
		ChannelInfoRecord x = reopened.channelInfoRecord("custom", "X");
		assertNotNull(x);
		DeviceChannels channels = reopened.getDeviceChannels();
		LinkedBlockingQueue<GroupedSourceDataBufferLists> replies = new LinkedBlockingQueue<>();
		// Asks for 5 points at zoom 1 starting from record 0, with an end of -1 taking the read to
		// the last record; the reply arrives on the queue.
		ReadRequestBlock rrb = new ReadRequestBlock(replies, 5, 1, channels, 0, -1,
				BufferDataStats.makeArrayBufferDataStatsFull(channels.size()), -1, -1, null);
		reopened.createView(0).readData(rrb);
		GroupedSourceDataBufferLists data = replies.poll(20, TimeUnit.SECONDS);
		assertNotNull(data);

		double[] values = null;
		for (SourceDataBufferList list : data.getGroupedList())
			if (list != null && list.bufferList != null)
				for (SourceDataBuffer_double sdb : list.bufferList)
					if (sdb.getChanelDefinition().name.equals("X"))
						values = sdb.getData();
		assertNotNull(values);
		// Records step by 1 uS, so the rows at 1 uS and 3 uS land at records 1 and 3.
		assertEquals(7.0, values[1]);
		assertEquals(9.0, values[3]);
	}
}
