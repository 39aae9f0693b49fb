/*
 * Holds the optional-function flags of a breaker module as read from a Features element's
 * attributes, and only reports them. A flag whose attribute is absent keeps Java's default of
 * false.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The optional functions of a breaker module, e.g.
 * {@code <Features glitch="true" triggering="true" powerInjectionSync="false" laneWidth="true"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Features {

	/**
	 * With XmlAccessType.FIELD, JAXB fills these private fields directly, so no setters are
	 * needed.
	 */
	@XmlAttribute(name = "glitch")
	private boolean glitch;
	@XmlAttribute(name = "triggering")
	private boolean triggering;
	@XmlAttribute(name = "powerInjectionSync")
	private boolean powerInjectionSync;
	@XmlAttribute(name = "laneWidth")
	private boolean laneWidth;

	public boolean supportsGlitch() {
		return glitch;
	}

	public boolean supportsTriggering() {
		return triggering;
	}

	public boolean supportsPowerInjectionSync() {
		return powerInjectionSync;
	}

	public boolean supportsLaneWidth() {
		return laneWidth;
	}
}
