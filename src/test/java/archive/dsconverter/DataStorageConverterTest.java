/*
 * Converts recordings made from CSV text between data storage versions and checks the result on
 * disk and when read back. DataStorageConverter writes a converted copy to a new folder.
 * DataStorageAutoConverter converts in place and keeps the old recording beside it. The batch
 * dialog converts each recording of a folder. Tests that change the version held by the
 * DataStorage singleton put it back in finally, as the whole run shares it.
 */
package archive.dsconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import com.quarch.qc.files.sparse.CombinedSparseIndexValueFile;
import com.quarch.qc.files.sparse.IntermediateValueType;
import com.quarch.qc.files.sparse.SparseFile;
import com.quarch.qc.utils.DataType;
import com.quarch.qc.utils.StorageType;

import csvUtils.CsvRecordings;

import dataSource.BufferDataStats;
import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;

import testsupport.Fx;

import archive.dsconverter.batchconverter.BatchDataStorageConverterDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStorageConverterTest
{
	@TempDir
	File dir;

	/**
	 * Reads the data storage version from the recording's qps file.
	 */
	private static double dsVersion(File recDir)
	{
		return QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(QPSFile.qpsFile(recDir.getAbsolutePath())));
	}

	private static ChannelRecord channel(File recDir, String name)
	{
		// Reads the channel records of the group 000 metadata file and returns the named one,
		// failing if the read fails or no record has that name.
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
			// Converts from version 2.0 to 2.2 into the new folder rec22.
			DataStorageConverter converter = new DataStorageConverter(rec.getAbsolutePath(), dst.getAbsolutePath(),
					2.0, 2.2, true, null, null);
			assertTrue(converter.convert(), converter.getErrorMsg());
		}
		finally
		{
			global.setDataStorageVersion(globalVersion);
		}

		assertEquals(2.2, dsVersion(dst));
		// The qps file takes the destination folder's name.
		assertTrue(new File(dst, "rec22.qps").isFile());
		// whole numbers in a small range shrink to bytes; fractions stay doubles
		assertEquals(ChannelDataType.makeByte().dataTypeString(), channel(dst, "B").getDataType());
		ChannelRecord a = channel(dst, "A");
		assertEquals(ChannelDataType.makeDouble().dataTypeString(), a.getDataType());
		// Channel A's file holds plain doubles, so the fifth value sits at offset 4 × 8 = 32
		// bytes.
		ByteBuffer values = ByteBuffer.wrap(Files.readAllBytes(new File(dst, "data000" + File.separator + "data000_000_000000000").toPath()));
		assertEquals(1.5, values.getDouble(0));
		assertEquals(5.5, values.getDouble(4 * Double.BYTES));
		byte[] b = Files.readAllBytes(new File(dst, "data000" + File.separator + "data000_001_000000000").toPath());
		// Channel B is stored as one byte per value, so b[4] is the fifth value.
		assertEquals(50, b[4]);
	}

	@Test
	void digitalChannelBecomesSparseInVersion22() throws Exception
	{
		// Five samples one uS apart, in which D1 goes 0, 0, 1, 1, 0.
		File rec = CsvRecordings.recording(dir, "dig", "Time uS,A current mA,D1 Digital Logic\n0,1,0\n1,2,0\n2,3,1\n3,4,1\n4,5,0\n");
		File dst = new File(dir, "dig22");
		DataStorageConverter converter = new DataStorageConverter(rec.getAbsolutePath(), dst.getAbsolutePath(), 2.0, 2.2, true, null, null);
		assertTrue(converter.convert(), converter.getErrorMsg());

		ChannelRecord d1 = channel(dst, "D1");
		assertEquals(StorageType.SPARSE, d1.storageType());
		SparseFile sparseFile = new SparseFile(new File(dst, "data000" + File.separator + "data000_001_000000000"));
		sparseFile.open();
		CombinedSparseIndexValueFile values = new CombinedSparseIndexValueFile(sparseFile, DataType.BYTE, false);
		values.open();
		ByteBuffer dense = ByteBuffer.allocate(5);
		// Dense values for records 0 to 4 fill the 5-byte buffer, so the end record is included
		// and each sample must come back.
		values.getDenseValuesAsBuffer(0, 4, IntermediateValueType.VALUE, dense);
		assertEquals(List.of((byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 0),
				List.of(dense.get(0), dense.get(1), dense.get(2), dense.get(3), dense.get(4)));
		// The random access file under the sparse file is closed once the values are read.
		sparseFile.getRandomAccessFile().close();

		// the program reads the converted recording back
		DataFormatVersion global = DataStorage.getInstance().getDataFormatVersion();
		double globalVersion = global.getDataStorageVersion();
		// The global version is taken from the converted recording's qps file before it is opened
		// in a chart.
		global.setDataFormatVersionFromQPSFile(dst.getAbsolutePath());
		try
		{
			StreamSource source = CsvRecordings.openInChart(dst);
			DeviceChannels channels = source.getDeviceChannels();
			LinkedBlockingQueue<GroupedSourceDataBufferLists> replies = new LinkedBlockingQueue<>();
			source.createView(0).readData(new ReadRequestBlock(replies, 5, 1, channels, 0, -1,
					BufferDataStats.makeArrayBufferDataStatsFull(channels.size()), -1, -1, null));
			// The read reply arrives on the queue; the test waits up to 20 seconds for it and
			// takes D1's values from the first group's buffers.
			GroupedSourceDataBufferLists data = replies.poll(20, TimeUnit.SECONDS);
			double[] d1Values = data.get(0).bufferList.stream().filter(sdb -> sdb.getChanelDefinition().name.equals("D1"))
					.findFirst().orElseThrow().getData();
			assertEquals(List.of(0.0, 0.0, 1.0, 1.0, 0.0), List.of(d1Values[0], d1Values[1], d1Values[2], d1Values[3], d1Values[4]));
		}
		finally
		{
			// The chart source is closed before the global version is put back.
			CsvRecordings.close();
			global.setDataStorageVersion(globalVersion);
		}
	}

	@Test
	void autoConversionLeavesTheConvertedRecordingInPlace() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		DataStorageAutoConverter autoConverter = new DataStorageAutoConverter(rec.getAbsolutePath(), 2.0, 2.2);
		// Converting in place rewrites rec to 2.2 and leaves the 2.0 recording in rec_ds2.0 beside
		// it.
		assertTrue(autoConverter.convert(), autoConverter.getErrorMsg());

		assertEquals(2.2, dsVersion(rec));
		assertTrue(new File(rec, "rec.qps").isFile());
		assertEquals(2.0, dsVersion(new File(dir, "rec_ds2.0")));
	}

	@Test
	void recordingsConverterConvertsEachOlderRecordingOfAFolder() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		CsvRecordings.recording(src, "r1", CsvRecordings.SINGLE_RATE_CSV);
		CsvRecordings.recording(src, "r2", CsvRecordings.SINGLE_RATE_CSV);
		File dst = new File(dir, "dst");
		Fx.start();
		Fx.run(() -> {
			new BatchDataStorageConverterDialog().show();
			Stage stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && "Recordings Converter".equals(s.getTitle())).findFirst().orElseThrow();
			// The first two text fields are taken as the source and destination folders.
			List<Node> fields = List.copyOf(stage.getScene().getRoot().lookupAll(".text-field"));
			((TextField) fields.get(0)).setText(src.getPath());
			((TextField) fields.get(1)).setText(dst.getPath());
			stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
					.filter(b -> b.getText().equals("Convert")).findFirst().orElseThrow().fire();
		});
		// Conversion goes on after fire returns, so the test polls up to 200 × 100 mS = 20 s for
		// r2's qps file, then waits another half second.
		for (int i = 0; i < 200 && !new File(dst, "r2" + File.separator + "r2.qps").isFile(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		// Each converted recording must carry the app's current data storage version.
		assertEquals(DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion(), dsVersion(new File(dst, "r1")));
		assertEquals(DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion(), dsVersion(new File(dst, "r2")));
	}
}
