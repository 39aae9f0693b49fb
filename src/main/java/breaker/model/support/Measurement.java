package breaker.model.support;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * One value a breaker module measures, read with "measure:&lt;type&gt;?", e.g.
 * {@code <Measurement type="current" name="Output Current" unit="mA" quantity="A" channel="Output"/>}.
 * When streamed, the value is channel "channel" of the quantity group (V, A or W).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Measurement {

	@XmlAttribute(name = "type")
	private String type;
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "unit")
	private String unit;
	@XmlAttribute(name = "quantity")
	private String quantity = "V";
	@XmlAttribute(name = "channel")
	private String channel = "Output";

	public String getType() {
		return type;
	}

	public String getName() {
		return name == null ? type : name;
	}

	public String getUnit() {
		return unit;
	}

	public String getQuantity() {
		return quantity;
	}

	/**
	 * The name of the streamed channel, e.g. "Output" for both the output voltage and current.
	 */
	public String getChannel() {
		return channel;
	}
}
