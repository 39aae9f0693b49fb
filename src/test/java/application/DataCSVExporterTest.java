/*
 * Exports a small CSV recording through DataCSVAllExporter and DataCSVSelectionExporter and
 * compares the written files character for character. Each export runs on other threads, so the
 * tests start it with export() and then poll the SaveDataStruct complete flag against a deadline
 * before reading anything. The two cancellation tests raise terminate before exporting. One checks
 * that a single file is linked and later deleted, and the other checks that the reader thread ends
 * even when the writer is held until a block is queued.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;
import csvUtils.CsvRecordings;

import dataSource.SaveDataStruct;
import dataSource.SourceDetails;
import dataSource.StreamSource;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataCSVExporterTest
{
	/**
	 * JUnit gives each test a new directory, which holds both the source recording and the
	 * exported files.
	 */
	@TempDir
	File dir;

	@AfterEach
	void closeRecording()
	{
		// Runs after every test, failing ones included, before the next recording is opened.
		CsvRecordings.close();
	}

	/**
	 * Builds a SaveDataStruct over one source, picks the exporter class by the all flag, and waits
	 * up to 20 s for completion; the struct is returned so callers can read its counters.
	 */
	private SaveDataStruct export(StreamSource source, CSVOptions options, boolean all) throws Exception
	{
		options.dataSetLines = 5;
		// SourceDetails(0, 4, ...) covers the five records whose times 0 to 4 appear in the
		// expected files, so the range end is inclusive.
		SaveDataStruct saveDataStruct = new SaveDataStruct(new SourceDetails[]{new SourceDetails(0, 4, 0, 1000)}, dir, options.csvFile.getName(),
				source.getDeviceChannels(), null);
		DataCSVExporter exporter = all ? new DataCSVAllExporter(source.createView(0), saveDataStruct, options)
				: new DataCSVSelectionExporter(source.createView(0), saveDataStruct, options);
		exporter.export();
		long deadline = System.currentTimeMillis() + 20_000;
		while (!saveDataStruct.complete.get() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		// Turns a timeout into a failure rather than letting the test read half-written files.
		assertTrue(saveDataStruct.complete.get(), "export did not complete");
		return saveDataStruct;
	}

	private static String text(File file) throws Exception
	{
		return Files.readString(file.toPath());
	}

	@Test
	void wholeRecordingIsWrittenInFilesOfTheChosenLineCount() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		StreamSource source = CsvRecordings.openInChart(rec);
		CSVOptions options = new CSVOptions();
		options.csvFile = new File(dir, "all.csv");
		options.delimiter = CSVDelimiters.SEMICOLON;
		options.lineTerminator = CSVLineTerminators.Lf;
		// With two lines per file, the five records split 2, 2, 1 into all1.csv, all2.csv and
		// all3.csv, each starting with the header.
		options.linesPerFile = 2;

		export(source, options, true);

		// The header is the time column, then each channel as letter, name and unit, joined by the
		// chosen delimiter; values print with two decimals unless precision is set.
		String header = "Time uS;A current mA;B voltage mV\n";
		assertEquals(header + "0;1.50;10.00\n1;2.50;20.00\n", text(new File(dir, "all1.csv")));
		assertEquals(header + "2;3.50;30.00\n3;4.50;40.00\n", text(new File(dir, "all2.csv")));
		// the last record of the range is exported too
		assertEquals(header + "4;5.50;50.00\n", text(new File(dir, "all3.csv")));
	}

	@Test
	void selectionWritesOnlyTheChosenChannelsToOneFile() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		StreamSource source = CsvRecordings.openInChart(rec);
		CSVOptions options = new CSVOptions();
		options.csvFile = new File(dir, "sel.csv");
		options.delimiter = CSVDelimiters.TAB;
		options.lineTerminator = CSVLineTerminators.CrLf;
		// forceOneFile keeps all five records in sel.csv itself, with no numeric suffix.
		options.forceOneFile = true;
		options.valuePrecision = 1;
		// Only B's voltage is selected, so the current column is absent, and precision 1 prints
		// 10.0 where the other test prints 10.00.
		options.channelsToExport = "voltage:B";

		export(source, options, false);

		assertEquals("Time uS\tB voltage mV\r\n0\t10.0\r\n1\t20.0\r\n2\t30.0\r\n3\t40.0\r\n4\t50.0\r\n",
				text(new File(dir, "sel.csv")));
	}

	@Test
	void cancelledExportLeavesNoFiles() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		StreamSource source = CsvRecordings.openInChart(rec);
		CSVOptions options = new CSVOptions();
		options.csvFile = new File(dir, "cancel.csv");
		// One line per file would give five files, so stopping after the first one can be measured
		// by the count.
		options.linesPerFile = 1;
		options.dataSetLines = 5;
		SaveDataStruct saveDataStruct = new SaveDataStruct(new SourceDetails[]{new SourceDetails(0, 4, 0, 1000)}, dir, "cancel.csv",
				source.getDeviceChannels(), null);
		// Cancellation is requested before export() is even called.
		saveDataStruct.terminate.set(true);
		new DataCSVAllExporter(source.createView(0), saveDataStruct, options).export();
		long deadline = System.currentTimeMillis() + 20_000;
		while (!saveDataStruct.complete.get() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue(saveDataStruct.complete.get());
		// the export stops after the file in hand instead of going on through the other four
		assertEquals(1, saveDataStruct.linkedFileCount.get());
		// the files written are deleted just after completion is flagged
		deadline = System.currentTimeMillis() + 5_000;
		// Polled with its own 5 s deadline because deletion follows the complete flag rather than
		// preceding it.
		while (dir.listFiles((d, name) -> name.startsWith("cancel")).length > 0 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(0, dir.listFiles((d, name) -> name.startsWith("cancel")).length);
	}

	@Test
	void readerStopsWhenTheExportIsCancelledBeforeItsLastBlockIsTaken() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		StreamSource source = CsvRecordings.openInChart(rec);
		CSVOptions options = new CSVOptions();
		options.csvFile = new File(dir, "stop.csv");
		// one read takes the whole range
		options.linesPerFile = 5;
		options.dataSetLines = 5;
		SaveDataStruct saveDataStruct = new SaveDataStruct(new SourceDetails[]{new SourceDetails(0, 4, 0, 1000)}, dir, "stop.csv",
				source.getDeviceChannels(), null);
		// Cancelled from the start again; here what is checked is the reader thread, not the
		// files.
		saveDataStruct.terminate.set(true);
		DataCSVExporter exporter = new DataCSVAllExporter(source.createView(0), saveDataStruct, options)
		{
			// Holding the header until replyQ has the reader's block means cancellation is seen
			// only after the reader has produced its only block.
			@Override
			public String csvGetHeaderLine(String delimiter)
			{
				// the writer stops only after the reader's block has arrived
				while (replyQ.isEmpty())
					Thread.onSpinWait();
				return super.csvGetHeaderLine(delimiter);
			}
		};
		exporter.export();
		long deadline = System.currentTimeMillis() + 20_000;
		while (!saveDataStruct.complete.get() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue(saveDataStruct.complete.get());
		// The join is bounded, so a reader that never stops fails the next assertion instead of
		// hanging the test.
		exporter.readThread.join(10_000);
		assertFalse(exporter.readThread.isAlive(), "the read thread is still running");
	}
}
