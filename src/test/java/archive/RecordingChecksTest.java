/*
 * Builds recordings from CSV text with CsvRecordings in a temporary folder and checks
 * ArchiveValidation and ArchiveRepair on them. Validation must notice a deleted data file. Repair
 * must remove an empty extra group's folder and files.
 */
package archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csvUtils.CsvRecordings;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingChecksTest
{
	@TempDir
	File dir;

	@Test
	void validationFindsAMissingDataFile() throws Exception
	{
		File rec = CsvRecordings.recording(dir, "rec", CsvRecordings.SINGLE_RATE_CSV);
		ArchiveValidation validation = new ArchiveValidation(rec.getAbsolutePath());
		// The problem list is the failure message, so a fresh recording that fails validation
		// shows why.
		assertTrue(validation.validate(), String.valueOf(validation.getProblems()));

		// Deleting one channel file of group 000 must give exactly one problem on the next
		// validate of the same object.
		assertTrue(new File(rec, "data000" + File.separator + "data000_001_000000000").delete());
		assertFalse(validation.validate());
		assertEquals(1, validation.getProblems().size());
	}

	@Test
	void emptySecondGroupIsRemovedByRepair() throws Exception
	{
		// a recording directory whose name contains ".dat" must not confuse the repair
		File rec = CsvRecordings.recording(dir, "rec.data", CsvRecordings.SINGLE_RATE_CSV);
		// An empty data101 folder with empty .dat and .idx files forms the second group that
		// repair must remove, leaving data000 in place.
		assertTrue(new File(rec, "data101").mkdir());
		assertTrue(new File(rec, "data101.dat").createNewFile());
		assertTrue(new File(rec, "data101.idx").createNewFile());

		ArchiveRepair repair = new ArchiveRepair(rec.getAbsolutePath());
		assertTrue(repair.inNeedOfRepair());
		assertTrue(repair.repair());

		assertFalse(new File(rec, "data101").exists());
		assertFalse(new File(rec, "data101.dat").exists());
		assertFalse(new File(rec, "data101.idx").exists());
		assertTrue(new File(rec, "data000.dat").isFile());
		assertFalse(repair.inNeedOfRepair());
	}
}
