package breaker.model.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * What a breaker module supports, as the files of DeviceConfig/breaker (or an imported hardware
 * config file) describe it:
 * <pre>
 * &lt;BreakerSupport name="Breaker Module" minFirmware="1.0" maxFirmware="2.0" minFpga="1.0" maxFpga="2.0" sources="6" measurementPeriodMs="100"&gt;
 *   &lt;Features glitch="true" triggering="true" powerInjectionSync="false" laneWidth="true"/&gt;
 *   &lt;Signals&gt;&lt;Signal&gt;12V_POWER&lt;/Signal&gt;…&lt;/Signals&gt;
 *   &lt;LaneWidths&gt;&lt;Value&gt;x1&lt;/Value&gt;…&lt;/LaneWidths&gt;
 *   &lt;TriggerModes&gt;&lt;Value&gt;OFF&lt;/Value&gt;…&lt;/TriggerModes&gt;
 *   &lt;Measurements&gt;&lt;Measurement type="selfvoltage" name="Self Voltage" unit="V"/&gt;…&lt;/Measurements&gt;
 * &lt;/BreakerSupport&gt;
 * </pre>
 * The version range says which module firmware (processor) and FPGA versions the description is
 * for: minimum included, maximum (optional) excluded.
 */
@XmlRootElement(name = "BreakerSupport")
@XmlAccessorType(XmlAccessType.FIELD)
public class BreakerSupport {

	@XmlAttribute(name = "name")
	private String name = "Breaker";
	@XmlAttribute(name = "minFirmware")
	private double minFirmware = 0;
	@XmlAttribute(name = "maxFirmware")
	private Double maxFirmware;
	@XmlAttribute(name = "minFpga")
	private double minFpga = 0;
	@XmlAttribute(name = "maxFpga")
	private Double maxFpga;
	@XmlAttribute(name = "sources")
	private int sources = 6;
	@XmlAttribute(name = "measurementPeriodMs")
	private long measurementPeriodMs = 100;
	@XmlElement(name = "Features")
	private Features features = new Features();
	@XmlElementWrapper(name = "Signals")
	@XmlElement(name = "Signal")
	private List<String> signals = new ArrayList<>();
	@XmlElementWrapper(name = "LaneWidths")
	@XmlElement(name = "Value")
	private List<String> laneWidths = new ArrayList<>();
	@XmlElementWrapper(name = "TriggerModes")
	@XmlElement(name = "Value")
	private List<String> triggerModes = new ArrayList<>();
	@XmlElementWrapper(name = "Measurements")
	@XmlElement(name = "Measurement")
	private List<Measurement> measurements = new ArrayList<>();

	/**
	 * Reads a breaker description file.
	 */
	public static BreakerSupport read(File file) throws JAXBException {
		Object read = JAXBContext.newInstance(BreakerSupport.class).createUnmarshaller().unmarshal(file);
		if (!(read instanceof BreakerSupport support)) {
			throw new JAXBException("Not a breaker description: " + file);
		}
		return support;
	}

	/**
	 * True when a module with these processor firmware and FPGA versions is covered.
	 */
	public boolean covers(double firmware, double fpga) {
		return firmware >= minFirmware && (maxFirmware == null || firmware < maxFirmware)
				&& fpga >= minFpga && (maxFpga == null || fpga < maxFpga);
	}

	public String getName() {
		return name;
	}

	public double getMinFirmware() {
		return minFirmware;
	}

	public double getMinFpga() {
		return minFpga;
	}

	public int getSources() {
		return sources;
	}

	public long getMeasurementPeriodMs() {
		return measurementPeriodMs;
	}

	public Features getFeatures() {
		return features;
	}

	public List<String> getSignals() {
		return signals;
	}

	public List<String> getLaneWidths() {
		return laneWidths;
	}

	public List<String> getTriggerModes() {
		return triggerModes;
	}

	public List<Measurement> getMeasurementsAsList() {
		return measurements;
	}
}
