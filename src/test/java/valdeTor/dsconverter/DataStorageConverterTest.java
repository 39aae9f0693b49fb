package valdeTor.dsconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import csvUtils.CsvRecordings;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStorageConverterTest
{
	@TempDir
	File dir;

	private static double dsVersion(File recDir)
	{
		return QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(QPSFile.qpsFile(recDir.getAbsolutePath())));
	}

	private static ChannelRecord channel(File recDir, String name)
	{
		RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
		assertTrue(rmd.read());
		return rmd.channelRecords.stream().filter(cr -> cr.name.equals(name)).findFirst().orElseThrow();
	}

	@Test
	void recordingIsConvertedToTheTargetVersionKeepingItsValues() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		File dst = new File(dir, "rec22");
		DataFormatVersion global = DataStorage.getInstance().getDataFormatVersion();
		double globalVersion = global.getDataStorageVersion();
		// the app's own version must not decide how the source files are read
		global.setDataStorageVersion(2.1);
		try
		{
			DataStorageConverter converter = new DataStorageConverter(rec.getAbsolutePath(), dst.getAbsolutePath(),
					2.0, 2.2, true, null, null);
			assertTrue(converter.convert(), converter.getErrorMsg());
		}
		finally
		{
			global.setDataStorageVersion(globalVersion);
		}

		assertEquals(2.2, dsVersion(dst));
		assertTrue(new File(dst, "rec22.qps").isFile());
		// whole numbers in a small range shrink to bytes; fractions stay doubles
		assertEquals(ChannelDataType.makeByte().dataTypeString(), channel(dst, "B").getDataType());
		ChannelRecord a = channel(dst, "A");
		assertEquals(ChannelDataType.makeDouble().dataTypeString(), a.getDataType());
		ByteBuffer values = ByteBuffer.wrap(Files.readAllBytes(new File(dst, "data000" + File.separator + "data000_000_000000000").toPath()));
		assertEquals(1.5, values.getDouble(0));
		assertEquals(5.5, values.getDouble(4 * Double.BYTES));
		byte[] b = Files.readAllBytes(new File(dst, "data000" + File.separator + "data000_001_000000000").toPath());
		assertEquals(50, b[4]);
	}

	@Test
	void autoConversionLeavesTheConvertedRecordingInPlace() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		DataStorageAutoConverter autoConverter = new DataStorageAutoConverter(rec.getAbsolutePath(), 2.0, 2.2);
		assertTrue(autoConverter.convert(), autoConverter.getErrorMsg());

		assertEquals(2.2, dsVersion(rec));
		assertTrue(new File(rec, "rec.qps").isFile());
		assertEquals(2.0, dsVersion(new File(dir, "rec_ds2.0")));
	}
}
