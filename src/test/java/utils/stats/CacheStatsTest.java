package utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarch.qc.utils.Range;
import com.quarch.qc.utils.pairs.DoubleDoublePair;

import csvUtils.CsvRecordings;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheStatsTest
{
	@TempDir
	File dir;

	@AfterEach
	void reset()
	{
		CacheStats.getInstance().setEnabled(false);
		CacheStats.getInstance().close();
	}

	@Test
	void openedRecordingGetsBinnedStatisticsThatAreSavedAndReloaded() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		CacheStats cacheStats = CacheStats.getInstance();
		cacheStats.setEnabled(true);
		cacheStats.setBinSize(2);

		new CacheConfig(rec.getAbsolutePath()).configure();
		assertTrue(cacheStats.isInitialised());
		assertTrue(new File(rec, "stats" + File.separator + "bins.txt").isFile());

		StatsProperties a = cacheStats.stats(0, 4).get("current,A");
		assertEquals(5, a.count);
		assertEquals(1.5, a.min);
		assertEquals(5.5, a.max);
		assertEquals(17.5, a.sum, 1e-9);
		// only the first bin (records 0-1) overlaps 0..1
		assertEquals(2, cacheStats.stats(0, 1).get("current,A").count);

		// opened again, the cache is read back from its file
		cacheStats.close();
		new CacheConfig(rec.getAbsolutePath()).configure();
		assertEquals(150.0, cacheStats.stats(0, 4).get("voltage,B").sum, 1e-9);
	}

	@Test
	void timelineValuesFollowTheRequestedRange() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		CacheStats cacheStats = CacheStats.getInstance();
		cacheStats.setEnabled(true);
		cacheStats.setBinSize(2);
		new CacheConfig(rec.getAbsolutePath()).configure();

		CacheTimelineValues timeline = new CacheTimelineValues();
		DoubleDoublePair[] whole = timeline.screenTimelineValues(2, new Range(0, 4)).get("tl,current,A");
		assertEquals(2, whole.length);
		assertEquals(1.5, whole[0].getP());
		assertEquals(5.5, whole[1].getQ());

		// same width, another range: not the values of the earlier range
		DoubleDoublePair[] start = timeline.screenTimelineValues(2, new Range(0, 1)).get("tl,current,A");
		assertEquals(1, start.length);
		assertEquals(2.5, start[0].getQ());
	}
}
