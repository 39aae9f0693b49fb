package CCS.fw;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One firmware release found by the firmware look-up: its processor firmware and FPGA versions
 * and the link of the update file.
 */
public class VersionBlock {

	private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+(\\.\\d+)?)");

	private final String fwVersion;
	private final String fpgaVersion;
	private final String link;

	public VersionBlock(String fwVersion, String fpgaVersion, String link) {
		this.fwVersion = fwVersion;
		this.fpgaVersion = fpgaVersion;
		this.link = link;
	}

	/**
	 * The first number in a firmware version text, e.g. "4.012" or "v4.012 (beta)" give 4.012.
	 * Text without a number gives 0.
	 */
	public static double fwVersionNumber(String version) {
		return versionNumber(version);
	}

	/**
	 * The first number in an FPGA version text, e.g. "4.0" gives 4.0.
	 */
	public static double fpgaVersionNumber(String version) {
		return versionNumber(version);
	}

	private static double versionNumber(String version) {
		if (version == null) {
			return 0;
		}
		Matcher matcher = NUMBER_PATTERN.matcher(version);
		if (matcher.find()) {
			return Double.parseDouble(matcher.group(1));
		}
		return 0;
	}

	public double fwVersionNumber() {
		return fwVersionNumber(fwVersion);
	}

	public double fpgaVersionNumber() {
		return fpgaVersionNumber(fpgaVersion);
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public String getFpgaVersion() {
		return fpgaVersion;
	}

	public String getLink() {
		return link;
	}

	/**
	 * True when this release is newer than the other: a higher firmware version, or the same
	 * firmware with a higher FPGA version.
	 */
	public boolean isNewerThan(VersionBlock other) {
		if (other == null) {
			return true;
		}
		int fw = Double.compare(fwVersionNumber(), other.fwVersionNumber());
		if (fw != 0) {
			return fw > 0;
		}
		return fpgaVersionNumber() > other.fpgaVersionNumber();
	}
}
