/*
 * Checks that GeneralPrefs.onCancel puts back the settings captured by onShow after they were
 * changed while the pane was open. The outer method saves the AppProperties values it touches and
 * restores them in finally, so the process-wide settings are left as they were found.
 * cancelRestores does the work: it sets known values, shows the pane, changes the values, cancels,
 * and asserts.
 */
package appPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quarch.qc.utils.TimeUnit;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.AppProperties;
import properties.EndRecordingAction;

import testsupport.Fx;

/**
 * Preferences > General: changes apply at once, and Cancel puts back what the pane showed.
 */
class GeneralPrefsTest {

	@Test
	void cancelRestoresTheValuesShown(@TempDir Path otherDirectory) throws Exception {
		AppProperties appProperties = AppProperties.getInstance();
		TimeUnit.TimeUnits originalUnits = appProperties.getxAxisTimeUnits();
		boolean originalHHMMSS = appProperties.getxAxisDisplayAsHHMMSS();
		boolean originalHostTime = appProperties.getDisplayHostTime();
		EndRecordingAction originalAction = appProperties.getEndRecordingAction();
		try {
			cancelRestores(appProperties, otherDirectory);
		} finally {
			appProperties.setxAxisTimeUnits(originalUnits);
			appProperties.setxAxisDisplayAsHHMMSS(originalHHMMSS);
			appProperties.setDisplayHostTime(originalHostTime);
			appProperties.setEndRecordingAction(originalAction);
		}
	}

	/**
	 * Known values are set first so the restore can be checked against them. The archive root is
	 * not set; its current value is read as it stands.
	 */
	private static void cancelRestores(AppProperties appProperties, Path otherDirectory) throws Exception {
		appProperties.setxAxisTimeUnits(TimeUnit.TimeUnits.MILLISECONDS);
		appProperties.setxAxisDisplayAsHHMMSS(false);
		appProperties.setDisplayHostTime(false);
		appProperties.setEndRecordingAction(EndRecordingAction.PRESERVE);
		String archiveRoot = appProperties.getArchiveRoot();

		Fx.run(() -> {
			GeneralPrefs generalPrefs = new GeneralPrefs();
			// onShow must run before the changes, because it records the values that cancel goes
			// back to.
			generalPrefs.onShow();

			// What the pane's controls write while the window is open.
			appProperties.setxAxisDisplayAsHHMMSS(true);
			appProperties.setxAxisTimeUnits(TimeUnit.TimeUnits.SECONDS);
			appProperties.setDisplayHostTime(true);
			appProperties.setEndRecordingAction(EndRecordingAction.DELETE);
			// otherDirectory is a fresh temp folder, so it differs from the current archive root
			// and a restore can be seen.
			appProperties.setArchiveRoot(otherDirectory.toString());

			// The whole show, change and cancel sequence runs in one Fx.run call on the FX thread,
			// before the values are checked.
			generalPrefs.onCancel();
		});

		assertEquals(TimeUnit.TimeUnits.MILLISECONDS, appProperties.getxAxisTimeUnits());
		assertFalse(appProperties.getxAxisDisplayAsHHMMSS());
		assertFalse(appProperties.getDisplayHostTime());
		assertEquals(EndRecordingAction.PRESERVE, appProperties.getEndRecordingAction());
		assertEquals(archiveRoot, appProperties.getArchiveRoot());
	}
}
