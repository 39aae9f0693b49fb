/*
 * Reads one PAM description from three sources and checks what VirtualDevice and
 * DeviceConfiguration make of it. The sources are the DeviceConfig file, the file's lines joined
 * as the live reply arrives, and the conf.xml saved in a recording. Relative paths such as
 * "DeviceConfig" resolve against the working directory. The remaining tests cover the fallbacks: a
 * description file name that yields the generic default, and a recording folder without a
 * description.
 */
package device.virtualDevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import application.configuration.Configuration;
import deviceUI.ChartMode;
import deviceUI.Device;
import deviceUI.DeviceConfiguration;
import deviceUI.DeviceConfigurationArchive;
import fixtures.FixtureChannelProperty;
import utils.pairs.StringPair;
import device.deviceXML.Feature;

/**
 * The device description (DeviceConfig files, "config:supports?" text, a recording's conf.xml)
 * read into a VirtualDevice and its channel configuration. Tests run in app/.
 */
class VirtualDeviceTest {

	private static final String PAM = "USB::QTL1999-02-001";

	private static VirtualDevice pamFromFile() {
		// No device channel is given: these tests only read the description.
		return new VirtualDevice(PAM, null, "DeviceConfig", "QTL1999.xml", ChartMode.LiveIdle);
	}

	@Test
	void descriptionFileGivesIdentityTriggeringFixtureAndChannels() {
		VirtualDevice device = pamFromFile();
		assertTrue(device.getIdentity().isPAM());
		assertFalse(device.getIdentity().isPPM_PAM());
		Feature triggerOut = device.getTriggering().features.getFirst();
		assertEquals("TriggerOut", triggerOut.getName());
		assertEquals(List.of("Off", "Record", "Threshold"), triggerOut.getParamList().getFirst().getValueList());
		assertEquals(2, device.getFixture().getFixtureGroups().numberGroups());
		// Groups are numbered from 0, so index 1 is the second of the two groups.
		assertEquals(250000, device.getFixture().getFixtureGroups().getFixtureGroup(1).baseRate());
		assertEquals("QTL2312-01", device.getFixture().getFixtureProperties().fixturePropertyValue("Part#"));
		assertEquals(List.of("12V", "3.3V"), device.getVSupply().getLinkedChannels());

		Device pam = new Device(device);
		DeviceConfiguration configuration = pam.getDeviceConfiguration();
		// The channel configuration is built from the power entries that addPower returns.
		configuration.build(pam.addPower());
		Map<String, TreeSet<StringPair>> channels = configuration.getGroupChannels();
		// Each group is a TreeSet of name:state pairs in string order, so "12V" sorts before
		// "3.3V" because '1' precedes '3'.
		assertEquals("[12V:ON, 3.3V:ON]", channels.get("V").toString());
		assertEquals("[12V:ON, 3.3V:ON]", channels.get("A").toString());
		assertEquals("[PERST:ON, PRSNT:ON]", channels.get("Digital").toString());
		assertEquals("[12V:ON, 3.3V:ON]", configuration.getGroupSyntheticChannels().get("W").toString());
		// Filtered by VISIBLE, PRSNT shows as OFF, while the unfiltered group above lists it as
		// ON.
		assertEquals("[PERST:ON, PRSNT:OFF]", configuration.getGroupChannels(FixtureChannelProperty.VISIBLE).get("Digital").toString());
	}

	@Test
	void liveDescriptionInTheJoinedReplyFormIsTheSameSchema() throws Exception {
		// qpsMainController joins the reply lines of "config:supports?" without separators.
		String joined = String.join("", Files.readAllLines(Path.of("DeviceConfig", "QTL1999.xml")));
		VirtualDevice device = new VirtualDevice(PAM, null, joined, ChartMode.LiveIdle);
		assertTrue(device.getIdentity().isPAM());
		assertEquals("4.012", device.getIdentity().getFwVersion());
		assertEquals(6, device.getFixture().getFixtureChannels().getFixtureChannels().size());
	}

	@Test
	void unknownDescriptionFileFallsBackToDefault() {
		VirtualDevice device = new VirtualDevice(PAM, null, "DeviceConfig", "QTL9999.xml", ChartMode.LiveIdle);
		// The fallback identity is a generic streaming device, not a PAM.
		assertEquals("Streaming Device", device.getIdentity().getName());
		assertFalse(device.getIdentity().isPAM());
	}

	@Test
	void descriptionSavedInConfXmlIsReadBackByTheArchivedDevice(@TempDir Path recording) throws Exception {
		String dir = recording.toString();
		// The recording's configuration file is created before the device description is saved
		// into the folder.
		Configuration.getInstance().createNewFile(dir);
		DeviceConfigurationArchive initialConfig = new Device(pamFromFile()).getInitialConfig();
		initialConfig.setRecordingPath(dir);
		initialConfig.saveRecordingConfiguration();
		// Saving again replaces the description instead of adding a second one.
		initialConfig.saveRecordingConfiguration();

		String conf = Files.readString(recording.resolve("conf.xml"));
		assertTrue(conf.contains("<Configuration>"));
		// Equal first and last positions mean the tag occurs at most once.
		assertEquals(conf.indexOf("<DeviceDescription>"), conf.lastIndexOf("<DeviceDescription>"));

		ArchivedDevice archived = new ArchivedDevice(dir, ChartMode.Archive);
		// An archived device is read from disk and does not answer.
		assertFalse(archived.isDeviceResponding());
		assertTrue(archived.getIdentity().isPAM());
		assertEquals(6, archived.getFixture().getFixtureChannels().getFixtureChannels().size());
		assertEquals(dir, archived.getArchiveConfig().getRecordingDir());
	}

	@Test
	void recordingWithoutDescriptionOpensWithAnEmptyOne(@TempDir File recording) {
		// An empty temporary folder: the archived device still opens, with no PAM identity and no
		// fixture channels.
		ArchivedDevice archived = new ArchivedDevice(recording.getPath(), ChartMode.Archive);
		assertFalse(archived.getIdentity().isPAM());
		assertTrue(archived.getFixture().getFixtureChannels().getFixtureChannels().isEmpty());
	}
}
