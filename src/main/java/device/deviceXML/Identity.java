package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * What kind of device a description is for. The class decides how the program treats it:
 * PAM (power analysis module), PPM_PAM (a PAM in a PPM form, also a PAM), PPM (programmable
 * power module), PAM_AC, BREAKER_MEASURE (a breaker module streaming its measurements).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Identity {

	public static final String CLASS_PAM = "PAM";
	public static final String CLASS_PPM = "PPM";
	public static final String CLASS_PPM_PAM = "PPM_PAM";
	public static final String CLASS_PAM_AC = "PAM_AC";
	public static final String CLASS_BREAKER_MEASURE = "BREAKER_MEASURE";

	@XmlElement(name = "Class")
	private String deviceClass = "";
	@XmlElement(name = "Part")
	private String part = "";
	@XmlElement(name = "Name")
	private String name = "";
	@XmlElement(name = "FwVersion")
	private String fwVersion = "";

	public Identity() {
	}

	public Identity(String deviceClass, String part, String name, String fwVersion) {
		this.deviceClass = deviceClass;
		this.part = part;
		this.name = name;
		this.fwVersion = fwVersion;
	}

	private boolean isClass(String value) {
		return deviceClass != null && deviceClass.trim().equalsIgnoreCase(value);
	}

	public boolean isPAM() {
		return isClass(CLASS_PAM) || isPPM_PAM();
	}

	public boolean isPPM() {
		return isClass(CLASS_PPM);
	}

	public boolean isPPM_PAM() {
		return isClass(CLASS_PPM_PAM);
	}

	public boolean isPAM_AC() {
		return isClass(CLASS_PAM_AC);
	}

	public boolean isBreakerMeasureDevice() {
		return isClass(CLASS_BREAKER_MEASURE);
	}

	public String getDeviceClass() {
		return deviceClass;
	}

	public String getPart() {
		return part;
	}

	public String getName() {
		return name;
	}

	public String getFwVersion() {
		return fwVersion;
	}
}
