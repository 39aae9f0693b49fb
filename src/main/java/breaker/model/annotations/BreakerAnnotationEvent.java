package breaker.model.annotations;

/**
 * The breaker actions that can be marked on the chart with an annotation.
 */
public enum BreakerAnnotationEvent {
	ANNOTATE_ON_PLUG("Plug"),
	ANNOTATE_ON_PULL("Pull"),
	GLITCH_ONCE("Glitch Once"),
	AUTO_CYCLE_START("Plug/Pull Cycle Start"),
	AUTO_CYCLE_STOP("Plug/Pull Cycle Stop"),
	GLITCH_CYCLE_START("Glitch Cycle Start"),
	GLITCH_CYCLE_STOP("Glitch Cycle Stop");

	private final String displayValue;

	BreakerAnnotationEvent(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
