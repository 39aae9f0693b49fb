package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

/**
 * The recording path an automation script sets for its next streams, and the user's recording root
 * that clearing it puts back.
 */
class StreamControlPropertiesTest {

	@Test
	void clearingAfterTwoScriptedPathsRestoresTheUsersRoot() {
		AppProperties appProperties = AppProperties.getInstance();
		String root = appProperties.getNextRecordingRootPath();
		try {
			appProperties.setNextRecordingRootPath("/home/user/recordings");
			StreamControlProperties properties = new StreamControlProperties();
			properties.setNextScriptRecordingPath("/tmp/first/", "rec1");
			properties.setNextScriptRecordingPath("/tmp/second/", "rec2");
			assertEquals("/tmp/second/", appProperties.getNextRecordingRootPath());

			properties.clearScriptedRecordingPath();
			assertEquals("/home/user/recordings", appProperties.getNextRecordingRootPath());
		} finally {
			appProperties.setNextRecordingRootPath(root);
		}
	}
}
