/*
 * Runs the CSV importer, CSVConfig.build and then CSVToRecording.generateRecording, on small CSV
 * texts. It then inspects the recording folder it writes: the .qps file, the data000.dat and
 * data101.dat index files read through RecordingMetaData, and the raw per-channel data files. The
 * cases are a single-rate file, a multi-rate file whose sparsely filled column goes to a second
 * group, a subset of selected channels, and a time column in seconds.
 */
package csvUtils.importer.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;

import FileIndex.RecordingMetaData;

import application.QPSFile;

import csvUtils.CsvRecordings;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import testsupport.Fx;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVToRecordingTest
{
	@TempDir
	File dir;

	@BeforeAll
	static void startToolkit()
	{
		Fx.start(); // the analysis of a CSV file reports its progress on the FX thread
	}

	/**
	 * Decodes a data file as consecutive 8-byte doubles in ByteBuffer's default big-endian order;
	 * trailing bytes short of a whole double are ignored.
	 */
	private static double[] doubles(File file) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		double[] values = new double[buffer.capacity() / Double.BYTES];
		for (int i = 0; i < values.length; i++)
			values[i] = buffer.getDouble();
		return values;
	}

	@Test
	void csvFileBecomesRecordingWithIndexDataFilesAndQpsFile() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "imported", CsvRecordings.SINGLE_RATE_CSV);

		File qps = new File(rec, "imported.qps");
		assertTrue(qps.isFile());
		// The importer writes a .qps file with data storage version 2.0.
		assertEquals("2.0", QPSFile.dsVersion(QPSFile.qpsFileDSVersionLine(qps)));

		RecordingMetaData rmd = new RecordingMetaData(new File(rec, "data000.dat"));
		assertTrue(rmd.read());
		// Five CSV rows become records 0..4, and the 1 uS step between rows gives a deviceAverage
		// of 1000 nS.
		assertEquals(5, rmd.numberRecords);
		assertEquals(0, rmd.firstRecordNumber);
		assertEquals(4, rmd.lastRecordNumber);
		assertEquals(1000, rmd.deviceAverage);
		assertEquals(List.of("A", "B"), rmd.channelRecords.stream().map(cr -> cr.name).toList());
		// A header such as "A current mA" is split into name A, group current and units mA.
		assertEquals("current", rmd.channelRecords.get(0).group);
		assertEquals("mV", rmd.channelRecords.get(1).units);
		assertEquals(ChannelDataType.makeDouble().dataTypeString(), rmd.channelRecords.get(0).getDataType());

		// The first channel file of group 0 holds A's values as doubles, one per row.
		double[] a = doubles(new File(rec, "data000" + File.separator + "data000_000_000000000"));
		assertEquals(5, a.length);
		assertEquals(1.5, a[0]);
		assertEquals(5.5, a[4]);
		// A single-rate CSV gives no second group, so no data101 folder is written.
		assertFalse(new File(rec, "data101").exists());
	}

	@Test
	void slowerColumnOfMultiRateCsvGoesToSecondGroup() throws Exception
	{
		String csv = "Time uS,A current mA,C slow V\n"
				+ "0,1,100\n1,2,\n2,3,300\n3,4,\n4,5,500\n5,6,\n";
		File csvFile = CsvRecordings.writeCsv(dir, "multi.csv", csv);
		// C is filled only on every second row, so build marks the file multi-rate and puts C in
		// group 1 at twice A's interval: 1000 nS against 2000 nS.
		CSVConfig config = new CSVConfig(csvFile, List.of("A current mA", "C slow V"), dir, "multi");
		assertTrue(config.build(), config.errorMsg);
		assertTrue(config.isMultiRate);
		assertEquals(1000, config.deviceGroup0_dt_nS);
		assertEquals(2000, config.deviceGroup1_dt_nS);
		assertEquals(List.of("C slow V"), List.copyOf(config.deviceGroup1Channels));

		CSVToRecording toRecording = new CSVToRecording(null, config);
		assertTrue(toRecording.generateRecording(), toRecording.getErrorMessage());

		File rec = new File(dir, "multi");
		RecordingMetaData slow = new RecordingMetaData(new File(rec, "data101.dat"));
		assertTrue(slow.read());
		// Only the three filled C cells, at 0, 2 and 4 uS, become records.
		assertEquals(3, slow.numberRecords);
		assertEquals(2000, slow.deviceAverage);
		double[] c = doubles(new File(rec, "data101" + File.separator + "data101_000_000000000"));
		assertEquals(List.of(100.0, 300.0, 500.0), List.of(c[0], c[1], c[2]));
	}

	@Test
	void multiRateCsvImportsWithOnlyTheFasterColumnSelected() throws Exception
	{
		String csv = "Time uS,A current mA,C slow V\n"
				+ "0,1,100\n1,2,\n2,3,300\n3,4,\n";
		File csvFile = CsvRecordings.writeCsv(dir, "fast.csv", csv);
		CSVConfig config = new CSVConfig(csvFile, List.of("A current mA"), dir, "fast");
		assertTrue(config.build(), config.errorMsg);
		CSVToRecording toRecording = new CSVToRecording(null, config);
		assertTrue(toRecording.generateRecording(), toRecording.getErrorMessage());

		double[] a = doubles(new File(new File(dir, "fast"), "data000" + File.separator + "data000_000_000000000"));
		// Leaving the slow column unselected does not stop the import, and A keeps all four of its
		// rows.
		assertEquals(4, a.length);
	}

	@Test
	void sampleIntervalInSecondsIsRoundedToWholeNanoseconds() throws Exception
	{
		File csvFile = CsvRecordings.writeCsv(dir, "seconds.csv", "Time S,A current mA\n"
				+ "0.000064,1\n0.000065,2\n0.000066,3\n");
		CSVConfig config = new CSVConfig(csvFile, List.of("A current mA"), dir, "seconds");
		assertTrue(config.build(), config.errorMsg);
		// The times are 64, 65 and 66 uS written in seconds. Their differences are not exactly
		// 1e-6 in floating point, yet the interval still comes out as 1000 nS.
		assertEquals(1000, config.deviceGroup0_dt_nS);
	}

	@Test
	void unselectedChannelIsLeftOut() throws Exception
	{
		File csvFile = CsvRecordings.writeCsv(dir, "sel.csv", CsvRecordings.SINGLE_RATE_CSV);
		CSVConfig config = new CSVConfig(csvFile, List.of("B voltage mV"), dir, "sel");
		assertTrue(config.build(), config.errorMsg);
		CSVToRecording toRecording = new CSVToRecording(null, config);
		assertTrue(toRecording.generateRecording(), toRecording.getErrorMessage());

		RecordingMetaData rmd = new RecordingMetaData(new File(new File(dir, "sel"), "data000.dat"));
		assertTrue(rmd.read());
		// Only the selected B column reaches the channel records of the index.
		assertEquals(List.of("B"), rmd.channelRecords.stream().map(cr -> cr.name).toList());
	}
}
