package application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import application.userMessages.UserMessageDialog;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

import testsupport.Fx;

/**
 * Issues found while starting are shown together once the main window is up, and only once.
 */
class StartupAlertTest {

	@Test
	void startupIssuesAreShownOnceThenCleared() throws Exception {
		Fx.start();
		UserMessageDialog.getInstance().setShowUserMessages(false);
		String issue = "Log Viewer: Please ensure the log viewer directory in the preferences is correct.";
		AppProperties.getInstance().addStartupCheck("WARNING", issue, "2026-01-31 13:05:09.123");

		new qpsMainLaunch().displayStartupAlert();

		// The alert is posted on the FX thread; this runs after it.
		assertTrue(Fx.call(() -> UserMessageDialog.getInstance().getAllContent())
				.contains("2026-01-31 13:05:09.123 " + issue + "\n"));
		assertTrue(AppProperties.getInstance().getStartupChecks().isEmpty());
		UserMessageDialog.getInstance().setShowUserMessages(true);
	}
}
