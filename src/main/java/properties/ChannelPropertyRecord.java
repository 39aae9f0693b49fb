package properties;

import com.quarch.qc.utils.ScalableUnits;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Per-channel visibility and default units. Only the comma-separated settings string is written by
 * JAXB.
 */
public class ChannelPropertyRecord {

	private boolean visible = true;
	private String defaultUnitsStr = "";

	private ScalableUnits scalableUnits;

	// does nothing, but is needed to avoid warnings in the Jaxb binding process
	public ChannelPropertyRecord() {
	}

	/**
	 * Only the units text is taken here. The scalableUnits field stays null until setScalableUnits
	 * is called.
	 */
	public ChannelPropertyRecord(boolean visible, ScalableUnits scalableUnits) {
		this.visible = visible;
		if (scalableUnits != null) {
			this.defaultUnitsStr = scalableUnits.getUnits();
		}
	}

	// ----------------------------------------------------------------------
	// jaxb bindings
	// ----------------------------------------------------------------------
	@XmlElement(name = "settings") // the comma separated settings (visible, units)
	public String getSettingsStr() {
		// Example: "true,mA", or "false," when the units are empty.
		return Boolean.toString(isVisible()) + "," + defaultUnitsStr;
	}

	/**
	 * "false," splits to one part because split drops trailing empty strings, so the units keep
	 * their current value. Three or more parts are ignored completely. Any text other than "true"
	 * (any case) sets the record to not visible.
	 */
	public void setSettingsStr(String settings) {
		String[] parts = settings.split(",");
		switch (parts.length) {
		case 2:
			setDefaultUnitsStr(parts[1]);
			// falls through to also set the visibility
		case 1:
			setVisible(Boolean.valueOf(parts[0]));
			break;
		default:
			break;
		}
	}

	// ----------------------------------------------------------------------
	// standard bindings
	// ----------------------------------------------------------------------
	@XmlTransient
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// units can be empty so the channel defaults will be used
	@XmlTransient
	public String getDefaultUnitsStr() {
		return defaultUnitsStr;
	}

	public void setDefaultUnitsStr(String defaultUnitsStr) {
		this.defaultUnitsStr = defaultUnitsStr;
	}

	// ScalableUnits can be -nada-, use for runtime only
	@XmlTransient
	public ScalableUnits getScalableUnits() {
		return scalableUnits;
	}

	public void setScalableUnits(ScalableUnits scalableUnits) {
		this.scalableUnits = scalableUnits;
	}

	// ----------------------------------------------------------------------
	// copy support methods
	// ----------------------------------------------------------------------
	public void deepCopy(ChannelPropertyRecord src) {
		visible = src.visible;
		defaultUnitsStr = src.defaultUnitsStr;
		// The ScalableUnits reference is shared with the source, not copied.
		scalableUnits = src.scalableUnits;
	}

}
